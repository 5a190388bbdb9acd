/*
 * Runs the LevelPlay custom adapter classes end to end under Robolectric against a local ad
 * server, recording each host callback by name so tests can check both order and content. Each
 * test resets the core and points both SDK base URLs at the server. Teardown stops the server,
 * turns off click-on-show and clears the ad cache, so no state carries over between tests. Ad unit
 * classes are built by reflection from their names with a NetworkSettings, as the host builds
 * them. await drives the main looper until a condition holds or 15 seconds pass.
 */
package com.ironsource.adapters.custom.crackletech

import adserver.CoreRoutes
import adserver.LocalAdServer
import adserver.RtbRoutes
import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.ironsource.mediationsdk.ISBannerSize
import com.mbridge.msdk.foundation.same.net.Aa
import com.ironsource.mediationsdk.adunit.adapter.BaseBanner
import com.ironsource.mediationsdk.adunit.adapter.BaseInterstitial
import com.ironsource.mediationsdk.adunit.adapter.BaseRewardedVideo
import com.ironsource.mediationsdk.adunit.adapter.listener.BannerAdListener
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener
import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.model.NetworkSettings
import java.lang.reflect.Proxy
import java.util.Collections
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.ads.CrackleAdView
import tech.jalvalor.core_sdk.core.AdRequest
import tech.jalvalor.core_sdk.core.ErrorReporter
import tech.jalvalor.core_sdk.core.FloorPrices
import tech.jalvalor.core_sdk.core.MediationType
import tech.jalvalor.core_sdk.core.SdkConfig
import tech.jalvalor.cracklertbsdk.CrackleRtbSdk
import tech.jalvalor.s5.AdConfig

/**
 * The LevelPlay host's calls on the adapter classes, through the core, the SSPs it registers (the
 * Google Mobile Ads stand-in behind "3" and "17") and the local ad server.
 */
