/*
 * Native ad events: load success with AdDataNative or failure with an AdError, plus display,
 * impression and click notices and a detail-free display-failure notice.
 */
package tech.jalvalor.cracklertbsdk.listeners;

import tech.jalvalor.cracklertbsdk.AdError;
import tech.jalvalor.cracklertbsdk.data.AdDataNative;

/**
 * Callbacks of a native ad.
 */
public interface CrackleRtbNativeListener {

    void onAdLoadSucceeded(AdDataNative adData);

    void onAdLoadFailed(AdError error);

    void onAdDisplayed();

    void onAdImpression();

    void onAdClicked();

    void onAdFailedToDisplay();
}
