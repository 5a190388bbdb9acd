/*
 * Drives the full-screen video WebView through two phases, told apart by video.skipped. Before the
 * skip, a finished page load starts playback in the page's script, marks the video started, opens
 * a fresh OMID session and starts a viewability tracker. After the skip, the loaded page is the
 * end card: the client marks it closed, tells the listener and sends MRAID ready and state-change
 * events. In that phase, link clicks open an external view and are reported. Network failures of
 * the main frame or of finishUrl end the ad. The AtomicBooleans skipped, started and closed on
 * video are shared with the code that loads and closes the ad.
 */
package tech.jalvalor.cracklertbsdk.vast

import android.content.Intent
import android.net.Uri
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.iab.omid.library.crackletech.Omid
import com.iab.omid.library.crackletech.adsession.AdEvents
import com.iab.omid.library.crackletech.adsession.AdSession
import com.iab.omid.library.crackletech.adsession.media.MediaEvents
import com.iab.omid.library.crackletech.adsession.media.Position
import com.iab.omid.library.crackletech.adsession.media.VastProperties
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tech.jalvalor.cracklertbsdk.core.domain.banner.BannerState
import tech.jalvalor.cracklertbsdk.viewability.ViewabilityTracker

class EndCardWebViewClient(
    private val video: ShowFullScreenVideo,
    private val finishUrl: String?
) : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String?) {
        try {
            if (!video.skipped.get()) {
                // Calls the page's beginVideo function, passing offsetTime and true.
                video.webView?.evaluateJavascript("beginVideo(${video.offsetTime}, true)", null)
                // The countdown is unpaused only when the finished url equals finishUrl. If both
                // are null, they are equal and the countdown is unpaused.
                if (url == finishUrl) {
                    video.webView?.evaluateJavascript("countdownPaused = false;", null)
                }
                // started is set before any session work. onReceivedError reads it to decide
                // whether a network failure is still reported as an ad error.
                video.started.set(true)
                // Session and tracker setup runs in a main-thread coroutine. Its errors are
                // swallowed, so a tracking failure never stops playback.
                CoroutineScope(Dispatchers.Main).launch {
                    try {
                        if (Omid.isActive() && video.partner != null) {
                            // Any session left from an earlier load is finished and dropped before
                            // a new one is created and registered on the same view.
                            if (video.adSession != null) {
                                video.adSession?.finish()
                                video.adSession = null
                            }
                            video.adSession = AdSession.createAdSession(
                                video.adSessionConfiguration,
                                video.adSessionContext
                            )
                            video.adSession?.registerAdView(video.webView)
                            video.adEvents = AdEvents.createAdEvents(video.adSession)
                            video.mediaEvents = MediaEvents.createMediaEvents(video.adSession)
                            video.adSession?.start()
                            // The loaded event reports offsetTime as the skip offset, with
                            // autoplay false and a standalone position.
                            video.adEvents?.loaded(
                                VastProperties.createVastPropertiesForSkippableMedia(
                                    video.offsetTime.toFloat(),
                                    false,
                                    Position.STANDALONE
                                )
                            )
                        }
                        // The tracker starts even when OMID is inactive or partner is null. A null
                        // webView throws here, and the catch below absorbs it.
                        ViewabilityTracker(
                            video.webView!!,
                            ShowFullScreenVideoViewabilityAdapter(video),
                            2000L
                        ).start()
                    } catch (_: Throwable) {
                    }
                }
            } else {
                // End card phase: closed makes later link clicks count as end card clicks in
                // shouldOverrideUrlLoading.
                video.closed.set(true)
                ShowFullScreenVideo.listener?.onEndCardShown()
                video.events.add(Pair(System.currentTimeMillis(), "creativeView"))
                video.loadState = BannerState.DEFAULT
                video.mraidBridge?.handleCommand("fireMraidReadyEvent")
                // The state sent to the page is the text form of loadState, which was set to
                // DEFAULT just above.
                video.mraidBridge?.handleCommand("fireMraidStateChangeEvent?newAdState=${video.loadState}")
            }
        } catch (e: Throwable) {
            try {
                // Errors are reported with code 900 only before the skip, but the activity
                // finishes in both phases.
                if (!video.skipped.get()) {
                    val trace = e.stackTrace.joinToString("\n")
                    ShowFullScreenVideo.listener?.onAdError(900, e.message + "\n" + trace)
                }
                video.finish()
            } finally {
                // The finally block makes the superclass call even if reporting or finishing
                // throws. The return keeps it from being called a second time below.
                super.onPageFinished(view, url)
            }
            return
        }
        super.onPageFinished(view, url)
    }

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        view?.destroy()
        // Returning true tells the WebView framework that the crash was handled, so the app
        // process is not killed with the renderer.
        return true
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // Navigation is taken over only after the skip. Before that, the default handling applies.
        if (video.skipped.get()) {
            if (Uri.parse(url) != null) {
                video.startActivity(Intent(Intent.ACTION_VIEW).also {
                    it.data = Uri.parse(url)
                })
                video.mraidBridge?.handleCommand("open")
            }
            // A click is counted only once the end card has been shown and closed has been set.
            if (video.closed.get()) {
                video.events.add(Pair(System.currentTimeMillis(), "clickEndCard"))
                ShowFullScreenVideo.listener?.onAdClicked(false)
                CoroutineScope(Dispatchers.Main).launch { EndCardClickTask(video) }
            }
            // Returning true stops the WebView from navigating to the url itself.
            return true
        }
        return super.shouldOverrideUrlLoading(view, url)
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest?,
        e: WebResourceError?
    ) {

        try {
            // Only connect, host-lookup and timeout errors of the page or its video end the ad. The
            // error is reported only if playback never started, and other errors go to the default
            // handling.
            if (e != null && (request?.isForMainFrame == true || request?.url?.toString() == finishUrl) && (e.errorCode == WebViewClient.ERROR_CONNECT || e.errorCode == WebViewClient.ERROR_HOST_LOOKUP || e.errorCode == WebViewClient.ERROR_TIMEOUT)) {
                if (!video.started.get()) {
                    ShowFullScreenVideo.listener?.onAdError(e.errorCode, "Network Error")
                }
                // The ad finishes on these errors even after playback has started; only the error
                // report is skipped.
                video.finish()
            } else super.onReceivedError(view, request, e)
        } catch (_: Throwable) {
        }
    }
}
