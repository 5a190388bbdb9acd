/*
 * Covers interstitial, rewarded, rewarded interstitial and app-open loading and showing through
 * the Crackle ad classes, plus BidAuctionManager, with TestSsp instances as networks. setUp
 * initializes the SDK against a LocalAdServer and empties the SSP map, ad cache and server info,
 * so only configure's units and any ServerInfo a test sets apply. It also builds an activity for
 * showing. Tests load, wait for the listener's first event while idling the main looper,
 * optionally show, and compare the ordered event list with the calls TestSsp recorded. Loaded
 * prices are the floor sent plus the SSP's margin unless a bid wins.
 */
package tech.jalvalor.core_sdk.ads

import adserver.CoreRoutes
import adserver.LocalAdServer
import android.app.Activity
import android.os.Looper
import java.util.Collections
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import tech.jalvalor.core_sdk.core.AdConfig
import tech.jalvalor.core_sdk.core.InHouseAd
import tech.jalvalor.core_sdk.core.AdEventTracker
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdRequest
import tech.jalvalor.core_sdk.core.AdUnitSetting
import tech.jalvalor.core_sdk.core.BidAuctionManager
import tech.jalvalor.core_sdk.core.ListHolder
import tech.jalvalor.core_sdk.core.Network
import tech.jalvalor.core_sdk.core.SdkConfig
import tech.jalvalor.core_sdk.core.ServerInfo
import tech.jalvalor.core_sdk.listener.CrackleAdListener

