/*
 * Runs the RTB SDK on its own in one Robolectric test, against a server with only the RTB routes.
 * Init comes first, then the formats in a fixed order, and finally a dump of the tracker requests
 * the server saw. One `Printer` per ad implements all four listener types and records each event
 * into the shared `last`. `step` polls either `last` or the ad's own state. `closeStatic` and
 * `playVideo` build each started activity from its intent and call the page and player hooks
 * directly.
 */
package tech.jalvalor.example

import adserver.LocalAdServer
import adserver.RtbRoutes
import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import android.widget.ImageView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.jalvalor.cracklertbsdk.AdError
import tech.jalvalor.cracklertbsdk.AdSize
import tech.jalvalor.cracklertbsdk.CrackleRtbSdk
import tech.jalvalor.cracklertbsdk.R
import tech.jalvalor.cracklertbsdk.ShowFullScreenStatic
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbBannerView
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbInterstitialAd
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbMrecVideo
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbNative
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbRewardedAd
import tech.jalvalor.cracklertbsdk.data.AdData
import tech.jalvalor.cracklertbsdk.data.AdDataFullScreen
import tech.jalvalor.cracklertbsdk.data.AdDataNative
import tech.jalvalor.cracklertbsdk.data.CrackleReward
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbBannerViewListener
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbInterstitialAdListener
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbNativeListener
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbRewardedAdListener
import tech.jalvalor.cracklertbsdk.vast.ShowFullScreenVideo

/**
 * The RTB SDK on its own, against the local ad server: init, then each format loaded and shown,
 * with every callback printed. Under Robolectric the WebView runs no script, so the example plays
 * the page's part (page finished, video progress, close) itself.
 */
@RunWith(RobolectricTestRunner::class)
class RtbExample {
    /**
     * Only the latest event from any ad is kept, so each check must follow the action whose event
     * it awaits.
     */
    private var last = ""

