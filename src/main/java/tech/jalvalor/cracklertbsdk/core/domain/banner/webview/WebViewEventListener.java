package tech.jalvalor.cracklertbsdk.core.domain.banner.webview;

/**
 * Events of an ad web view (banner or native).
 */
public interface WebViewEventListener {

    void onAdClicked();

    void onAdDisplayed();

    void onAdViewabilityGenerated();
}
