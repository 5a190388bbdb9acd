/*
 * Runs SSP "5" through the core's own load-and-show path. After the core starts against a
 * LocalAdServer with core routes, the test empties the SSP map and cache and registers only ZZS5.
 * It then gives the core a config with one interstitial unit that enables only "5".
 * CrackleInterstitialAd then gets the bid, loads and shows it, and the listener's events must read
 * loaded, displayed, dismissed. ZZS5 keeps interstitial state across tests, so
 * updateAdFormatCalled(AdFormat.I) is called before the load and again in tearDown.
 */
package tech.jalvalor.s5

import adserver.CoreRoutes
import adserver.LocalAdServer
import android.app.Activity
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdRequest
import tech.jalvalor.core_sdk.core.AdUnitSetting
import tech.jalvalor.core_sdk.core.InitializedSsps
import tech.jalvalor.core_sdk.core.ListHolder
import tech.jalvalor.core_sdk.core.SdkConfig
import tech.jalvalor.core_sdk.core.ServerInfo
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.core.AdConfig as UnitConfig

/** SSP "5" through the core's own interstitial: its in-app bid wins and the ad shows. */
@RunWith(RobolectricTestRunner::class)
class ZZS5CoreTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The server starts when the test object is built; tearDown stops it.
     */
    private val server = CoreRoutes().install(LocalAdServer()).start()
    private val events = CopyOnWriteArrayList<String>()

    @After
    fun tearDown() {
        ZZS5.instance.updateAdFormatCalled(AdFormat.I)
        AdRequest.adCache.clear()
        server.stop()
    }

    /**
     * Polls for up to 10 s, idling the main looper between 10 ms sleeps, and returns even if done
     * never holds; the last idle runs work posted by the final step.
     */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aBidFrom5WinsAnInterstitialThatShows() {
        // reset comes before the base URL and initialize so the start really runs again against
        // this server.
        CrackleSdk.reset()
        CrackleSdk.baseUrl = server.baseUrl()
        var started = false
        CrackleSdk.initialize(context) { started = true }
        await { started }
        // The started core's SSP map, cache and server info are replaced so ZZS5 is the only
        // source that can bid.
        AdRequest.sspMap.clear()
        AdRequest.adCache.clear()
        AdRequest.SERVER_INFO = ServerInfo()
        AdRequest.sspMap["5"] = ZZS5.instance
        // Marks "5" initialized without running its init.
        InitializedSsps.add("5")
        // Unit "unit-5-I": floor 0.5, only "5" enabled with its bid token, one load at a time and
        // no retries.
        AdRequest.updateConfig(SdkConfig(entries = ListHolder.of(listOf(UnitConfig(
            name = "I", id = "unit-5-I", floorPrice = 0.5, enabledSsps = ListHolder.of(listOf("5")),
            sspConfigs = ListHolder.of(listOf(AdUnitSetting("5", enabled = true, bidToken = "111~222"))),
            concurrency = 1, maxRetries = 0, loadTimeout = 0L, loadOptions = 55, showOptions = 5
        )))))

        val ad = CrackleInterstitialAd(context, "unit-5-I")
        ad.setListener(object : CrackleAdListener {
            override fun onAdLoaded(price: Double) { events.add("loaded") }
            override fun onAdFailedToLoad(adsError: AdsError) { events.add("failed:${adsError.message}") }
            override fun onAdDisplayed() { events.add("displayed") }
            override fun onAdFailedToShow(adsError: AdsError) { events.add("showFailed") }
            override fun onAdDismissed() { events.add("dismissed") }
            override fun onAdClicked() {}
        })
        // Other tests may have left 5's interstitial bid in flight.
        ZZS5.instance.updateAdFormatCalled(AdFormat.I)
        ad.loadAd()
        await { events.isNotEmpty() }
        // Shown only after the first event, which this test expects to be loaded.
        ad.showAd(Robolectric.buildActivity(Activity::class.java).setup().get())
        await { "dismissed" in events }

        assertEquals(listOf("loaded", "displayed", "dismissed"), events.toList())
    }
}
