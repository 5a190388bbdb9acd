/*
 * Covers the RTB SDK's VAST video ads: full-screen interstitial and rewarded players, wrapper
 * resolution, markup passed in directly, the player's error and pause handling, and video in a
 * banner and in a native ad. Each test loads against a fresh local server and opens
 * ShowFullScreenVideo from the captured intent. It then calls the player's track methods in place
 * of the page's script and waits on the server's hit counts for the tracking pings.
 */
package tech.jalvalor.cracklertbsdk

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import androidx.test.platform.app.InstrumentationRegistry
import java.time.Duration
import android.webkit.WebView
import android.widget.ImageView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbInterstitialAd
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbMrecVideo
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbNative
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbRewardedAd
import tech.jalvalor.cracklertbsdk.vast.ShowFullScreenVideo

@RunWith(RobolectricTestRunner::class)
class RtbVastTest {
    private lateinit var rtb: RtbServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        rtb = RtbServer()
    }

    @After
    fun tearDown() = rtb.stop()

    /** Opens the player the ad started and lets its page finish, as the WebView would. */
    private fun openPlayer(show: (Activity) -> Unit): ShowFullScreenVideo {
        val player = Robolectric.buildActivity(ShowFullScreenVideo::class.java, screenStartedBy(show)).setup().get()
        val webView = player.findViewById<WebView>(R.id.webView)
        // onPageFinished is called only after the player has handed its page to the WebView, so
        // the page the client reports as finished exists.
        await("player page") { shadowOf(webView).lastLoadDataWithBaseURL != null }
        shadowOf(webView).webViewClient.onPageFinished(webView, "file:///android_asset/")
        return player
    }

    /** Runs [check] on a new interstitial and a new rewarded ad, each given its markup to load. */
    private fun forEachMarkupAd(events: Events, check: (load: (String) -> Unit, show: (Activity) -> Unit) -> Unit) {
        // Both ads use the markup unit and share one Events, so check must clear the list itself;
        // the interstitial runs first, then the rewarded ad.
        val interstitial = CrackleRtbInterstitialAd("markup").apply { setListener(events) }
        check({ interstitial.load(app, it) }, interstitial::show)
        val rewarded = CrackleRtbRewardedAd("markup").apply { setListener(events) }
        check({ rewarded.load(app, it) }, rewarded::show)
    }

    /** What the page's script reports while the video plays to its end. */
    private fun play(player: ShowFullScreenVideo) {
        // Each call stands for one playback step reported by the page, so tests can count the
        // tracking hits with no real playback.
        player.trackStart(10.0)
        player.trackImpression()
        player.trackFirstQuartile()
        player.trackMidPoint()
        player.trackThirdQuartile()
        player.trackCompleteVideo()
    }

    @Test
    fun vastInterstitialPlaysAndPingsItsQuartiles() {
        val events = Events()
        val ad = CrackleRtbInterstitialAd("video-interstitial").apply { setListener(events) }
        ad.load(app, 1.0, 3000)
        await("load") { events.has("loaded") }
        val player = openPlayer { ad.show(it) }
        // The player's page must reference the media file, here video.mp4.
        assertTrue(shadowOf(player.webView).lastLoadDataWithBaseURL.data.contains("video.mp4"))
        play(player)
        // A skip after completion must replace the page with the end card image before close is
        // pressed.
        player.handleClickSkip()
        await("end card") { shadowOf(player.webView).lastLoadDataWithBaseURL.data.contains("<img id=\"endCardImg\"") }
        player.findViewById<ImageView>(R.id.btnClose).performClick()
        // The SDK's own /t paths and the VAST trackers must each be hit exactly once.
        await("quartile pings") { listOf("/t/q1", "/t/q2", "/t/q3", "/t/q4", "/t/imp", "/vast/thirdQuartile", "/vast/impression").all { rtb.hits(it) == 1 } }
        // A floor of 1.0 comes back as a cpm of 1.5, and a video ad reports the same four events
        // as an HTML one.
        assertEquals(listOf("loaded 1.5", "displayed", "impression", "dismissed"), events.list)
    }

    @Test
    fun aWrapperIsFollowedToItsInLine() {
        val events = Events()
        val ad = CrackleRtbInterstitialAd("video-wrapper").apply { setListener(events) }
        ad.load(app, 1.0, 3000)
        await("load") { events.has("loaded") }
        play(openPlayer { ad.show(it) })
        // Following the wrapper must fetch the inline document and fire the wrapper's own
        // impression and start trackers alongside the inline impression.
        await("wrapper and inline trackers") { listOf("/vast/inline", "/vast/wrapper-impression", "/vast/wrapper-start", "/vast/impression").all { rtb.hits(it) == 1 } }
    }

    @Test
    fun vastRewardedGrantsTheRewardAtCompletion() {
        val events = Events()
        val ad = CrackleRtbRewardedAd("video-rewarded").apply { setListener(events) }
        ad.load(app, 1.0, 3000)
        await("load") { ad.isReady() }
        val player = openPlayer { ad.show(it) }
        player.trackStart(10.0)
        // A start alone grants nothing; the reward waits for the video to complete.
        assertTrue(events.list.none { it.startsWith("rewarded") })
        play(player)
        await("reward ping") { rtb.hits("/t/rwd") == 1 }
        assertTrue(events.list.contains("rewarded 1 crackle-reward"))
    }

    @Test
    fun vastMarkupLoadedAfterAnHtmlAdOnTheSameObjectPlaysInThePlayer() {
        val vast = "<VAST version=\"4.0\"><Ad id=\"m\"><InLine><AdSystem>local</AdSystem><AdTitle>m</AdTitle><Creatives><Creative><Linear>" +
            "<Duration>00:00:10</Duration><MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\">" +
            "${rtb.server.baseUrl()}media/video.mp4</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>"
        val events = Events()
        // Loads HTML markup, shows it on the static screen and closes it, then loads VAST on the
        // same object. The second show must open the video player, so nothing left from the HTML
        // ad decides how the new one is shown.
        fun loadVastAfterHtml(load: (String) -> Unit, show: (Activity) -> Unit) {
            events.list.clear()
            load("<html><body>first</body></html>")
            await("html load") { events.has("loaded") }
            Robolectric.buildActivity(ShowFullScreenStatic::class.java, screenStartedBy(show)).setup().get()
                .findViewById<ImageView>(R.id.btnClose).performClick()
            await("dismissed") { events.has("dismissed") }

            events.list.clear()
            load(vast)
            await("vast load") { events.has("loaded") }
            assertTrue(shadowOf(openPlayer(show).webView).lastLoadDataWithBaseURL.data.contains("video.mp4"))
        }
        forEachMarkupAd(events, ::loadVastAfterHtml)
    }

    @Test
    fun theEndCardAndIconClickUrlsAreThoseOfTheOnesShown() {
        val media = "${rtb.server.baseUrl()}media/"
        fun icon(type: String, click: String) = "<Icon><StaticResource creativeType=\"$type\">${media}icon.png</StaticResource>" +
            "<IconClicks><IconClickThrough>$click</IconClickThrough></IconClicks></Icon>"
        fun companion(type: String, click: String) = "<Companion><StaticResource creativeType=\"$type\">${media}endcard.png</StaticResource>" +
            "<CompanionClickThrough>$click</CompanionClickThrough></Companion>"
        // The unsupported bmp comes first in the markup and last once sorted
        val vast = "<VAST version=\"4.0\"><Ad id=\"c\"><InLine><AdSystem>l</AdSystem><AdTitle>c</AdTitle><Creatives><Creative><Linear>" +
            "<Duration>00:00:10</Duration><MediaFiles><MediaFile type=\"video/mp4\">${media}video.mp4</MediaFile></MediaFiles>" +
            "<Icons>${icon("image/bmp", "https://a.example/bmp")}${icon("image/png", "https://a.example/png")}</Icons></Linear></Creative>" +
            "<Creative><CompanionAds>${companion("image/bmp", "https://a.example/bmp")}${companion("image/png", "https://a.example/png")}" +
            "</CompanionAds></Creative></Creatives></InLine></Ad></VAST>"
        val events = Events()
        fun check(load: (String) -> Unit, show: (Activity) -> Unit) {
            events.list.clear()
            load(vast)
            await("load") { events.has("loaded") }
            // The click-through extras on the started intent must both belong to the png elements,
            // the ones chosen for display, not the bmp elements listed first in the markup.
            val intent = screenStartedBy(show)
            assertEquals("https://a.example/png", intent.getStringExtra("endCardClickUrl"))
            assertEquals("https://a.example/png", intent.getStringExtra("iconClickUrl"))
        }
        forEachMarkupAd(events, ::check)
    }

    @Test
    fun twoRewardedAdsCacheTheirVideosInTheirOwnFiles() {
        // Two ads of one unit load at the same time, and each must cache its video under its own
        // local URL.
        val first = CrackleRtbRewardedAd("video-rewarded")
        val second = CrackleRtbRewardedAd("video-rewarded")
        first.load(app, 1.0, 3000)
        second.load(app, 1.0, 3000)
        await("both cached") { first.localVideoUrl != "" && second.localVideoUrl != "" }
        assertNotEquals(first.localVideoUrl, second.localVideoUrl)
    }

    @Test
    fun thePlayerOutlivesASubresourceErrorTracksOnePausePerPauseAndAClosedOneReportsNoLateError() {
        val events = Events()
        val ad = CrackleRtbInterstitialAd("video-interstitial").apply { setListener(events) }
        ad.load(app, 1.0, 3000)
        await("load") { events.has("loaded") }
        val player = openPlayer { ad.show(it) }
        player.trackStart(10.0)
        // A request for a missing image, not for the main frame, that fails with a host lookup
        // error.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("${rtb.server.baseUrl()}media/missing.png")
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = mapOf<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "host lookup"
        }
        // An error on a subresource must leave the player open.
        shadowOf(player.webView).webViewClient.onReceivedError(player.webView!!, request, error)
        assertFalse(player.isFinishing)

        // The window loses focus, then the activity is really paused
        player.onWindowFocusChanged(false)
        // Focus loss and then a real pause both arrive, but the pause tracker must be sent once
        // for the pair. Half a second more gives a duplicate time to show up.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(player)
        await("pause ping") { rtb.hits("/vast/pause") >= 1 }
        Thread.sleep(500)
        assertEquals(1, rtb.hits("/vast/pause"))

        // A player closed before its video starts reports nothing once its start timeout passes
        events.list.clear()
        // The same ad object is loaded again after its first show.
        ad.load(app, 1.0, 3000)
        await("reload") { events.has("loaded") }
        // The player finishes right after setup, before any track call, so its video never starts.
        Robolectric.buildActivity(ShowFullScreenVideo::class.java, screenStartedBy(ad::show)).setup().get().finish()
        // Six seconds of looper time pass after the close, so anything the player had scheduled
        // comes due before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertTrue(events.list.none { it.startsWith("failedToDisplay") })
    }

    @Test
    fun vastWithoutMediaFailsAndPingsItsErrorUrl() {
        val events = Events()
        CrackleRtbInterstitialAd("video-nomedia").apply { setListener(events) }.load(app, 1.0, 3000)
        // Without a media file the load fails with code 401, and the same code goes to the VAST
        // error URL and to the listener.
        await("error ping") { rtb.hits("/vast/error?code=401") == 1 }
        assertEquals(listOf("failed 401"), events.list)
    }

    @Test
    fun anMrecVideoBannerLoadsAndPingsItsQuartiles() {
        val events = Events()
        // With the RECTANGLE size and no floor set, the bid comes back at 0.5 and is played by a
        // CrackleRtbMrecVideo that becomes the banner's child.
        val banner = bannerOnScreen("video-banner", AdSize.RECTANGLE, events)
        banner.loadAndShowAd(3000)
        await("mrec load") { events.has("loaded") }
        val mrec = banner.getChildAt(0) as CrackleRtbMrecVideo
        mrec.trackStart(10.0)
        mrec.trackImpression()
        mrec.trackFirstQuartile()
        // The in-banner player sends the same /t tracking as the full-screen one, plus the VAST
        // start tracker.
        await("pings") { rtb.hits("/t/q1") == 1 && rtb.hits("/t/imp") == 1 && rtb.hits("/vast/start") == 1 }
        assertEquals(listOf("loaded 0.5", "displayed", "impression"), events.list)
        val webView = mrec.webView!!
        assertFalse(webView.settings.allowFileAccess)
        banner.destroy()
        // The destroy is polled for, so it may happen on a later looper turn rather than during
        // banner.destroy().
        await("web view destroyed") { shadowOf(webView).wasDestroyCalled() }
    }

    @Test
    fun aNativeVideoAdLoads() {
        val events = Events()
        val ad = CrackleRtbNative(app, "video-native").apply { setListener(events) }
        // A floor of 0.0 comes back as 0.5, and the native ad's view is the same video player the
        // rectangle banner uses.
        ad.load(0.0)
        await("native load") { events.has("loaded") }
        assertEquals("loaded 0.5", events.list[0])
        assertTrue(ad.adView is CrackleRtbMrecVideo)
    }
}
