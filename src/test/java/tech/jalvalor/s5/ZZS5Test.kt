/*
 * Tests ZZS5 and ZZS12 directly, without the core's unit config. Bids come from getBid, loads take
 * the bid's data as token, and shows run on a built activity. A LocalAdServer starts with each
 * test object, and setUp points the core at it. As the tests' own checks show, a shown, dismissed
 * or failed ad frees its format's slot so another bid is answered. tearDown therefore calls
 * updateAdFormatCalled for I, R and AO on both SSPs, then clears the MBridge no-fill switch and
 * the cache.
 */
package tech.jalvalor.s5

import adserver.LocalAdServer
import android.app.Activity
import android.os.Bundle
import android.os.Looper
import com.mbridge.msdk.MBridgeSDK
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
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.ads.CrackleFullScreenActivity
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdRequest
import tech.jalvalor.core_sdk.core.AdResponse
import tech.jalvalor.core_sdk.core.BidListener
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

@RunWith(RobolectricTestRunner::class)
class ZZS5Test {
    private val context = RuntimeEnvironment.getApplication()
    private val server = LocalAdServer().start()
    private val events = CopyOnWriteArrayList<String>()

    /**
     * Records load and show callbacks as text in events, which viewListener shares.
     */
    private val listener = object : CrackleAdListener {
        override fun onAdLoaded(eCPM: Double) { events.add("loaded:$eCPM") }
        override fun onAdFailedToLoad(adsError: AdsError) { events.add("failed:${adsError.message}") }
        override fun onAdDisplayed() { events.add("displayed") }
        override fun onAdFailedToShow(adsError: AdsError) { events.add("showFailed:${adsError.message}") }
        override fun onAdDismissed() { events.add("dismissed") }
        override fun onAdClicked() { events.add("clicked") }
    }

    @Before
    fun setUp() {
        CrackleSdk.baseUrl = server.baseUrl()
    }

    @After
    fun tearDown() {
        MBridgeSDK.setNoFillForTesting(false)
        listOf(AdFormat.I, AdFormat.R, AdFormat.AO).forEach {
            ZZS5.instance.updateAdFormatCalled(it)
            ZZS12.getInstance().updateAdFormatCalled(it)
        }
        AdRequest.adCache.clear()
        server.stop()
    }

    /** Runs main-looper work until [done] holds (background tasks post back to it). */
    private fun await(done: () -> Boolean) {
        // Gives up after 10 s without failing; the final idle runs work posted by the last step.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private val viewListener = object : CrackleAdViewAdListener {
        override fun onAdLoaded(eCPM: Double) { events.add("loaded:$eCPM") }
        override fun onAdFailedToLoad(adsError: AdsError) { events.add("failed:${adsError.message}") }
        override fun onAdClicked() { events.add("clicked") }
    }

    /**
     * Asks ZZS5 for a bid with no add-on units and waits for either answer; answer holds the
     * AdResponse or the AdsError, so a failure returns null and the callers' !! fails there.
     */
    private fun bid(floor: Double, format: AdFormat = AdFormat.I, unit: String = "111~222"): AdResponse? {
        var answer: Any? = null
        ZZS5.instance.getBid(context, unit, format, floor, emptyMap(), false, "t",
            object : BidListener {
                override fun onBidSuccess(bid: AdResponse) { answer = bid }
                override fun onBidFailed(adsError: AdsError) { answer = adsError }
            })
        await { answer != null }
        return answer as? AdResponse
    }

    /**
     * Loads an interstitial at floor 2.5 with the given token; the revenue lambda appends to paid.
     */
    private fun load(token: Any, paid: MutableList<Double>, unit: String = "111~222") = ZZS5.instance.loadInterstitialAd(
        context, unit, listener, {}, { paid.add(it) }, 2.5, token, emptyMap(), 0L, Bundle(), 0, "t"
    )

    @Test
    fun bidAnswersWithThePriceForTheFloor() {
        // The price answered equals the floor asked for, 2.5.
        val bid = bid(2.5)!!
        assertEquals(2.5, bid.price, 0.0)
        assertEquals("5", bid.sspName)
        assertEquals("111~222", bid.adUnitId)
    }

    @Test
    fun interstitialLoadedWithTheBidTokenShows() {
        // data carries the bid's token into the load.
        val token = bid(2.5)!!.data
        val paid = mutableListOf<Double>()
        load(token, paid)
        await { events.isNotEmpty() }
        assertEquals(listOf("loaded:2.5"), events)
        // Revenue is the price over 1000: 2.5 / 1000 = 0.0025.
        assertEquals(listOf(0.0025), paid)
        val ad = AdRequest.adCache.single { it.sspName == "5" }.ad

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val shown = mutableListOf<String>()
        // The impression comes through the lambda, not the listener, so it is kept in its own
        // list.
        ZZS5.instance.showInterstitialAd(activity, ad, listener, { shown.add("impression") }, {}, 0)
        await { "dismissed" in events }
        assertEquals(listOf("loaded:2.5", "displayed", "dismissed"), events)
        assertEquals(listOf("impression"), shown)
        // The closed ad frees the interstitial slot, so the next bid is answered.
        assertEquals(2.5, bid(2.5)!!.price, 0.0)
    }

    @Test
    fun noFillReachesTheFailedCallbackAndFreesTheSlot() {
        val token = bid(2.5)!!.data
        // No fill is switched on only after the bid, so the bid succeeds and only the load fails.
        MBridgeSDK.setNoFillForTesting(true)
        load(token, mutableListOf())
        await { events.isNotEmpty() }
        assertEquals(listOf("failed:no fill"), events)
        // Switched off before the next bid, which succeeds only if the failed load freed the
        // interstitial slot.
        MBridgeSDK.setNoFillForTesting(false)
        assertEquals(2.5, bid(2.5)!!.price, 0.0)
    }

