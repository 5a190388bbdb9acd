/*
 * Turns WebView events of one CrackleRtbNative into listener callbacks, counter updates and
 * tracker pings. The clicked and displayed flags on the ad limit the pings and counters to the
 * first click and the first display. Tracker URLs are read from the ad at event time and skipped
 * when null.
 */
package tech.jalvalor.cracklertbsdk.ads;

import java.util.concurrent.atomic.AtomicInteger;

import tech.jalvalor.cracklertbsdk.core.domain.banner.webview.WebViewEventListener;
import tech.jalvalor.cracklertbsdk.core.domain.manager.BidRequestManager;
import tech.jalvalor.cracklertbsdk.core.domain.utils.MiscUtils;

/**
 * Handles click, impression and viewability events for CrackleRtbNative.
 */
public final class CrackleRtbNativeEventHandler implements WebViewEventListener {

    /**
     * Holds the listener, the flags and the tracker URLs, which are all read on each event.
     */
    public final CrackleRtbNative nativeAd;

    public CrackleRtbNativeEventHandler(CrackleRtbNative nativeAd) {
        this.nativeAd = nativeAd;
    }

    @Override
    public void onAdClicked() {
        // The listener is told about every click, before the first-click guard is checked.
        if (nativeAd.listener != null) {
            nativeAd.listener.onAdClicked();
        }

        // The click tracker and counter fire only on the first click
        if (!nativeAd.clicked.get()) {
            nativeAd.clicked.set(true);

            String clickTracker = nativeAd.clickTracker;
            if (clickTracker != null) {
                BidRequestManager.pingUrl(clickTracker);
            }

            AtomicInteger sessionCount = MiscUtils.sessionCount;
            sessionCount.set(sessionCount.get() + 1);
        }
    }

    @Override
    public void onAdDisplayed() {
        // Unlike the banner handler, everything here is guarded, listener callbacks included: only
        // the first display notifies the listener and pings the impression tracker.
        if (!nativeAd.displayed.get()) {
            nativeAd.displayed.set(true);
            if (nativeAd.listener != null) {
                nativeAd.listener.onAdDisplayed();
            }

            if (nativeAd.listener != null) {
                nativeAd.listener.onAdImpression();
            }

            // Counted even when there is no impression tracker to ping.
            AtomicInteger impressionCount = MiscUtils.impressionCount;
            impressionCount.set(impressionCount.get() + 1);

            String impressionTracker = nativeAd.impressionTracker;
            if (impressionTracker != null) {
                BidRequestManager.pingUrl(impressionTracker);
            }
        }
    }

    @Override
    public void onAdViewabilityGenerated() {
        // Has no once-only flag, so each viewability event pings again when a URL is present.
        String viewabilityUrl = nativeAd.viewabilityUrl;
        if (viewabilityUrl != null) {
            BidRequestManager.pingUrl(viewabilityUrl);
        }
    }
}
