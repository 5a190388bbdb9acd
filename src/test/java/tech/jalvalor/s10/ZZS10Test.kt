/*
 * Drives SSP "10" end to end under Robolectric against a LocalAdServer that serves both core
 * config routes and RTB bid routes. Each test points the core SDK and the RTB SDK at that server
 * and starts the core afresh, then takes SSP "10" from AdRequest.sspMap. Loads go through the SSP
 * directly or through CrackleInterstitialAd and land in AdRequest.adCache. They are shown in a
 * ShowFullScreenStatic activity that the test builds from the intent its host activity started.
 * Events records every listener callback as text so tests can assert their order, and the RTB
 * routes keep each parsed bid request for checks on floor and coppa. tearDown stops the server and
 * undoes the cache, child-user and coppa state that tests change.
 */
package tech.jalvalor.s10

import adserver.CoreRoutes
import adserver.LocalAdServer
import adserver.RtbRoutes
import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import android.widget.ImageView
import java.util.concurrent.CopyOnWriteArrayList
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
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.CrackleSettings
import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd
import com.google.android.gms.ads.MobileAds
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdRequest
import tech.jalvalor.core_sdk.core.CachedAd
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.ssp.SSP
import tech.jalvalor.cracklertbsdk.CrackleRtbSdk
import tech.jalvalor.cracklertbsdk.R
import tech.jalvalor.cracklertbsdk.ShowFullScreenStatic
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbBannerView
import tech.jalvalor.cracklertbsdk.await

/** SSP "10" as the core starts it, against the local ad server (core config and RTB bids). */
@RunWith(RobolectricTestRunner::class)
class ZZS10Test {
    private val app = RuntimeEnvironment.getApplication()
    private val server = LocalAdServer()
    /**
     * CoreRoutes is installed on the server first and its result is handed to RtbRoutes.install,
     * so one server answers both config and bid requests; rtb keeps the bid requests it received.
     */
    private val rtb = RtbRoutes.install(CoreRoutes().install(server))
    private val events = Events()
    /**
     * Set by start(), so it must not be read before setUp has run;
     * aChildUserIsSentToTheBidderAsCoppa replaces it by calling start() again.
     */
    private lateinit var ssp: SSP

    @Before
    fun setUp() {
        server.start()
        CrackleSdk.baseUrl = server.baseUrl()
        CrackleRtbSdk.baseUrl = server.baseUrl()
        // start() runs only after both base URLs point at the local server, so both SDKs start
        // against it.
        start()
        // Cleared after start so each test sees only the ads it loads itself; cached() uses single
        // and would throw on a leftover entry.
        AdRequest.adCache.clear()
    }

    /** Starts the core afresh, which starts SSP "10" and through it the RTB SDK. */
    private fun start() {
        // Both SDKs are reset so initialize really runs again; clearing the RTB flag makes the
        // await below wait for this start and not one left by an earlier test.
        CrackleSdk.reset()
        CrackleRtbSdk.initialized.set(false)
        var started = false
        CrackleSdk.initialize(app) { started = true }
        // Waits for both the core callback and the RTB flag, so neither side is still starting
        // when a test loads.
        await("SDK start") { started && CrackleRtbSdk.initialized.get() }
        // getValue throws if "10" was not registered, so a failed start fails here rather than
        // inside a later load.
        ssp = AdRequest.sspMap.getValue("10")
    }

    @After
    fun tearDown() {
        server.stop()
        AdRequest.adCache.clear()
        // isChildUser and coppa are set by aChildUserIsSentToTheBidderAsCoppa; resetting them
        // keeps later tests from sending a child flag.
        CrackleSettings.isChildUser = null
        CrackleRtbSdk.coppa = 0
    }

    /** What the core would take from its cache for this load. */
    private fun cached(format: AdFormat): CachedAd = AdRequest.adCache.single { it.sspName == "10" && it.adFormat == format }

    /** Waits for the tracker GETs whose path holds [part], so none is left in flight when the server stops. */
    private fun pinged(vararg parts: String) = await("tracker pings") { parts.all { server.requestsContaining(it).isNotEmpty() } }