    private fun step(what: String, done: () -> Boolean) {
        // The limit is 10 s. A timeout only prints a note, and the run goes on.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            // Advancing the virtual clock 16 ms per pass lets delayed main-thread posts fire; the
            // real sleep gives the network threads time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(10)
        }
        if (!done()) println("  ($what: timed out)")
    }

    private fun log(name: String, event: String) {
        last = event
        println("  $name: $event")
    }

    /**
     * An inner class, so that every listener can write the example's `last`. The load overloads
     * print what each data type carries: currency for full-screen ads, size for banners, cpm alone
     * for native.
     */
    private inner class Printer(val name: String) : CrackleRtbInterstitialAdListener, CrackleRtbRewardedAdListener,
        CrackleRtbBannerViewListener, CrackleRtbNativeListener {
        override fun onAdLoadSucceeded(adData: AdDataFullScreen) = log(name, "loaded ${adData.cpm} ${adData.currency}")
        override fun onAdLoadSucceeded(adData: AdData) = log(name, "loaded ${adData.cpm} ${adData.width}x${adData.height}")
        override fun onAdLoadSucceeded(adData: AdDataNative) = log(name, "loaded ${adData.cpm}")
        override fun onAdLoadFailed(error: AdError) = log(name, "load failed ${error.code} ${error.message}")
        override fun onAdDisplayed() = log(name, "displayed")
        override fun onAdImpression() = log(name, "impression")
        override fun onAdClicked() = log(name, "clicked")
        override fun onAdDismissed() = log(name, "dismissed")
        override fun onAdFailedToDisplay(message: String) = log(name, "failed to display $message")
        override fun onAdFailedToDisplay() = log(name, "failed to display")
        override fun onUserRewarded(reward: CrackleReward) = log(name, "rewarded ${reward.amount} ${reward.label}")
    }

    @Test
    fun run() {
        val server = LocalAdServer()
        // Only the RTB routes are installed, and the base URL is set before `init`, so every
        // request hits this server.
        RtbRoutes.install(server)
        server.start()
        CrackleRtbSdk.baseUrl = server.baseUrl()
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()

        var initialized = false
        CrackleRtbSdk.init(host) { initialized = true }
        step("init") { initialized }
        println("RTB SDK initialized: $initialized")

        println("HTML interstitial")
        val interstitial = CrackleRtbInterstitialAd("html-interstitial").apply { setListener(Printer("interstitial")) }
        interstitial.load(host, 1.0, 3000)
        // Readiness is polled on the ad itself, so the step does not depend on which event was
        // logged last.
        step("load") { interstitial.isReady }
        interstitial.show(host)
        // `show` starts an activity, and `closeStatic` runs it through to the close click.
        closeStatic(host)
        step("dismiss") { last == "dismissed" }

        println("HTML rewarded")
        val rewarded = CrackleRtbRewardedAd("html-rewarded").apply { setListener(Printer("rewarded")) }
        rewarded.load(host, 1.0, 3000)
        step("load") { rewarded.isReady() }
        rewarded.show(host)
        closeStatic(host)
        step("dismiss") { last == "dismissed" }

        println("HTML banner")
        val banner = CrackleRtbBannerView(host).apply {
            setAdUnit("html-banner"); setAdSizes(listOf(AdSize.BANNER)); setListener(Printer("banner"))
        }
        // The banner is attached as content before it loads.
        host.setContentView(banner)
        banner.loadAndShowAd(3000)
        // A child view means the ad arrived. If it is a `WebView`, a page finish is simulated to
        // lead to the impression.
        step("load") { banner.childCount > 0 }
        (banner.getChildAt(0) as? WebView)?.let { shadowOf(it).webViewClient.onPageFinished(it, "file:///android_asset/") }
        step("impression") { last == "impression" }
        banner.destroy()

        println("VAST interstitial")
        val video = CrackleRtbInterstitialAd("video-interstitial").apply { setListener(Printer("vast interstitial")) }
        video.load(host, 1.0, 3000)
        step("load") { video.isReady }
        video.show(host)
        // The video is played to its end and closed by `playVideo`; the step after waits for
        // "dismissed".
        playVideo(host)
        step("dismiss") { last == "dismissed" }

        println("VAST rewarded")
        val videoRewarded = CrackleRtbRewardedAd("video-rewarded").apply { setListener(Printer("vast rewarded")) }
        videoRewarded.load(host, 1.0, 3000)
        step("load") { videoRewarded.isReady() }
        videoRewarded.show(host)
        playVideo(host)
        step("dismiss") { last == "dismissed" }

        println("MREC video banner")
        val mrecBanner = CrackleRtbBannerView(host).apply {
            setAdUnit("video-banner"); setAdSizes(listOf(AdSize.RECTANGLE)); setListener(Printer("mrec"))
        }
        host.setContentView(mrecBanner)
        mrecBanner.loadAndShowAd(3000)
        // The MREC is awaited by its "loaded" event, since its child is a video view, not a
        // `WebView`.
        step("load") { last.startsWith("loaded") }
        (mrecBanner.getChildAt(0) as? CrackleRtbMrecVideo)?.apply {
            // The tracking calls are made directly on the video view, in playback order from start
            // to complete.
            trackStart(10.0); trackImpression(); trackFirstQuartile(); trackMidPoint(); trackThirdQuartile(); trackCompleteVideo()
        }
        step("impression") { last == "impression" }
        mrecBanner.destroy()

        println("Native")
        val native = CrackleRtbNative(host, "video-native").apply { setListener(Printer("native")) }
        native.load(0.5)
        // Both the native view and a "loaded" event are required before the view's class is
        // printed.
        step("load") { native.adView != null && last.startsWith("loaded") }
        println("  native view: ${native.adView?.javaClass?.simpleName}")
        native.destroy()

        // The wait is for the native ad's `closeLinear` tracker to reach the server before the
        // list is printed.
        step("trackers") { server.requestsContaining("/vast/closeLinear?u=video-native").isNotEmpty() }
        println("Trackers the server recorded:")
        // Only GET requests under "/t/" or "/vast/" are listed.
        server.requests().filter { it.method == "GET" && (it.uri.startsWith("/t/") || it.uri.startsWith("/vast/")) }
            .forEach { println("  ${it.uri}") }
        server.stop()
    }

    /** The HTML ad's page finishes, then the user closes it. */
    private fun closeStatic(host: Activity) {
        // The wait only peeks; the next line takes the intent off the list, so the next ad's wait
        // doesn't see it.
        step("start") { shadowOf(host).peekNextStartedActivity() != null }
        val screen = Robolectric.buildActivity(ShowFullScreenStatic::class.java, shadowOf(host).nextStartedActivity).setup().get()
        val webView = screen.findViewById<WebView>(R.id.webView)
        shadowOf(webView).webViewClient.onPageFinished(webView, "file:///android_asset/")
        screen.findViewById<ImageView>(R.id.btnClose).performClick()
    }

    /** The player page finishes, the video plays to its end, the end card shows and is closed. */
    private fun playVideo(host: Activity) {
        step("start") { shadowOf(host).peekNextStartedActivity() != null }
        val player = Robolectric.buildActivity(ShowFullScreenVideo::class.java, shadowOf(host).nextStartedActivity).setup().get()
        val webView = player.findViewById<WebView>(R.id.webView)
        // The hooks are called only after the player has loaded its page into the `WebView`.
        step("page") { shadowOf(webView).lastLoadDataWithBaseURL != null }
        shadowOf(webView).webViewClient.onPageFinished(webView, "file:///android_asset/")
        player.trackStart(10.0)
        player.trackImpression()
        player.trackFirstQuartile()
        player.trackMidPoint()
        player.trackThirdQuartile()
        player.trackCompleteVideo()
        // The skip after completion leads to the end card, which is loaded into the same
        // `WebView`.
        player.handleClickSkip()
        // The end card counts as shown once the last loaded data contains the end-card image
        // markup.
        step("end card") { shadowOf(webView).lastLoadDataWithBaseURL.data.contains("endCardImg\" src") }
        // The end card needs its own page finish before the close button is pressed.
        shadowOf(webView).webViewClient.onPageFinished(webView, "file:///android_asset/")
        player.findViewById<ImageView>(R.id.btnClose).performClick()
    }
}
