/*
 * Banner events: load success with AdData or failure with an AdError, plus display, impression and
 * click notices and a detail-free display-failure notice.
 */
package tech.jalvalor.cracklertbsdk.listeners;

import tech.jalvalor.cracklertbsdk.AdError;
import tech.jalvalor.cracklertbsdk.data.AdData;

/**
 * Callbacks of a banner view.
 */
public interface CrackleRtbBannerViewListener {

    void onAdLoadSucceeded(AdData adData);

    void onAdLoadFailed(AdError error);

    void onAdDisplayed();

    void onAdImpression();

    void onAdClicked();

    void onAdFailedToDisplay();
}
