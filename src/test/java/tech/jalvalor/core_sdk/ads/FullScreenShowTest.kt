package tech.jalvalor.core_sdk.ads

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
import org.robolectric.Shadows.shadowOf
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.ErrorReporter
import tech.jalvalor.core_sdk.listener.CrackleAdListener

@RunWith(RobolectricTestRunner::class)
class FullScreenShowTest {
    @Test
    fun aNativeAdViewIsShownWithACountdownAndClosingDismissesAndRewards() {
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

        ErrorReporter.showFullScreenAd(app, "3", adView, crackleAdListener = listener, refreshPosition = 3,
            crackleUserRewardListener = { events.add("rewarded ${it.amount}") })

        val intent = shadowOf(app).nextStartedActivity
        val screen = Robolectric.buildActivity(CrackleFullScreenActivity::class.java, intent).setup().get()
        val root = screen.findViewById<FrameLayout>(android.R.id.content).getChildAt(0) as FrameLayout
        val timer = root.getChildAt(1) as TextView
        assertTrue(root.getChildAt(0) === adView)
        assertEquals(listOf("displayed"), events)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        timer.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("displayed", "dismissed", "rewarded 1"), events)
        assertTrue(screen.isFinishing)
    }
}
