/*
 * Covers banner, native and mediation-view loading through CrackleAdLoader and
 * CrackleMediationAdView, with BannerNativeTestSsp instances standing in for ad networks. setUp
 * initializes the SDK against a LocalAdServer, then empties the SSP map, ad cache and server info
 * so only what configure sets up takes part. The events list is synchronized since callbacks may
 * arrive off the test thread. Each test loads, waits through await, which idles the main looper
 * while polling, and then checks the event order, the format lists each SSP received and what the
 * returned views contain.
 */
package tech.jalvalor.core_sdk.ads

import adserver.CoreRoutes
import adserver.LocalAdServer
import android.os.Looper
import android.widget.TextView
import java.util.Collections
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tech.jalvalor.core_sdk.AdSize
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.R
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.core.AdConfig
import tech.jalvalor.core_sdk.core.InHouseAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdRequest
import tech.jalvalor.core_sdk.core.AdUnitSetting
import tech.jalvalor.core_sdk.core.ListHolder
import tech.jalvalor.core_sdk.core.SdkConfig
import tech.jalvalor.core_sdk.core.ServerInfo
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

@RunWith(RobolectricTestRunner::class)
class BannerNativeAdsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = CoreRoutes().install(LocalAdServer()).start()
    private val events: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val listener = object : CrackleAdViewAdListener {
        override fun onAdLoaded(price: Double) { events.add("loaded:$price") }
        override fun onAdFailedToLoad(adsError: AdsError) { events.add("failedToLoad") }
        override fun onAdClicked() { events.add("clicked") }
    }
    /**
     * The default SSP "a" adds 0.25 to the price it is sent, so a 0.5 floor loads at 0.75.
     */
    private val ssp = BannerNativeTestSsp("a", 0.25)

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
        configure(ssp)
    }

    /** One unit per format, floor 0.5, served by [ssps] in that order, sequential by default. */
    private fun configure(vararg ssps: BannerNativeTestSsp, concurrency: Int = 1, loadTimeout: Long = 0L) {
        // Clearing first makes a second configure call in a test replace setUp's SSP rather than
        // add to it.
        AdRequest.sspMap.clear()
        ssps.forEach { it.register() }
        val names = ssps.map { it.name }
        val units = listOf(AdFormat.N, AdFormat.U(), AdFormat.RU, AdFormat.B(), AdFormat.RB, AdFormat.AU(0, "")).map {
            // Each SSP's bid token is its name plus the format key, e.g. "a-RU". That token is
            // what reaches the SSP as its ad unit id, as the banner text "a banner a-RU" shows.
            AdConfig(
                name = it.key, id = "unit-${it.key}", floorPrice = 0.5, enabledSsps = ListHolder.of(names),
                sspConfigs = ListHolder.of(names.map { n -> AdUnitSetting(n, enabled = true, bidToken = "$n-${it.key}") }),
                concurrency = concurrency, maxRetries = 0, loadTimeout = loadTimeout, loadOptions = 55
            )
        }
        AdRequest.updateConfig(SdkConfig(entries = ListHolder.of(units), prefetch = true))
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
        // The final idle runs work posted just before the condition turned true.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun bannerThroughForCrackleAdViewGivesAViewWithTheSspsBanner() {
        var adView: CrackleAdView? = null
        // forNativeAd is set even though a banner is wanted, because build rejects a builder
        // without a native callback.
        CrackleAdLoader.Builder(context)
            .forNativeAd { }
            .forCrackleAdView(
                { adView = it },
                AdSize.AnchoredAdaptive.CollapsibleAdaptive(360, "bottom"), AdSize.CUSTOM(300, 250),
                AdSize.BANNER.CollapsibleBanner("top")
            )
            .withCrackleListener(listener)
            .build()
            .loadAd()
        await { adView != null }

        // Sizes map to the unified formats; the standard ones come first, and the first (RU)
        // picks the unit.
        assertEquals(listOf(AdFormat.RU, AdFormat.U("top"), AdFormat.AU(360, "anchored", "bottom")), ssp.formats[0])
        assertEquals("a banner a-RU", (adView!!.getChildAt(0) as TextView).text.toString())
        // The 0.5 floor plus the 0.25 margin.
        assertEquals(listOf("loaded:0.75"), events)
    }

    @Test
    fun aCachedAdaptiveBannerOfAnotherWidthIsNotHandedOut() {
        // Each call builds a fresh loader and waits until it hands out a view.
        fun load(size: AdSize) {
            var adView: CrackleAdView? = null
            CrackleAdLoader.Builder(context).forNativeAd { }.forCrackleAdView({ adView = it }, size).build().loadAd()
            await { adView != null }
        }
        val inline360 = AdFormat.AU(360, "inline")
        load(AdSize.InlineAdaptive(360))
        // The loader refills the cache with another banner of the same request.
        await { AdRequest.adCache.any { it.adFormat == inline360 } }

        // A 400-wide anchored request must leave the 360-wide inline entry in the cache rather
        // than take it.
        load(AdSize.AnchoredAdaptive(400))
        assertTrue(AdRequest.adCache.any { it.adFormat == inline360 })
    }

    @Test
    fun nativeAdRendersIntoTheTemplate() {
        var nativeAd: CrackleNativeAd? = null
        CrackleAdLoader.Builder(context).forNativeAd { nativeAd = it }.withCrackleListener(listener).build().loadAd()
        await { nativeAd != null }

        val binder = CrackleNativeAdViewBinder.Builder(R.layout.native_banner_layout_template)
            .setHeadlineTextViewId(R.id.headline_txt)
            .setCallToActionButtonId(R.id.cta)
            .build()
        val view = nativeAd!!.render(context, binder)
        assertNotNull(view)
        // The SSP built the native ad with headline "Headline of a-N", a-N being its bid token;
        // showNativeAd fills the binder's headline and call-to-action views.
        assertEquals("Headline of a-N", view!!.findViewById<TextView>(R.id.headline_txt).text.toString())
        assertEquals("Install", view.findViewById<TextView>(R.id.cta).text.toString())
        assertEquals(listOf("loaded:0.75"), events)
    }

    @Test
    fun nativeNoFillReachesTheListenerOnce() {
        configure(BannerNativeTestSsp("a", 0.25, noFill = true))
        var nativeAd: CrackleNativeAd? = null
        CrackleAdLoader.Builder(context).forNativeAd { nativeAd = it }.withCrackleListener(listener).build().loadAd()
        await { events.isNotEmpty() }
        // The extra 300 ms and idle give a duplicate failure time to arrive, so the single-element
        // check can catch it.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("failedToLoad"), events)
        assertEquals(null, nativeAd)
    }

    @Test
    fun builderWithoutNativeCallbackOrSizesFailsWithItsString() {
        // A missing native callback fails at build(), while forCrackleAdView with no sizes fails
        // at that call. Both messages are the SDK's own string resources.
        val noNative = assertThrows(IllegalArgumentException::class.java) { CrackleAdLoader.Builder(context).build() }
        assertEquals(context.getString(R.string.native_ad_error_txt), noNative.message)
        val noSize = assertThrows(IllegalArgumentException::class.java) {
            CrackleAdLoader.Builder(context).forCrackleAdView({ })
        }
        assertEquals(context.getString(R.string.banner_ad_size_txt), noSize.message)
    }

    @Test
    fun mediationAdViewLoadReachesItsListenerWithThePrice() {
        val adView = CrackleMediationAdView(context)
        // RECTANGLE reaches the SSP as the single format RB, and the view ends up with the one
        // banner as its only child.
        adView.setAdSizes(AdSize.RECTANGLE)
        adView.setListener(listener)
        adView.loadAd()
        await { events.isNotEmpty() }

        assertEquals(listOf("loaded:0.75"), events)
        assertEquals(listOf(AdFormat.RB), ssp.formats[0])
        assertEquals(1, (adView.getView() as CrackleAdView).childCount)
    }

    @Test
    fun mediationAdViewFallsThroughAFailingSspToTheNext() {
        val next = BannerNativeTestSsp("b", 0.5)
        // "a" has no fill, so "b" loads at 0.5 + 0.5 = 1.0; with no sizes set, "b" receives
        // [AdFormat.B()].
        configure(BannerNativeTestSsp("a", 0.25, noFill = true), next)
        val adView = CrackleMediationAdView(context)
        adView.setListener(listener)
        adView.loadAd()
        await { events.isNotEmpty() }

        assertEquals(listOf("loaded:1.0"), events)
        assertEquals(listOf(AdFormat.B()), next.formats[0])
    }

    @Test
    fun aMediationAdViewsTimeoutOfTheLastSspEndsTheWaterfall() {
        // "a" never answers, so only the 100 ms load timeout can end the load, and it must end in
        // failedToLoad.
        configure(BannerNativeTestSsp("a", 0.25, silent = true), loadTimeout = 100L)
        CrackleMediationAdView(context).apply { setListener(listener) }.loadAd()
        await { events.isNotEmpty() }

        assertEquals(listOf("failedToLoad"), events)
    }

    @Test
    fun aMediationAdViewsParallelBiddersTimeoutEndsTheRoundOnce() {
        val ssp13 = BannerNativeTestSsp("13", 0.0, noFill = true)
        // "a" bids 2.0 but never answers and "13" has no fill. Both run at once with a 100 ms
        // timeout, and an in-house ad with format key "B" is served. "13" must be called once, and
        // the extra 100 ms sleep gives a repeated round time to show up.
        configure(BannerNativeTestSsp("a", 0.1, bid = 2.0, silent = true), ssp13, concurrency = 2, loadTimeout = 100L)
        AdRequest.SERVER_INFO = ServerInfo(
            0L, ListHolder.of(listOf(InHouseAd("<html/>", "bid-1", "imp-1", "", "cr-1", "seat", price = 1.0, adUnitId = "ih-unit", formatKey = "B"))), 0L
        )
        CrackleMediationAdView(context).apply { setListener(listener) }.loadAd()
        await { events.isNotEmpty() }
        Thread.sleep(100)

        assertEquals(1, ssp13.formats.size)
    }
}
