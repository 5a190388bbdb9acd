/*
 * MREC video events, with no data beyond a display-failure message: load success or failure,
 * display, impression, click, viewability and four quartile notices.
 */
package tech.jalvalor.cracklertbsdk.listeners;

/**
 * Callbacks of an MREC video.
 */
public interface CrackleRtbMrecListener {

    void onAdLoadSucceeded();

    void onAdLoadFailed();

    void onAdDisplayed();

    void onAdImpression();

    void onAdClicked();

    void onAdFailedToDisplay(String message);

    void onAdViewabilityGenerated();

    void onAdFirstQuartileGenerated();

    void onAdSecondQuartileGenerated();

    void onAdThirdQuartileGenerated();

    void onAdFourthQuartileGenerated();
}