    @Test
    fun zzs12RewardedLoadsAndGrantsTheReward() {
        val zzs12 = ZZS12.getInstance()
        // ZZS12 loads rewarded with an empty token; the price reported is the floor, 1.5.
        zzs12.loadRewardedAd(context, "111~333", listener, {}, {}, 1.5, "", emptyMap(), 0L, Bundle(), 0, "t")
        await { events.isNotEmpty() }
        assertEquals(listOf("loaded:1.5"), events)
        val ad = AdRequest.adCache.single { it.sspName == "12" && it.adFormat == AdFormat.R }.ad

        val rewards = mutableListOf<CrackleReward>()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        zzs12.showRewardedAd(activity, ad, listener, { rewards.add(it) }, {}, {}, 0)
        await { "dismissed" in events }
        assertEquals(listOf("loaded:1.5", "displayed", "dismissed"), events)
        // One show grants exactly one reward.
        assertEquals(1, rewards.size)
    }

    @Test
    fun bannerAndNativeLoadWithTheirBids() {
        // Banner and native each take their own bid and unit; both loads run at once, and
        // events.size == 2 waits for both.
        val bannerToken = bid(1.0, AdFormat.B(), "111~444")!!.data
        ZZS5.instance.loadBannerAd(context, "111~444", listOf(AdFormat.B()), viewListener, {}, {}, 1.0, bannerToken,
            emptyMap(), 0L, Bundle(), 0, false, "t", "req")
        val nativeToken = bid(2.0, AdFormat.N, "111~555")!!.data
        ZZS5.instance.loadNativeAd(context, "111~555", viewListener, {}, {}, 2.0, nativeToken, 0L, Bundle(), 0, "t", "req2")
        await { events.size == 2 }
        assertEquals(listOf("loaded:1.0", "loaded:2.0"), events)
        // The cached banner is a list holding one FrameLayout, and the cached native is a
        // CrackleNativeAd.
        assertTrue((AdRequest.adCache.single { it.adFormat == AdFormat.B() }.ad as List<*>).single() is android.widget.FrameLayout)
        assertTrue(AdRequest.adCache.single { it.adFormat == AdFormat.N }.ad is CrackleNativeAd)
    }

    @Test
    fun zzs12AppOpenShowsOverTheActivity() {
        val zzs12 = ZZS12.getInstance()
        zzs12.loadAppOpenAd(context, "111~666", listener, {}, {}, 3.0, "", emptyMap(), 0L, Bundle(), 0, "t")
        await { events.isNotEmpty() }
        assertEquals(listOf("loaded:3.0"), events)
        val ad = AdRequest.adCache.single { it.adFormat == AdFormat.AO }.ad

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        zzs12.showAppOpenAd(activity, ad, listener, {}, {}, 0)
        await { "dismissed" in events }
        assertEquals(listOf("loaded:3.0", "displayed", "dismissed"), events)
        // Dismissed: the app-open slot is free for the next load.
        assertTrue(zzs12.isAppOpenSupported)
    }

    @Test
    fun zzs12InitStartsTheSdkThroughZzs5() {
        var initialized = false
        // Start from an SDK not yet started in this process (an earlier test may have started it).
        AdConfig.initStarted.set(false)
        AdConfig.initCallbacks.clear()
        // The path argument ends in "$$$250", and the number after it becomes AdConfig.delay, 250.
        ZZS12.getInstance().init(context, "app-key", "path\$\$\$250", 0, "id") { initialized = true }
        await { initialized }
        assertTrue(initialized)
        assertEquals(250L, AdConfig.delay)
    }

    @Test
    fun appOpenAddOnOfAnInterstitialShowsInTheFullScreenActivity() {
        val bids = CopyOnWriteArrayList<AdResponse>()
        // One request with an AO add-on unit answers twice: once for "111~222" and once for
        // "111~777".
        ZZS5.instance.getBid(context, "111~222", AdFormat.I, 1.0, mapOf(AdFormat.AO to "111~777"), false, "t",
            object : BidListener {
                override fun onBidSuccess(bid: AdResponse) { bids.add(bid) }
                override fun onBidFailed(adsError: AdsError) {}
            })
        await { bids.size == 2 }
        // The add-on's bid is picked by unit id and loaded as an interstitial under that unit.
        val addOn = bids.single { it.adUnitId == "111~777" }
        load(addOn.data, mutableListOf(), addOn.adUnitId)
        await { events.isNotEmpty() }
        // The price is the 2.5 floor that load() passes, not the 1.0 floor of the bid.
        assertEquals(listOf("loaded:2.5"), events)
        val ad = AdRequest.adCache.single { it.adFormat == AdFormat.I }.ad

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        ZZS5.instance.showInterstitialAd(activity, ad, listener, {}, {}, 0)
        // One idle lets the show start its activity before the intent is read.
        shadowOf(Looper.getMainLooper()).idle()
        // Robolectric does not launch started activities, so CrackleFullScreenActivity is built
        // from the recorded intent.
        val fullScreen = Robolectric.buildActivity(CrackleFullScreenActivity::class.java,
            shadowOf(activity).nextStartedActivity).setup().get()
        await { "dismissed" in events }
        assertEquals(listOf("loaded:2.5", "displayed", "dismissed"), events)
        // isFinishing shows the full-screen activity closed itself on dismiss.
        assertTrue(fullScreen.isFinishing)
    }
}
