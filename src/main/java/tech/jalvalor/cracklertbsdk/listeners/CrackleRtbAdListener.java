package tech.jalvalor.cracklertbsdk.listeners;

/**
 * Callbacks for ad events.
 */
public interface CrackleRtbAdListener {

    void onAdLoaded();


    void onAdFailed(int code, String message);

    /**
     * The handlers shown call this on every click, not only the first.
     */
    void onAdClicked();

    void onAdDisplayed();

    /**
     * Callback when viewability is generated.
     */
    void onAdViewabilityGenerated();
}
