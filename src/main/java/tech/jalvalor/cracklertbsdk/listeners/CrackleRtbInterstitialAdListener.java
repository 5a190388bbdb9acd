/*
 * Interstitial events: load success with price and currency, or failure with an AdError; display,
 * impression, click and dismissal notices; display failures carry a message.
 */
package tech.jalvalor.cracklertbsdk.listeners;

import tech.jalvalor.cracklertbsdk.AdError;
import tech.jalvalor.cracklertbsdk.data.AdDataFullScreen;

/**
 * Callbacks of a interstitial ad.
 */
public interface CrackleRtbInterstitialAdListener {

    void onAdLoadSucceeded(AdDataFullScreen adData);

    void onAdLoadFailed(AdError error);

    void onAdDisplayed();

    void onAdImpression();

    void onAdClicked();

    void onAdDismissed();

    void onAdFailedToDisplay(String message);
}
