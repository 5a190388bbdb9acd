/*
 * Runs the custom mediation adapter the way the ironSource mediation host would, inside one
 * Robolectric test. Each listener the host hands over is a dynamic proxy that prints every call
 * and appends it to one shared list, and `waitFor` polls that list, pumping the main looper, to
 * decide when a step is over. Both SDKs' base URLs are set before the network's `init`. The ad
 * units then run strictly one after another, and the banner is destroyed before the server stops.
 */
package com.ironsource.example

import adserver.CoreRoutes
import adserver.LocalAdServer
import adserver.RtbRoutes
import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.adunit.adapter.BaseAdapter
import com.ironsource.mediationsdk.adunit.adapter.BaseBanner
import com.ironsource.mediationsdk.adunit.adapter.BaseInterstitial
import com.ironsource.mediationsdk.adunit.adapter.BaseRewardedVideo
import com.ironsource.mediationsdk.adunit.adapter.listener.BannerAdListener
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener
import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.model.NetworkSettings
import java.lang.reflect.Proxy
import java.util.Collections
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.cracklertbsdk.CrackleRtbSdk

/**
 * The LevelPlay host's part: it finds the custom adapter's four classes by name, starts the
 * network, then loads and shows a banner, an interstitial and a rewarded video, printing every
 * callback it gets. The core and the RTB SDK are pointed at the local ad server first.
 */
@RunWith(RobolectricTestRunner::class)
class LevelPlayExample {
    /**
     * Both route sets go onto one server before it starts, so the core and the RTB SDK can share a
     * single base URL.
     */
    private val server = CoreRoutes().install(LocalAdServer()).also { RtbRoutes.install(it) }.start()
    /**
     * Each entry reads "<adUnit>: <method>(args)". The waits and `ended` match entries by that
     * prefix. The list is synchronized because listener calls may arrive off the test thread.
     */
    private val callbacks: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /**
     * Ends with a dot so that a simple class name can be appended directly.
     */
    private val adapterPackage = "com.ironsource.adapters.custom.crackletech."

    /** Runs posted main-thread work until [done] or 15 s have passed. */
    private fun waitFor(done: () -> Boolean) {
        // A timeout is not an error: the method just returns, and the caller goes on with whatever
        // state it has.
        val end = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < end) {
            // Idling runs callbacks posted to the main thread, and the sleep gives background
            // network work time to finish.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // One last idle runs work posted during the final check, such as a show that followed the
        // awaited callback.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A host listener that prints (and records) each callback it gets. */
    private inline fun <reified T> hostListener(adUnit: String): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
            val line = "$adUnit: ${method.name}" + (args?.joinToString(", ", "(", ")") { if (it is View) it.javaClass.simpleName else "$it" } ?: "")
            // Views print as their simple class name. A call with no arguments gets no
            // parentheses, so `onAdClosed` is logged as "banner: onAdClosed".
            println(line)
            callbacks.add(line)
            // Every method answers null, which is enough for the listener interfaces' Unit
            // methods.
            null
        } as T

    /** The host creates an ad-unit object per instance, by class name. */
    private fun <T> adUnit(name: String): T {
        // The cast is unchecked, so a class of the wrong kind only fails where the result is first
        // used as `T`.
        @Suppress("UNCHECKED_CAST")
        return Class.forName(adapterPackage + name).getConstructor(NetworkSettings::class.java)
            .newInstance(NetworkSettings("crackletech")) as T
    }

    /**
     * True once the unit has logged any terminal event: closed, show failed or load failed.
     */
    private fun ended(adUnit: String) = callbacks.any {
        it.startsWith("$adUnit: onAdClosed") || it.startsWith("$adUnit: onAdShowFailed") || it.startsWith("$adUnit: onAdLoadFailed")
    }

    @Test
    fun run() {
        // The base URLs are set before the adapter starts, so every request goes to the local
        // server.
        CrackleSdk.baseUrl = server.baseUrl()
        CrackleRtbSdk.baseUrl = server.baseUrl()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        // The network adapter is built through its no-argument constructor, not with
        // `NetworkSettings` like the ad units.
        val network = Class.forName(adapterPackage + "CrackleTechCustomAdapter").getDeclaredConstructor().newInstance() as BaseAdapter
        println("network: SDK ${network.networkSDKVersion}, adapter ${network.adapterVersion}")
        network.setConsent(true)
        network.init(AdData(mapOf()), activity.applicationContext, hostListener<NetworkInitializationListener>("network"))
        // Only the init listener exists at this point, so the first entry is its success or
        // failure.
        waitFor { callbacks.isNotEmpty() }

        val banner = adUnit<BaseBanner<*>>("CrackleTechCustomBanner")
        // The unit id and the floor price travel as strings inside the `AdData` map.
        val bannerData = AdData(mapOf("adUnitId" to "BAN_50_320_0010_DEFAULT", "floorPrice" to "100"))
        var bannerView: View? = null
        // Delegation sends every other banner callback to the recording proxy. `onAdLoadSuccess`
        // is overridden, so it is printed but never added to `callbacks`, and the wait below
        // relies on `bannerView` instead.
        banner.loadAd(bannerData, activity, ISBannerSize.BANNER, object : BannerAdListener by hostListener("banner") {
            override fun onAdLoadSuccess(view: View, layoutParams: FrameLayout.LayoutParams) {
                println("banner: onAdLoadSuccess(${view.javaClass.simpleName})")
                bannerView = view
                // Wrapping the view in a new `FrameLayout` set as content attaches it to the
                // window, and the check after the wait reports exactly that.
                activity.setContentView(FrameLayout(activity).apply { addView(view, layoutParams) })
            }
        })
        waitFor { bannerView != null || ended("banner") }
        println("banner: shown in the host's layout = ${bannerView?.isAttachedToWindow == true}")

        val interstitial = adUnit<BaseInterstitial<*>>("CrackleTechCustomInterstitial")
        val interstitialData = AdData(mapOf("adUnitId" to "INT_0050_DEFAULT", "floorPrice" to "100"))
        val interstitialListener = hostListener<InterstitialAdListener>("interstitial")
        interstitial.loadAd(interstitialData, activity, interstitialListener)
        // This ends on the first interstitial callback, whether the load succeeded or failed.
        waitFor { callbacks.any { it.startsWith("interstitial:") } }
        // The host shows only an instance that says it has an ad.
        if (interstitial.isAdAvailable(interstitialData)) {
            // The same proxy listener receives the show events, so `ended` sees `onAdClosed` or
            // `onAdShowFailed`.
            interstitial.showAd(interstitialData, interstitialListener)
            waitFor { ended("interstitial") }
        }

        val rewarded = adUnit<BaseRewardedVideo<*>>("CrackleTechCustomRewardedVideo")
        val rewardedData = AdData(mapOf("adUnitId" to "RWD_0080_DEFAULT", "floorPrice" to "100"))
        val rewardedListener = hostListener<RewardedVideoAdListener>("rewarded")
        rewarded.loadAd(rewardedData, activity, rewardedListener)
        waitFor { callbacks.any { it.startsWith("rewarded:") } }
        // The host shows only an instance that says it has an ad.
        if (rewarded.isAdAvailable(rewardedData)) {
            rewarded.showAd(rewardedData, rewardedListener)
            waitFor { ended("rewarded") }
        }

        // The banner is destroyed while the server is still up.
        banner.destroyAd(bannerData)
        server.stop()
    }
}
