/*
 * Drives ZZS3.instance's load and show calls under Robolectric and checks what reaches the core's
 * shared state. One listener records every callback as a string in events, the impression and
 * revenue lambdas add to the same list, and assertions compare its exact order. Loads leave their
 * ads in AdRequest.adCache, where tests pick them up to show or attach, and banner impressions are
 * kept in AdRequest.impressions. reset runs both before and after each test, so no-fill mode and
 * those static collections start and end every test empty.
 */
package tech.jalvalor.ads

import android.app.Activity
import android.os.Bundle
import android.os.Looper.getMainLooper
import android.view.ViewGroup
import android.widget.RatingBar
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.nativead.NativeAd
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
import tech.jalvalor.core_sdk.R
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdRequest
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

@RunWith(RobolectricTestRunner::class)
class ZZS3Test {
    private val context = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<String>()
    /**
     * Implements both listener interfaces so one object serves the full-screen and the banner
     * loads; failures carry the error code, as in "failed 3".
     */
    private val listener = object : CrackleAdListener, CrackleAdViewAdListener {
        override fun onAdLoaded(price: Double) { events += "loaded $price" }
        override fun onAdFailedToLoad(adsError: AdsError) { events += "failed ${adsError.code}" }
        override fun onAdDisplayed() { events += "displayed" }
        override fun onAdFailedToShow(adsError: AdsError) { events += "failed to show" }
        override fun onAdDismissed() { events += "dismissed" }
        override fun onAdClicked() { events += "clicked" }
    }

    @Before
    @After
    fun reset() {
        MobileAds.setNoFillForTesting(false)
        AdRequest.adCache.clear()
        AdRequest.impressions.clear()
    }

    /** Runs main-looper work until [done], while the adapter's background tasks post to it. */
    private fun idleUntil(done: () -> Boolean) {
        // Polls up to 200 times with a 10 ms sleep between rounds and returns as soon as done
        // holds; if it never does, it returns anyway and the next assertion fails.
        repeat(200) {
            shadowOf(getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
    }

    @Test
    fun interstitialLoadsAndShowsWithThePriceSent() {
        ZZS3.instance.loadInterstitialAd(
            context, "gma-interstitial", listener, { events += "load impression" }, { events += "revenue $it" },
            1.234, "", emptyMap(), 5000L, Bundle(), 0, "crackle-interstitial"
        )
        // One idle is taken as enough for the interstitial load; the cache must then hold exactly
        // one entry, since single() throws otherwise.
        shadowOf(getMainLooper()).idle()
        val cached = AdRequest.adCache.single()
        assertEquals(AdFormat.I, cached.adFormat)

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        ZZS3.instance.showInterstitialAd(activity, cached.ad, listener, { events += "impression" }, {}, 0)
        shadowOf(getMainLooper()).idle()

        // 1.234 goes out as "ct" 124 (cents, rounded up), which the network pays back per impression as 1.24 / 1000.
        assertEquals(listOf("loaded 1.234", "displayed", "impression", "revenue 0.00124", "dismissed"), events)
    }

    @Test
    fun bannerAnswersWithAViewWhoseImpressionReachesTheCore() {
        ZZS3.instance.loadBannerAd(
            context, "gma-banner", listOf(AdFormat.B()), listener, { events += "impression" },
            { events += "revenue $it" }, 0.5, "", emptyMap(), 5000L, Bundle(), 0, false, "crackle-banner", "req"
        )
        // The banner load answers through background work that posts to the main looper, so the
        // loop polls instead of relying on one idle.
        idleUntil { events.isNotEmpty() }
        assertEquals(listOf("loaded 0.5"), events)
        // The cached banner entry holds a list whose only element is the AdManagerAdView.
        val view = (AdRequest.adCache.single().ad as List<*>).single() as AdManagerAdView

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Attaching the view to a running activity is what yields the impression. The revenue 0.5
        // / 1000 prints as 5.0E-4 under Kotlin's Double formatting.
        activity.setContentView(view)
        shadowOf(getMainLooper()).idle()
        assertEquals(listOf("loaded 0.5", "impression", "revenue 5.0E-4"), events)
        // The recorded impression key starts with the "req" request id followed by an underscore.
        assertTrue(AdRequest.impressions.single().startsWith("req_"))
    }

    @Test
    fun noFillReachesTheFailedCallback() {
        MobileAds.setNoFillForTesting(true)
        ZZS3.instance.loadAppOpenAd(
            context, "gma-app-open", listener, {}, {}, 1.0, "", emptyMap(), 5000L, Bundle(), 0, "crackle-app-open"
        )
        shadowOf(getMainLooper()).idle()
        assertEquals(listOf("failed 3"), events)

        // A banner whose add-on map has no FSN id to load fails too.
        ZZS3.instance.loadBannerAd(
            context, "gma-banner", listOf(AdFormat.B()), listener, {}, {}, 0.5, "", mapOf(AdFormat.FSN to ""),
            5000L, Bundle(), 0, false, "crackle-banner", "req"
        )
        idleUntil { events.size == 2 }
        assertEquals(listOf("failed 3", "failed 3"), events)
    }

    @Test
    fun nativeRatingAboveFourShowsStarsInItsFrame() {
        // Overrides only the star rating, to 4.5, so showNativeAd's rating path is reached without
        // a real network load.
        val nativeAd = object : NativeAd(context, "gma-native", AdManagerAdRequest.Builder().build(), object : AdListener() {}) {
            override fun getStarRating(): Double = 4.5
        }
        val binder = CrackleNativeAdViewBinder.Builder(R.layout.native_large_layout_template)
            .setStarRatingContentViewGroupId(R.id.rating_bar_frame).build()
        val view = ZZS3.instance.showNativeAd(context, CrackleNativeAd(nativeAd, "3"), binder)
        val frame = view.findViewById<ViewGroup>(R.id.rating_bar_frame)
        // The rating bar must be the frame's first child; if it is missing or of another type, the
        // cast yields null and the assertion fails.
        assertEquals(4.5f, (frame.getChildAt(0) as? RatingBar)?.rating)
    }
}
