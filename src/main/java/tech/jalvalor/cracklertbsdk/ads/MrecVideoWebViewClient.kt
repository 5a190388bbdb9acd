/*
 * Drives an MREC video's WebView through two pages, chosen by the video's skipRequested flag.
 * Before a skip, a finished page marks the video ready, starts impression and viewability
 * tracking, and calls onMrecPageReady on the main thread. After a skip, the page is treated as the
 * end card: creativeView trackers fire, the banner state becomes DEFAULT, and MRAID ready and
 * state events go to the bridge. URL interception applies only after a skip, and end-card click
 * tracking waits until mraidReady has been set by onPageFinished.
 */
package tech.jalvalor.cracklertbsdk.ads

import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tech.jalvalor.cracklertbsdk.ImpressionTracker
import tech.jalvalor.cracklertbsdk.core.domain.banner.BannerState
import tech.jalvalor.cracklertbsdk.viewability.ViewabilityTracker
import tech.jalvalor.cracklertbsdk.vast.ClickTracker

internal class MrecVideoWebViewClient(private val video: CrackleRtbMrecVideo) : WebViewClient() {

    override fun onPageFinished(view: WebView?, url: String?) {
        try {
            if (!video.skipRequested.get()) {
                video.ready.set(true)
                // A null view makes the !! throw, and the catch below then reports a display
                // failure.
                video.impressionTracker = video.eventTrackers?.let { ImpressionTracker(view!!, it) }
                video.impressionTracker?.let { it.handler.post(it.checkRunnable) }
                ViewabilityTracker(
                    video.webView!!,
                    CrackleRtbMrecViewabilityListener(
                        video
                    ),
                    2000
                ).start()
                CoroutineScope(Dispatchers.Main).launch {
                    onMrecPageReady(
                        video
                    )
                }
            } else {
                video.mraidReady.set(true)
                // Collects every URL listed under the "creativeView" tracking event, across all
                // matching entries.
                val creativeViewUrls = video.vastAd?.creative?.trackingEvents
                    ?.filter { it.key == "creativeView" }
                    ?.flatMap { it.value }
                if (creativeViewUrls != null) {
                    ClickTracker.track(creativeViewUrls)
                }
                val endCardCreativeView = video.endCards?.getOrNull(0)?.trackingEvents
                    ?.filter { it.key == "creativeView" }
                    ?.flatMap { it.value }
                if (endCardCreativeView != null) {
                    ClickTracker.track(endCardCreativeView)
                }
                video.eventLog.add(Pair(System.currentTimeMillis(), "creativeView"))
                // The state is set first because the next command embeds it in its string.
                video.bannerAdState = BannerState.DEFAULT
                video.mraidBridge?.handleCommand("fireMraidReadyEvent")
                video.mraidBridge?.handleCommand("fireMraidStateChangeEvent?newAdState=${video.bannerAdState}")
            }
        } catch (e: Throwable) {
            // Failures after a skip are swallowed without notifying the listener.
            if (!video.skipRequested.get()) {
                video.listener?.onAdFailedToDisplay(e.message + "\n" + e.stackTrace.joinToString("\n"))
            }
        } finally {
            // In finally, so the superclass runs even when the handling above throws.
            super.onPageFinished(view, url)
        }
    }

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        try {
            video.destroy()
        } catch (e: Throwable) {
        }
        // Returning true tells Android the crash was handled, so the app process is not killed
        // with the renderer.
        return true
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // Before a skip, or for a null or empty URL, the WebView's default handling applies.
        if (!url.isNullOrEmpty() && video.skipRequested.get()) {
            video.openUrl(url)
            video.mraidBridge?.handleCommand("open")
            if (video.mraidReady.get()) {
                video.endCards?.getOrNull(0)?.clickTrackers?.let { ClickTracker.track(it) }
                video.eventLog.add(Pair(System.currentTimeMillis(), "clickEndCard"))
                CoroutineScope(Dispatchers.Main).launch {
                    onEndCardClick(
                        video
                    )
                }
            }
            // True keeps the WebView from loading the URL itself after it has been handed to
            // openUrl.
            return true
        }
        return super.shouldOverrideUrlLoading(view, url)
    }
}
