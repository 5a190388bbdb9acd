// Stand-in for com.google.android.gms.ads.MobileAds of the Google Mobile Ads SDK (not served by any
// registry): only the members the project calls, plus the test hooks below.
package com.google.android.gms.ads;

import android.content.Context;
import android.webkit.WebView;

public final class MobileAds {
    static boolean noFill;
    static boolean clickOnShow;
    private static RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();

    private MobileAds() {
    }

    public static VersionInfo getVersion() {
        // Always reports 24.4.0 here, whereas the SDK reports the version of the library that is
        // actually linked.
        return new VersionInfo(24, 4, 0);
    }

    public static RequestConfiguration getRequestConfiguration() {
        return requestConfiguration;
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }

    /**
     * Does nothing here, whereas the SDK's initialize starts the SDK.
     */
    public static void initialize(Context context) {
    }

    public static void setAppVolume(float volume) {
    }

    public static void registerWebView(WebView webView) {
    }

    /** Test hook: while true every load answers no fill (code 3). */
    public static void setNoFillForTesting(boolean on) {
        noFill = on;
    }

    /** Test hook: while true a full-screen show also reports a click, and banners/natives are clicked once shown. */
    public static void setClickOnShowForTesting(boolean on) {
        clickOnShow = on;
    }
}
