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
class FullScreenActivityTest {
    private val events = mutableListOf<String>()
    private val listener = object : CrackleAdListener {
        override fun onAdLoaded(price: Double) {}
        override fun onAdFailedToLoad(adsError: AdsError) {}
        override fun onAdDisplayed() { events.add("displayed") }
        override fun onAdFailedToShow(adsError: AdsError) { events.add("failedToShow") }
        override fun onAdDismissed() { events.add("dismissed") }
        override fun onAdClicked() {}
    }

    @Test
    fun launcherShowsTheAdCountsDownAndClosesWithTheReward() {
        val app = Robolectric.buildActivity(Activity::class.java).setup().get()
        val adView = FrameLayout(app)
        ErrorReporter.showFullScreenAd(
            app, "a", adView, crackleAdListener = listener, refreshPosition = 2,
            crackleUserRewardListener = { events.add("reward:${it.amount}") }
        )
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(CrackleFullScreenActivity::class.java.name, intent.component?.className)

        val controller = Robolectric.buildActivity(CrackleFullScreenActivity::class.java, intent).setup()
        val screen = controller.get()
        assertTrue(adView.parent != null)
        val timer = (adView.parent as FrameLayout).getChildAt(1) as TextView
        assertEquals("2", timer.text.toString())

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals("✕", timer.text.toString())
        timer.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("displayed", "dismissed", "reward:1"), events)
        assertTrue(screen.isFinishing)
        controller.destroy()
        assertEquals(null, CrackleFullScreenActivity.crackleAdListener)
    }
}