    /** Runs [show] with a host activity, opens the full-screen ad it started and closes it. */
    private fun showAndClose(show: (Activity) -> Unit) {
        // The show call starts the full-screen activity from this host, and its shadow records the
        // intent.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        show(host)
        // Waits until an intent is recorded, since the show may start the activity only after
        // background work.
        await("full-screen start") { shadowOf(host).peekNextStartedActivity() != null }
        // Robolectric does not launch started activities, so nextStartedActivity takes the
        // recorded intent and ShowFullScreenStatic is built from it by hand.
        val screen = Robolectric.buildActivity(ShowFullScreenStatic::class.java, shadowOf(host).nextStartedActivity).setup().get()
        val webView = screen.findViewById<WebView>(R.id.webView)
        // Robolectric's WebView loads nothing, so onPageFinished is called by hand on the client
        // the ad set, letting the ad's after-load flow run.
        shadowOf(webView).webViewClient.onPageFinished(webView, "file:///android_asset/")
        // Clicking close ends the ad; the await then holds until the dismissed callback arrives.
        screen.findViewById<ImageView>(R.id.btnClose).performClick()
        await("dismissed") { "dismissed" in events.list }
    }

    @Test
    fun anInterstitialLoadsIntoTheCacheAndShowsAtTheServersPrice() {
        assertEquals("crackle-local", CrackleRtbSdk.pubId)
        // Floor 2.0: the server answers at floor plus 0.5, so the price is 2.5, and the revenue
        // lambda gets 2.5 / 1000 = 0.0025, recorded as "bid 0.0025".
        ssp.loadInterstitialAd(app, "zzs10-interstitial", events, { events.list += "impression" }, { events.list += "bid $it" },
            2.0, "", emptyMap(), 3000, Bundle(), 0, "INT_0050_DEFAULT")
        await("load") { events.list.any { it.startsWith("loaded") } }
        val ad = cached(AdFormat.I)
        assertEquals(2.5, ad.adInfo.eCpm, 0.0)
        // The floor passed to the load reaches imp.bidfloor unchanged; single() also checks that
        // exactly one bid request went out.
        assertEquals(2.0, rtb.bidRequests.single().getJSONObject("imp").getDouble("bidfloor"), 0.0)

        showAndClose { ssp.showInterstitialAd(it, ad.ad, events, { events.list += "impression" }, {}, 0) }
        // The revenue callback comes before loaded, and the impression falls between displayed and
        // dismissed.
        assertEquals(listOf("bid 0.0025", "loaded 2.5", "displayed", "impression", "dismissed"), events.list)
        // Waits for the impression tracker GET so no request is in flight when tearDown stops the
        // server.
        pinged("/t/imp?u=zzs10-interstitial")
    }

    @Test
    fun theCoresInterstitialFallsThroughToSsp10AndShows() {
        // With MobileAds set to no fill, the load can only be won by SSP "10"; the finally
        // switches it back even when an assertion fails.
        MobileAds.setNoFillForTesting(true)
        try {
            val ad = CrackleInterstitialAd(app)
            ad.setListener(events)
            ad.loadAd()
            await("load") { events.list.isNotEmpty() }
            // single() checks that exactly one callback arrived and that it was a load, not a
            // failure.
            assertTrue(events.list.toString(), events.list.single().startsWith("loaded"))
            assertEquals("10", ad.cachedAd?.sspName)
            // The price follows the floor the core chose: bidfloor + 0.5, so a 2.0 floor gives
            // 2.5; a tolerance is used because the sum is a double.
            assertEquals(rtb.bidRequests.single().getJSONObject("imp").getDouble("bidfloor") + 0.5, ad.cachedAd!!.adInfo.eCpm, 1e-9)
            showAndClose { ad.showAd(it) }
        } finally {
            MobileAds.setNoFillForTesting(false)
        }
        // drop(1) skips the loaded entry checked above; showAd reports only through the listener,
        // so just displayed and dismissed follow.
        assertEquals(listOf("displayed", "dismissed"), events.list.drop(1))
        pinged("/t/imp")
    }