@RunWith(RobolectricTestRunner::class)
class FullScreenAdsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = CoreRoutes().install(LocalAdServer()).start()
    private val events: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val listener = object : CrackleAdListener {
        override fun onAdLoaded(price: Double) { events.add("loaded:$price") }
        override fun onAdFailedToLoad(adsError: AdsError) { events.add("failedToLoad") }
        override fun onAdDisplayed() { events.add("displayed") }
        override fun onAdFailedToShow(adsError: AdsError) { events.add("failedToShow") }
        override fun onAdDismissed() { events.add("dismissed") }
        override fun onAdClicked() { events.add("clicked") }
    }
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        CrackleSdk.reset()
        CrackleSdk.baseUrl = server.baseUrl()
        var started = false
        CrackleSdk.initialize(context) { started = true }
        await { started }
        AdRequest.sspMap.clear()
        AdRequest.adCache.clear()
        AdRequest.SERVER_INFO = ServerInfo()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        server.stop()
    }

    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Loads a new interstitial, rewarded, rewarded interstitial and app-open ad of the configured units. */
    private fun loadEveryFormat() {
        // The labelled this keeps listener bound to the test's field rather than to a member of
        // the same name on the ad inside apply. The unit ids match those configure creates.
        CrackleInterstitialAd(context, "unit-I").apply { setListener(this@FullScreenAdsTest.listener) }.loadAd()
        CrackleRewardedAd(context, "unit-R").apply { setListener(this@FullScreenAdsTest.listener) }.loadAd()
        CrackleRewardedInterstitialAd(context, "unit-RI").apply { setListener(this@FullScreenAdsTest.listener) }.loadAd()
        CrackleAppOpenAd(context, "unit-AO").apply { setListener(this@FullScreenAdsTest.listener) }.loadAd()
    }

    /** One unit per format, floor 0.5, served by [ssps] in that order, sequential by default. */
    private fun configure(vararg ssps: TestSsp, concurrency: Int = 1, loadTimeout: Long = 0L) {
        // Relies on setUp having emptied sspMap, since this variant does not clear the map itself.
        ssps.forEach { it.register() }
        val names = ssps.map { it.name }
        val units = listOf(AdFormat.I, AdFormat.R, AdFormat.RI, AdFormat.AO).map {
            AdConfig(
                name = it.key, id = "unit-${it.key}", floorPrice = 0.5, enabledSsps = ListHolder.of(names),
                sspConfigs = ListHolder.of(names.map { n -> AdUnitSetting(n, enabled = true, bidToken = "$n-${it.key}") }),
                concurrency = concurrency, maxRetries = 0, loadTimeout = loadTimeout, loadOptions = 55, showOptions = 5
            )
        }
        AdRequest.updateConfig(SdkConfig(entries = ListHolder.of(units), prefetch = true))
    }

    @Test
    fun interstitialLoadsWithItsPriceAndShows() {
        val ssp = TestSsp("a", 0.25)
        configure(ssp)
        val ad = CrackleInterstitialAd(context, "unit-I")
        ad.setListener(listener)

        ad.loadAd()
        await { events.isNotEmpty() }
        assertTrue(ad.isReady)
        ad.showAd(activity)
        await { "dismissed" in events }

        // 0.75 is floor 0.5 plus margin 0.25. The SSP's first recorded load carries the bid token
        // "a-I" and an empty data part.
        assertEquals(listOf("loaded:0.75", "displayed", "dismissed"), events.toList())
        assertEquals("load:a-I:", ssp.calls[0])
        // Showing consumes the ad, so it is no longer ready afterwards.
        assertFalse(ad.isReady)
        assertTrue(AdEventTracker.events.any { it == "revenue unit=unit-I ssp=a value=0.002" })
    }

    @Test
    fun aFloorSetWithSfpLoadsABidBelowItIsRefusedAndALoadWithoutAPriceIsNot() {
        configure(TestSsp("a", 0.25))
        // sfp(2.0) still lets the load succeed, while sendBidPrice(1.0) on a fresh ad makes it
        // fail. A third ad with neither setting loads again, so neither setting carries over to
        // new ad objects.
        CrackleInterstitialAd(context, "unit-I").apply { setListener(this@FullScreenAdsTest.listener); sfp(2.0) }.loadAd()
        await { events.isNotEmpty() }
        assertTrue(events[0], events[0].startsWith("loaded"))

        events.clear()
        CrackleInterstitialAd(context, "unit-I").apply { setListener(this@FullScreenAdsTest.listener); sendBidPrice(1.0) }.loadAd()
        await { events.isNotEmpty() }
        assertEquals(listOf("failedToLoad"), events.toList())

        events.clear()
        CrackleInterstitialAd(context, "unit-I").apply { setListener(this@FullScreenAdsTest.listener) }.loadAd()
        await { events.isNotEmpty() }
        assertTrue(events[0], events[0].startsWith("loaded"))
    }

    @Test
    fun twoLoadsStartedBackToBackBothLoad() {
        configure(TestSsp("a", 0.25))
        // Five rounds of two loads started back to back give an ordering race between concurrent
        // loads several chances to show; each round must report two loads at 0.75.
        repeat(5) {
            events.clear()
            val interstitial = CrackleInterstitialAd(context, "unit-I").apply { setListener(this@FullScreenAdsTest.listener) }
            val rewarded = CrackleRewardedAd(context, "unit-R").apply { setListener(this@FullScreenAdsTest.listener) }

            interstitial.loadAd()
            rewarded.loadAd()
            await { events.size >= 2 }

            assertEquals(listOf("loaded:0.75", "loaded:0.75"), events.toList())
        }
    }

    @Test
    fun rewardedGrantsTheReward() {
        configure(TestSsp("a", 0.25))
        val ad = CrackleRewardedAd(context, "unit-R")
        ad.setListener(listener)
        ad.setRewardedListener { events.add("reward:${it.amount}") }

        ad.loadAd()
        await { events.isNotEmpty() }
        ad.showAd(activity)
        await { "dismissed" in events }

        // The reward of 5 arrives between displayed and dismissed.
        assertEquals(listOf("loaded:0.75", "displayed", "reward:5", "dismissed"), events.toList())
    }

    @Test
    fun rewardedInterstitialGrantsTheReward() {
        val ssp = TestSsp("a", 0.25)
        configure(ssp)
        val ad = CrackleRewardedInterstitialAd(context, "unit-RI")
        ad.setListener(listener)
        ad.setRewardedListener { events.add("reward:${it.amount}") }

        ad.loadAd()
        await { events.isNotEmpty() }
        ad.showAd(activity)
        await { "dismissed" in events }

        assertEquals(listOf("loaded:0.75", "displayed", "reward:5", "dismissed"), events.toList())
        // The rewarded interstitial's load carries its own bid token, "a-RI".
        assertEquals("load:a-RI:", ssp.calls[0])
    }

    @Test
    fun appOpenLoadsAndShows() {
        configure(TestSsp("a", 0.25))
        val ad = CrackleAppOpenAd(context, "unit-AO")
        ad.setListener(listener)

        ad.loadAd()
        await { events.isNotEmpty() }
        ad.showAd(activity)
        await { "dismissed" in events }

        assertEquals(listOf("loaded:0.75", "displayed", "dismissed"), events.toList())
    }

    @Test
    fun waterfallFallsThroughAFailingSspToTheNext() {
        val failing = TestSsp("a", 0.25, noFill = true)
        val next = TestSsp("b", 1.0)
        // "a" has no fill, so "b" loads at 0.5 + 1.0 = 1.5, and each SSP is asked exactly once.
        configure(failing, next)
        val ad = CrackleInterstitialAd(context, "unit-I")
        ad.setListener(listener)

        ad.loadAd()
        await { events.isNotEmpty() }

        assertEquals(listOf("loaded:1.5"), events.toList())
        assertEquals(listOf("load:a-I:"), failing.calls)
        assertEquals(listOf("load:b-I:"), next.calls)
    }

    @Test
    fun inAppBidWinnerLoadsWithItsBidAfterTheWaterfall() {
        val bidder = TestSsp("a", 0.1, bid = 2.0)
        val waterfall = TestSsp("b", 0.25, noFill = true)
        // "b" fails as a waterfall network, and bidder "a" loads with unit id "bid-unit". The
        // reported 2.1 is its 2.0 bid plus its 0.1 margin, not the 0.5 floor. Both loads carry
        // "token" as data.
        configure(bidder, waterfall)
        val ad = CrackleInterstitialAd(context, "unit-I")
        ad.setListener(listener)

        ad.loadAd()
        await { events.isNotEmpty() }

        assertEquals(listOf("load:b-I:token"), waterfall.calls)
        assertEquals(listOf("load:bid-unit:token"), bidder.calls)
        assertEquals(listOf("loaded:2.1"), events.toList())
    }

    @Test
    fun aTimeoutOfTheLastSspEndsTheWaterfall() {
        // With "a" silent and a 100 ms timeout, each of the four formats must fail exactly once.
        configure(TestSsp("a", 0.25, silent = true), loadTimeout = 100L)
        loadEveryFormat()
        await { events.size >= 4 }

        assertEquals(List(4) { "failedToLoad" }, events.toList())
    }

    @Test
    fun aParallelBiddersTimeoutEndsTheRoundOnce() {
        val ssp13 = TestSsp("13", 0.0, noFill = true)
        // "a" bids 2.0 but never answers and "13" has no fill. Both run at once with a 100 ms
        // timeout, and one in-house ad is served per format. "13" must be called exactly once per
        // format, four in all, and the extra 100 ms gives any repeated round time to add a call.
        configure(TestSsp("a", 0.1, bid = 2.0, silent = true), ssp13, concurrency = 2, loadTimeout = 100L)
        AdRequest.SERVER_INFO = ServerInfo(
            0L, ListHolder.of(listOf("I", "R", "RI", "AO").map { InHouseAd("<html/>", "bid-1", "imp-1", "", "cr-1", "seat", price = 1.0, adUnitId = "ih-unit", formatKey = it) }), 0L
        )
        loadEveryFormat()
        await { events.size >= 4 }
        Thread.sleep(100)

        assertEquals(4, ssp13.calls.size)
    }

    @Test
    fun anAuctionThatThrowsAnswersWithItsError() {
        val bidder = TestSsp("a", 0.1, bid = 2.0)
        configure(bidder)
        val answers = mutableListOf<String>()
        // The auction is called directly with "a" at 0.5. The answer is checked right after the
        // call without waiting, so it must come synchronously and only through the error callback.
        BidAuctionManager.requestBids(
            context, listOf(Network(bidder.ssp, 0.5)), emptyList(), AdRequest.getAdUnitInfo(AdFormat.I, "unit-I"), false,
            { answers.add("error") }, { answers.add("bid") }
        )

        assertEquals(listOf("error"), answers)
    }

    @Test
    fun inHouseAdOfSsp13BackfillsAnEmptyWaterfall() {
        val ssp13 = TestSsp("13", 0.0)
        // "a" has no fill, so "13" loads the in-house ad with the ad's adUnitId as its unit and
        // the ad's fields as a list for its data. The reported 0.5 is the floor plus "13"'s zero
        // margin, not the in-house price 1.0.
        configure(TestSsp("a", 0.25, noFill = true), ssp13)
        AdRequest.SERVER_INFO = ServerInfo(
            0L, ListHolder.of(listOf(InHouseAd("<html/>", "bid-1", "imp-1", "", "cr-1", "seat", price = 1.0, adUnitId = "ih-unit", formatKey = "I"))), 0L
        )
        val ad = CrackleInterstitialAd(context, "unit-I")
        ad.setListener(listener)

        ad.loadAd()
        await { events.isNotEmpty() }

        assertEquals(listOf("loaded:0.5"), events.toList())
        assertEquals(listOf("load:ih-unit:[<html/>, bid-1, imp-1, , cr-1, seat]"), ssp13.calls)
    }

    @Test
    fun lossNoticeReturnsTheAdToTheCache() {
        configure(TestSsp("a", 0.25))
        val ad = CrackleInterstitialAd(context, "unit-I")
        ad.setListener(listener)
        ad.loadAd()
        await { events.isNotEmpty() }
        // After a successful load the ad object holds the ad, and the cache stays empty.
        assertTrue(AdRequest.adCache.isEmpty())

        // The loss notice moves the ad back into the cache at its 0.75 eCPM and leaves the ad
        // object not ready.
        ad.sendLossNotice(3.0)

        assertEquals(listOf("a" to 0.75), AdRequest.adCache.map { it.sspName to it.adInfo.eCpm })
        assertFalse(ad.isReady)
    }

    @Test
    fun expiredAdIsNotShown() {
        val ssp = TestSsp("a", 0.25)
        configure(ssp)
        val ad = CrackleRewardedAd(context, "unit-R")
        ad.setListener(listener)
        ad.loadAd()
        await { events.isNotEmpty() }

        // Moving expiresAt 1 ms into the past makes isReady false. showAd must then report
        // failedToShow without the SSP recording a show.
        ad.cachedAd = ad.cachedAd!!.copy(expiresAt = System.currentTimeMillis() - 1)
        assertFalse(ad.isReady())
        ad.showAd(activity)
        await { "failedToShow" in events }

        assertEquals(listOf("loaded:0.75", "failedToShow"), events.toList())
        assertFalse("show" in ssp.calls)
    }

    @Test
    fun showBeforeLoadReportsTheFailure() {
        configure(TestSsp("a", 0.25))
        val ad = CrackleAppOpenAd(context, "unit-AO")
        ad.setListener(listener)

        // Showing before any load must report failedToShow as the first event.
        ad.showAd(activity)
        await { events.isNotEmpty() }

        assertEquals("failedToShow", events[0])
    }
}
