/*
 * Shared helpers for the RTB tests. A test starts RtbServer in setUp, loads an ad whose listener
 * is an Events, and polls Events or the hit counts with await. Full-screen screens are built from
 * the intent that screenStartedBy captures, and banners sit in a host activity from
 * bannerOnScreen.
 */
package tech.jalvalor.cracklertbsdk

import adserver.LocalAdServer
import adserver.RtbRoutes
import android.app.Activity
import android.content.Intent
import android.os.Looper
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbBannerView
import tech.jalvalor.cracklertbsdk.data.AdData
import tech.jalvalor.cracklertbsdk.data.AdDataFullScreen
import tech.jalvalor.cracklertbsdk.data.AdDataNative
import tech.jalvalor.cracklertbsdk.data.CrackleReward
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbBannerViewListener
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbInterstitialAdListener
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbNativeListener
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbRewardedAdListener

/** Local ad server with the RTB routes, the SDK pointed at it and initialized. */
class RtbServer {
    val server: LocalAdServer = LocalAdServer()
    /**
     * Declared after server, so the routes are installed on it before the init block starts it.
     */
    val routes: RtbRoutes = RtbRoutes.install(server)

    init {
        server.start()
        CrackleRtbSdk.baseUrl = server.baseUrl()
        var ready = false
        // Initialization uses the base URL set just above. The constructor blocks in await until
        // the callback runs, so every test begins with an initialized SDK.
        CrackleRtbSdk.init(RuntimeEnvironment.getApplication()) { ready = true }
        await("init") { ready }
    }

    /**
     * Counts requests whose text contains part, so a path still matches with a query after it.
     */
    fun hits(part: String) = server.requestsContaining(part).size

    fun stop() = server.stop()
}

/** Runs main-looper work until [done] holds (10 s at most). */
fun await(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        // The condition is checked first, so a condition already true returns at once. A timeout
        // fails the test, naming what was awaited.
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        // Lets the fake clock move a frame, so layout, drawing and short delays run
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        // A real sleep between rounds lets network threads make progress.
        Thread.sleep(10)
    }
}

/** Shows an ad from a new activity and gives the intent of the screen that it starts. */
fun screenStartedBy(show: (Activity) -> Unit): Intent {
    val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    show(host)
    // Peeking leaves the intent queued. nextStartedActivity then removes it, so another call needs
    // another start.
    await("full-screen start") { shadowOf(host).peekNextStartedActivity() != null }
    return shadowOf(host).nextStartedActivity
}

/** A banner view of [adUnit] in [size], shown as a new activity's content. */
fun bannerOnScreen(adUnit: String, size: AdSize, events: Events): CrackleRtbBannerView {
    val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    return CrackleRtbBannerView(host).apply {
        setAdUnit(adUnit)
        setAdSizes(listOf(size))
        setListener(events)
        // Setting the banner as content puts it in the host activity's view hierarchy.
        host.setContentView(this)
    }
}

/** Records every callback of every RTB listener as text. */
class Events : CrackleRtbInterstitialAdListener, CrackleRtbRewardedAdListener, CrackleRtbBannerViewListener, CrackleRtbNativeListener {
    /**
     * CopyOnWriteArrayList lets callbacks on any thread append while has() or a test iterates,
     * without a ConcurrentModificationException.
     */
    val list = CopyOnWriteArrayList<String>()
    /**
     * The three load overloads write the same text, so one expected list fits full-screen, banner
     * and native ads.
     */
    override fun onAdLoadSucceeded(adData: AdDataFullScreen) { list += "loaded ${adData.cpm}" }
    override fun onAdLoadSucceeded(adData: AdData) { list += "loaded ${adData.cpm}" }
    override fun onAdLoadSucceeded(adData: AdDataNative) { list += "loaded ${adData.cpm}" }
    override fun onAdLoadFailed(error: AdError) { list += "failed ${error.code}" }
    override fun onAdDisplayed() { list += "displayed" }
    override fun onAdImpression() { list += "impression" }
    override fun onAdClicked() { list += "clicked" }
    override fun onAdDismissed() { list += "dismissed" }
    override fun onAdFailedToDisplay(message: String) { list += "failedToDisplay $message" }
    override fun onAdFailedToDisplay() { list += "failedToDisplay" }
    override fun onUserRewarded(reward: CrackleReward) { list += "rewarded ${reward.amount} ${reward.label}" }
    fun has(prefix: String) = list.any { it.startsWith(prefix) }
}
