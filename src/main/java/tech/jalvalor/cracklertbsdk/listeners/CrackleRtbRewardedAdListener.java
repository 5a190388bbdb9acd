/*
 * Rewarded ad events, shaped like the interstitial ones: load success with price and currency or
 * an AdError; display, impression, click, dismissal and messaged display-failure notices; plus the
 * granted CrackleReward.
 */
package tech.jalvalor.cracklertbsdk.listeners;

import tech.jalvalor.cracklertbsdk.AdError;
import tech.jalvalor.cracklertbsdk.data.AdDataFullScreen;
import tech.jalvalor.cracklertbsdk.data.CrackleReward;

/**
 * Callbacks of a rewarded ad.
 */
public interface CrackleRtbRewardedAdListener {

    void onAdLoadSucceeded(AdDataFullScreen adData);

    void onAdLoadFailed(AdError error);

    void onAdDisplayed();

    void onAdImpression();

    void onAdClicked();

    void onAdDismissed();

    void onAdFailedToDisplay(String message);

    void onUserRewarded(CrackleReward reward);
}