@RunWith(RobolectricTestRunner::class)
class CrackleTechCustomAdapterTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, so each test gets its own started server with the
     * core and RTB routes installed.
     */
    private val server = CoreRoutes().install(LocalAdServer()).also { RtbRoutes.install(it) }.start()
    /**
     * The list is synchronized so callbacks recorded from any thread do not race with the test's
     * reads.
     */
    private val events: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        CrackleSdk.reset()
        // Both the core and the RTB SDK are pointed at the local server, so every request in a
        // test is answered by it.
        CrackleSdk.baseUrl = server.baseUrl()
        CrackleRtbSdk.baseUrl = server.baseUrl()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        server.stop()
        // Click-on-show is switched off again so a later test's show does not report a click of
        // its own.
        MobileAds.setClickOnShowForTesting(false)
        AdRequest.adCache.clear()
    }

    private fun await(done: () -> Boolean) {
        // await gives up after 15 s without failing, leaving the assertions that follow to show
        // what went missing.
        val end = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < end) {
            // Idling runs callbacks posted to the main looper, and the short sleep gives
            // background work time to run between passes.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // This final idle delivers callbacks posted just as the condition turned true.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A host listener that records the name (and error code) of each callback it gets. */
    private inline fun <reified T> hostListener(): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
            events.add(if (method.name == "onAdLoadFailed") "onAdLoadFailed:${args[0]}:${args[1]}" else method.name)
            // Every recorded host method returns void, so the proxy can return null.
            null
        } as T

    private fun <T> adUnit(className: String): T {
        // The class is found by name under the custom adapter package; a wrong name fails with
        // ClassNotFoundException.
        @Suppress("UNCHECKED_CAST")
        return Class.forName("com.ironsource.adapters.custom.crackletech.$className")
            .getConstructor(NetworkSettings::class.java).newInstance(NetworkSettings("crackletech")) as T
    }

    /** The host's init, which starts the core and its SSPs. */
    private fun init() {
        var started = false
        // The completion callback only sets a flag, and await then blocks until init reports
        // success.
        CrackleTechCustomAdapter().init(AdData(mapOf()), context) { started = true }
        await { started }
        // The cache is cleared after init, so the test's own load is the only thing in it.
        AdRequest.adCache.clear()
    }

    @Test
    fun initStartsTheCoreReportsSuccessToTheHostAndHandsTheMediationDataToTheCore() {
        val adapter = Class.forName("com.ironsource.adapters.custom.crackletech.CrackleTechCustomAdapter")
            .getDeclaredConstructor().newInstance() as CrackleTechCustomAdapter
        var successes = 0
        // Another test class may have started SSP "5" in this process already; start it afresh.
        AdConfig.initStarted.set(false)
        // Reflection clears the static mediationName field, so the later check only passes if this
        // test's init writes it again.
        val handed = Aa::class.java.getDeclaredField("mediationName").apply { isAccessible = true }
        handed.set(null, null)

        adapter.init(AdData(mapOf()), context) { successes++ }
        await { successes > 0 }

        assertEquals(1, successes)
        // A single config request shows that init fetched the core config exactly once.
        assertEquals(1, server.requestsContaining("/core/config").size)
        assertEquals("2", ErrorReporter.b)
        val mintegral = ErrorReporter.getMediationInfo("5")!!
        assertEquals(MediationType.IS, mintegral.type)
        assertEquals("Y+H6DFttYrPQYcIb+F2F+F5/Hv==", mintegral.mediationName)
        assertEquals("ironsource~~~8.7.0~~~4.3.59", ErrorReporter.getMediationInfo("4")!!.mediationName)
        // SSP "5" reads it back at its start and hands it to the Mintegral SDK (stand-in).
        await { handed.get(null) != null }
        assertEquals("Y+H6DFttYrPQYcIb+F2F+F5/Hv==", handed.get(null))
    }

    @Test
    fun interstitialLoadsAndShowsThroughTheCore() {
        init()
        // With click-on-show on, showing the ad also reports a click, which is why the expected
        // list includes onAdClicked.
        MobileAds.setClickOnShowForTesting(true)
        val interstitial = adUnit<BaseInterstitial<*>>("CrackleTechCustomInterstitial")
        val adData = AdData(mapOf("adUnitId" to "INT_0050_DEFAULT", "floorPrice" to "100"))
        val listener = hostListener<InterstitialAdListener>()

        interstitial.loadAd(adData, activity, listener)
        await { events.isNotEmpty() }
        assertTrue(interstitial.isAdAvailable(adData))
        // The host's floor is in hundredths: "100" is 1.0.
        assertTrue(FloorPrices.isBelowFloor("I", 0.99) && !FloorPrices.isBelowFloor("I", 1.0))
        interstitial.showAd(adData, listener)
        await { "onAdClosed" in events }

        // The order is pinned: load, then open, show success, start and visible, then the click
        // from click-on-show, then close and end.
        assertEquals(
            listOf("onAdLoadSuccess", "onAdOpened", "onAdShowSuccess", "onAdStarted", "onAdVisible", "onAdClicked", "onAdClosed", "onAdEnded"),
            events.toList()
        )
        // A shown ad is no longer available, so the same adData cannot be shown twice.
        assertFalse(interstitial.isAdAvailable(adData))
    }

    @Test
    fun rewardedVideoLoadsShowsAndReportsTheReward() {
        init()
        val rewarded = adUnit<BaseRewardedVideo<*>>("CrackleTechCustomRewardedVideo")
        val adData = AdData(mapOf("adUnitId" to "RWD_0080_DEFAULT", "floorPrice" to "100"))
        val listener = hostListener<RewardedVideoAdListener>()

        rewarded.loadAd(adData, activity, listener)
        await { events.isNotEmpty() }
        rewarded.showAd(adData, listener)
        await { "onAdClosed" in events }

        // onAdRewarded comes before onAdClosed because the reward is granted on close, before the
        // dismiss is forwarded.
        assertEquals(
            listOf("onAdLoadSuccess", "onAdOpened", "onAdShowSuccess", "onAdStarted", "onAdVisible", "onAdRewarded", "onAdClosed", "onAdEnded"),
            events.toList()
        )
    }

    @Test
    fun loadWithNoAdUnitConfiguredReportsTheFailureToTheHost() {
        init()
        // Clearing the SSPs and the config after init leaves no ad unit configured, so the load
        // cannot reach any network.
        AdRequest.sspMap.clear()
        AdRequest.updateConfig(SdkConfig())
        val rewarded = adUnit<CrackleTechCustomRewardedVideo>("CrackleTechCustomRewardedVideo")
        val adData = AdData(mapOf())

        rewarded.loadAd(adData, activity, hostListener<RewardedVideoAdListener>())
        await { events.isNotEmpty() }

        // The proxy records the failure's first two arguments, here a no-fill type and the code
        // -1.
        assertEquals(listOf("onAdLoadFailed:ADAPTER_ERROR_TYPE_NO_FILL:-1"), events.toList())
        // A failed load leaves rewardedAd null, so nothing is available.
        assertNull(rewarded.rewardedAd)
        assertFalse(rewarded.isAdAvailable(adData))
    }

    @Test
    fun rewardedShowWithNoAdReportsTheShowFailureToTheHost() {
        // There is no init here. The show failure is asserted straight after showAd without
        // awaiting, so it must reach the host synchronously.
        val rewarded = adUnit<BaseRewardedVideo<*>>("CrackleTechCustomRewardedVideo")

        rewarded.showAd(AdData(mapOf()), hostListener<RewardedVideoAdListener>())

        assertEquals(listOf("onAdShowFailed"), events.toList())
    }

    @Test
    fun bannerLoadsHandsTheHostItsViewAndItsDestroyReachesTheSspsBanner() {
        init()
        val banner = adUnit<BaseBanner<*>>("CrackleTechCustomBanner")
        var hostView: View? = null
        // Delegating to the recording proxy covers every other callback; only onAdLoadSuccess is
        // overridden, to capture the view.
        val listener = object : BannerAdListener by hostListener() {
            override fun onAdLoadSuccess(view: View, layoutParams: FrameLayout.LayoutParams) {
                hostView = view
                events.add("onAdLoadSuccess")
            }
        }

        val adData = AdData(mapOf("adUnitId" to "BAN_50_320_0010_DEFAULT", "floorPrice" to "100"))
        banner.loadAd(adData, activity, ISBannerSize.BANNER, listener)
        await { events.isNotEmpty() }

        assertEquals(listOf("onAdLoadSuccess"), events.toList())
        // The host gets a CrackleAdView whose first child is the network's banner view.
        val view = hostView as CrackleAdView
        val gmaBanner = view.getChildAt(0) as AdManagerAdView
        // A click on the network's view must reach the host as onAdClicked.
        gmaBanner.performClick()
        await { "onAdClicked" in events }
        // Once destroyed, the network's banner no longer reports clicks.
        banner.destroyAd(adData)
        // After destroyAd the same click must add no event, and the idle flushes anything the
        // click might have posted.
        gmaBanner.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The list still holds only the load and the first click.
        assertEquals(listOf("onAdLoadSuccess", "onAdClicked"), events.toList())
    }
}