    @Test
    fun aBannerLoadsIntoTheCacheAndCountsItsImpression() {
        // Floor 0.5 gives a price of 1.0 (floor plus 0.5); "req-1" is the request id whose prefix
        // is later looked for in AdRequest.impressions.
        ssp.loadBannerAd(app, "zzs10-banner", listOf(AdFormat.B()), events, { events.list += "impression" }, {},
            0.5, "", emptyMap(), 3000, Bundle(), 0, false, "BAN_50_320_0010_DEFAULT", "req-1")
        await("load") { events.list.any { it.startsWith("loaded") } }
        assertEquals("loaded 1.0", events.list.single())
        // The cached banner is a list holding exactly one CrackleRtbBannerView.
        val banner = (cached(AdFormat.B()).ad as List<*>).single() as CrackleRtbBannerView
        assertEquals(1.0, cached(AdFormat.B()).adInfo.eCpm, 0.0)

        // The banner is set as a built activity's content so it is attached before its page is
        // marked loaded.
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(banner)
        val webView = banner.getChildAt(0) as WebView
        // As in showAndClose, the page load is faked so the banner goes on to count its
        // impression.
        shadowOf(webView).webViewClient.onPageFinished(webView, "file:///android_asset/")
        await("impression") { "impression" in events.list }
        pinged("/t/imp?u=zzs10-banner")
        // The core records the impression under the request id followed by an underscore.
        assertTrue(AdRequest.impressions.any { it.startsWith("req-1_") })
    }

    @Test
    fun aRewardedAdGrantsTheReward() {
        ssp.loadRewardedAd(app, "zzs10-rewarded", events, {}, {}, 1.0, "", emptyMap(), 3000, Bundle(), 0, "RWD_0080_DEFAULT")
        await("load") { events.list.any { it.startsWith("loaded") } }

        showAndClose { host ->
            ssp.showRewardedAd(host, cached(AdFormat.R).ad, events, { events.list += "rewarded ${it.amount} ${it.label}" }, {}, {}, 0)
        }
        await("reward") { events.list.any { it.startsWith("rewarded") } }
        assertTrue("rewarded 1 crackle-reward" in events.list)
        // Both the impression and the reward tracker must be hit before the server stops.
        pinged("/t/imp?u=zzs10-rewarded", "/t/rwd?u=zzs10-rewarded")
    }

    @Test
    fun aChildUserIsSentToTheBidderAsCoppa() {
        CrackleSettings.isChildUser = true
        // start() runs again after setting the child flag so the SDKs start with it.
        start()
        ssp.loadInterstitialAd(app, "zzs10-interstitial", events, {}, {}, 1.0, "", emptyMap(), 3000, Bundle(), 0, "INT_0050_DEFAULT")
        await("bid request") { rtb.bidRequests.isNotEmpty() }
        // A child user shows in the bid request as regs.coppa = 1.
        assertEquals(1, rtb.bidRequests.single().getJSONObject("regs").getInt("coppa"))
        // Waits for the load to finish so nothing is in flight when tearDown runs.
        await("load") { events.list.any { it.startsWith("loaded") } }
    }

    /** Records the core listener callbacks as text. */
    class Events : CrackleAdListener, CrackleAdViewAdListener {
        /**
         * CopyOnWriteArrayList because callbacks may arrive on other threads while the test thread
         * reads the list.
         */
        val list = CopyOnWriteArrayList<String>()
        override fun onAdLoaded(price: Double) { list += "loaded $price" }
        override fun onAdFailedToLoad(error: AdsError) { list += "failed ${error.code} ${error.message}" }
        override fun onAdDisplayed() { list += "displayed" }
        override fun onAdFailedToShow(error: AdsError) { list += "failedToShow ${error.message}" }
        override fun onAdDismissed() { list += "dismissed" }
        override fun onAdClicked() { list += "clicked" }
    }
}
