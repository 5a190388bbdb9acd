/*
 * Relays each viewability change to the listener of the BannerWebView given at construction,
 * reading the field at callback time; a null listener drops the event.
 */
package tech.jalvalor.cracklertbsdk.core.domain.banner.webview;

import tech.jalvalor.cracklertbsdk.viewability.ViewabilityCallback;

/**
 * Viewability listener for banner WebView.
 */
public final class BannerWebViewViewabilityListener implements ViewabilityCallback {

    public final BannerWebView webView;

    public BannerWebViewViewabilityListener(BannerWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onViewabilityChanged() {
        if (webView.listener != null) {
            webView.listener.onAdViewabilityGenerated();
        }
    }
}
