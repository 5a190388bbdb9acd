/*
 * Runs the RTB SDK end to end against a local ad server that setUp starts fresh for every test and
 * tearDown stops. Each test loads an ad and waits with await until the server or the Events
 * listener shows progress. It then checks the bid request JSON, the callback texts and how often
 * the tracking paths were hit. WebView pages are finished by calling the client's onPageFinished
 * by hand.
 */
package tech.jalvalor.cracklertbsdk

import android.app.Activity
import android.webkit.WebView
import android.widget.ImageView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbBannerView
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbInterstitialAd
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbMrecVideo
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbRewardedAd
import tech.jalvalor.cracklertbsdk.core.data.network.model.response.BidResponse
import tech.jalvalor.cracklertbsdk.core.data.network.service.ApiRequests

@RunWith(RobolectricTestRunner::class)
class RtbSdkTest {
    private lateinit var rtb: RtbServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        rtb = RtbServer()
    }

    @After
    fun tearDown() = rtb.stop()

    /** Opens the static full-screen activity the ad started and lets its page finish. */
    private fun showStatic(show: (Activity) -> Unit): Activity {
        val screen = Robolectric.buildActivity(ShowFullScreenStatic::class.java, screenStartedBy(show)).setup().get()
        val webView = screen.findViewById<WebView>(R.id.webView)
        shadowOf(webView).webViewClient.onPageFinished(webView, "file:///android_asset/")
        return screen
    }

    @Test
    fun initSendsTheCollectedDeviceWithABidRequest() {
        val ad = CrackleRtbInterstitialAd("html-interstitial")
        ad.load(app, 1.0, 3000)
        await("bid request") { rtb.routes.bidRequests.isNotEmpty() }
        // Only the first recorded bid request is inspected; ifa is checked just for being
        // non-empty, while os and tagid must match exactly.
        val device = rtb.routes.bidRequests[0].getJSONObject("device")
        assertTrue(device.getString("ifa").isNotEmpty())
        assertEquals("Android", device.getString("os"))
        assertEquals("html-interstitial", rtb.routes.bidRequests[0].getJSONObject("imp").getString("tagid"))
    }

    @Test
    fun htmlInterstitialLoadsShowsAndPingsItsImpression() {
        val events = Events()
        val ad = CrackleRtbInterstitialAd("html-interstitial").apply { setListener(events) }
        ad.load(app, 2.0, 3000)
        await("load") { events.has("loaded") }
        // A floor of 2.0 comes back as a cpm of 2.5 in the loaded callback.
        assertEquals("loaded 2.5", events.list[0])
        val screen = showStatic { ad.show(it) }
        screen.findViewById<ImageView>(R.id.btnClose).performClick()
        // The impression ping is awaited before the full list is compared. The expected order puts
        // impression after displayed, with dismissed last.
        await("impression ping") { rtb.hits("/t/imp") == 1 }
        assertEquals(listOf("loaded 2.5", "displayed", "impression", "dismissed"), events.list)
    }

    @Test
    fun htmlRewardedGrantsTheRewardOnClose() {
        val events = Events()
        val ad = CrackleRtbRewardedAd("html-rewarded").apply { setListener(events) }
        ad.load(app, 1.0, 3000)
        // Rewarded readiness is polled through isReady rather than through the loaded event.
        await("load") { ad.isReady() }
        showStatic { ad.show(it) }.findViewById<ImageView>(R.id.btnClose).performClick()
        await("reward ping") { rtb.hits("/t/rwd") == 1 }
        // containsAll ignores order and any extra entries. The reward has amount 1 and label
        // crackle-reward, and is granted on close along with its own /t/rwd ping.
        assertTrue(events.list.containsAll(listOf("rewarded 1 crackle-reward", "dismissed")))
    }

    @Test
    fun bannerLoadsAndShowsItsHtml() {
        val events = Events()
        // A floor of 0.5 here comes back as loaded 1.0.
        val banner = bannerOnScreen("html-banner", AdSize.BANNER, events).apply { setFloorPrice(0.5) }
        banner.loadAndShowAd(3000)
        await("banner load") { events.has("loaded") }
        assertEquals("loaded 1.0", events.list[0])
        // Under Robolectric the page never finishes by itself
        val webView = banner.getChildAt(0) as WebView
        shadowOf(webView).webViewClient.onPageFinished(webView, "file:///android_asset/")
        await("impression ping") { rtb.hits("/t/imp") == 1 }
        assertEquals(listOf("loaded 1.0", "displayed", "impression"), events.list)
        // AdSize.BANNER must be sent as a banner 320 wide in the request's imp.
        assertEquals(320, rtb.routes.bidRequests[0].getJSONObject("imp").getJSONObject("banner").getInt("w"))
    }

    @Test
    fun aBannerShowsEachNewAdInPlaceOfTheLastAndPingsItsImpressionOnce() {
        val events = Events()
        val banner = bannerOnScreen("html-banner", AdSize.BANNER, events)
        banner.loadAndShowAd(3000)
        await("banner load") { events.has("loaded") }
        val first = banner.getChildAt(0) as WebView
        // The page finishes again, as after a reload
        repeat(2) { shadowOf(first).webViewClient.onPageFinished(first, "file:///android_asset/") }
        events.list.clear()
        banner.loadAndShowAd(3000)
        await("refresh") { events.has("loaded") }
        // The refreshed ad replaces the old view rather than adding a second one, and the old
        // WebView is destroyed.
        assertEquals(1, banner.childCount)
        assertTrue(shadowOf(first).wasDestroyCalled())
        val second = banner.getChildAt(0) as WebView
        shadowOf(second).webViewClient.onPageFinished(second, "file:///android_asset/")
        await("impression pings") { rtb.hits("/t/imp") >= 2 }
        // Half a second more gives a stray third ping time to arrive, so the exact count of two
        // means something.
        Thread.sleep(500)
        assertEquals(2, rtb.hits("/t/imp"))

        // Bid JSON passed to showAd is played as its own markup says: VAST in the video view
        val vast = "<VAST version=\"4.0\"><Ad id=\"s\"><InLine><AdSystem>l</AdSystem><AdTitle>s</AdTitle><Creatives><Creative><Linear>" +
            "<Duration>00:00:10</Duration><MediaFiles><MediaFile type=\"video/mp4\">${rtb.server.baseUrl()}media/video.mp4</MediaFile></MediaFiles>" +
            "</Linear></Creative></Creatives></InLine></Ad></VAST>"
        // The bid response is encoded with the SDK's lenient JSON and handed straight to showAd,
        // with no bid request. Its VAST markup must put a CrackleRtbMrecVideo in place of the
        // second WebView.
        banner.showAd(ApiRequests.lenientJson.encodeToString(BidResponse.serializer(),
            BidResponse(1.0, vast, "USD", "LB", 300, 250, "", "", "", "", "", "", 3600, 0, "", "")))
        await("video view") { (banner.getChildAt(0) as? CrackleRtbMrecVideo)?.vastAd != null }
        assertEquals(1, banner.childCount)
        assertTrue(shadowOf(second).wasDestroyCalled())
    }

    @Test
    fun aFloorAboveEveryBidReachesLoadFailed() {
        val events = Events()
        // A floor of 500 gets no bid at or above it, so the only event is failure code 3.
        CrackleRtbInterstitialAd("html-interstitial").apply { setListener(events) }.load(app, 500.0, 3000)
        await("failure") { events.list.isNotEmpty() }
        assertEquals(listOf("failed 3"), events.list)
    }

    @Test
    fun aFailedBidRequestUploadsAnErrorLog() {
        // The server fails the next bid request. The SDK must both upload an error log of that
        // type and report code 3 to the listener.
        rtb.routes.failNextBid()
        val events = Events()
        CrackleRtbInterstitialAd("html-interstitial").apply { setListener(events) }.load(app, 1.0, 3000)
        await("error log") { rtb.routes.errorLogs.isNotEmpty() }
        assertTrue(rtb.routes.errorLogs.any { it.getString("type") == "GENERATING_BID_REQUEST_EXCEPTION" })
        assertEquals(listOf("failed 3"), events.list)
    }

    @Test
    fun aBannerWithoutSizesFailsWithoutABidRequest() {
        val events = Events()
        // There is no setAdSizes call, and no await comes before the checks. So failure code 4
        // must arrive during loadAndShowAd, and no bid request may reach the server.
        CrackleRtbBannerView(app).apply { setAdUnit("html-banner"); setListener(events) }.loadAndShowAd(3000)
        assertEquals(listOf("failed 4"), events.list)
        assertEquals(0, rtb.hits("/getBid/v3"))
    }
}
