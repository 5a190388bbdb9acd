/*
 * Tests full-screen display under Robolectric by checking what a started activity shows and which
 * listener callbacks arrive, in what order. The first test passes a ready view straight to
 * ErrorReporter.showFullScreenAd. The second test goes through a local ad server, SDK start-up and
 * two interstitial loads, so that a cached native ad is what the second show puts on screen. Both
 * tests advance only when the main looper is run by hand.
 */
package tech.jalvalor.core_sdk.ads

import adserver.CoreRoutes
import adserver.LocalAdServer
import android.app.Activity
import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdRequest
import tech.jalvalor.core_sdk.core.ErrorReporter
import tech.jalvalor.core_sdk.listener.CrackleAdListener

@RunWith(RobolectricTestRunner::class)
class FullScreenShowTest {
    @Test
    fun aNativeAdViewIsShownWithACountdownAndClosingTwiceDismissesAndRewardsOnce() {
        // Callbacks append to one list in arrival order, so the assertions check order as well as
        // count.
        val events = mutableListOf<String>()
        val listener = object : CrackleAdListener {
            override fun onAdLoaded(price: Double) {}
            override fun onAdFailedToLoad(adsError: AdsError) {}
            override fun onAdDisplayed() { events.add("displayed") }
            override fun onAdFailedToShow(adsError: AdsError) { events.add("failed") }
            override fun onAdDismissed() { events.add("dismissed") }
            override fun onAdClicked() {}
        }
        val app = Robolectric.buildActivity(Activity::class.java).setup().get()
        val adView = FrameLayout(app)

        // This call only records an intent on the host's shadow; the next lines take that intent
        // and build the screen from it.
        ErrorReporter.showFullScreenAd(app, "3", adView, crackleAdListener = listener, refreshPosition = 3,
            crackleUserRewardListener = { events.add("rewarded ${it.amount}") })

        val intent = shadowOf(app).nextStartedActivity
        val screen = Robolectric.buildActivity(CrackleFullScreenActivity::class.java, intent).setup().get()
        val root = screen.findViewById<FrameLayout>(android.R.id.content).getChildAt(0) as FrameLayout
        val timer = root.getChildAt(1) as TextView
        // This checks identity, not equality: the very view passed in must be the first child of
        // the screen's root, with the timer text beside it.
        assertTrue(root.getChildAt(0) === adView)
        assertEquals(listOf("displayed"), events)

        // Four seconds of looper time pass before any click, so the countdown runs first. The
        // second click checks that closing again adds no second dismissed or reward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        timer.performClick()
        timer.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("displayed", "dismissed", "rewarded 1"), events)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun theConfigsFullScreenNativeLoadsBesideAnInterstitialAndTheNextOneShowsItInTheFullScreenActivity() {
        val server = CoreRoutes().install(LocalAdServer()).start()
        // Reset comes first, and the base URL is set before initialize, so this test's SDK state
        // starts over and its requests reach the local server.
        CrackleSdk.reset()
        CrackleSdk.baseUrl = server.baseUrl()
        var started = false
        CrackleSdk.initialize(RuntimeEnvironment.getApplication()) { started = true }
        await { started }
        // Clearing after start-up means that only entries added by this test's loads can satisfy
        // the cache await below.
        AdRequest.adCache.clear()
        val app = Robolectric.buildActivity(Activity::class.java).setup().get()
        fun loadedInterstitial(): CrackleInterstitialAd {
            var loaded = false
            return CrackleInterstitialAd(app).apply {
                setListener(object : CrackleAdListener {
                    override fun onAdLoaded(price: Double) { loaded = true }
                    override fun onAdFailedToLoad(adsError: AdsError) {}
                    override fun onAdDisplayed() {}
                    override fun onAdFailedToShow(adsError: AdsError) {}
                    override fun onAdDismissed() {}
                    override fun onAdClicked() {}
                })
                loadAd()
                await { loaded }
            }
        }

        // The Google SSPs load the FSN unit beside the interstitial, into the interstitial's place.
        loadedInterstitial()
        // The second interstitial is loaded only once a native ad sits in the cache under format
        // I, and its show must start the full-screen activity.
        await { AdRequest.adCache.any { it.ad is CrackleNativeAd && it.adFormat == AdFormat.I } }
        loadedInterstitial().showAd(app)
        server.stop()

        assertEquals(CrackleFullScreenActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    /**
     * Each round runs the looper tasks that are due, then sleeps 10 ms so network threads can
     * progress, for at most 10 s. On timeout it returns quietly, and the caller's next assertion
     * fails instead.
     */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
