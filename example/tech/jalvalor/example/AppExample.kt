/*
 * Runs the core SDK end to end against a local ad server in one Robolectric test. It clears shared
 * SDK state, initializes, prints the config the server sent, drives SSP adapters "10" and "5"
 * directly as the core would, then loads and shows each full-screen format, and finally banners
 * and a native ad. Every step waits on a listener flag or on the core's static ad cache. A show
 * that starts an activity is finished by building that activity from the recorded intent.
 */
package tech.jalvalor.example

import adserver.CoreRoutes
import adserver.LocalAdServer
import adserver.RtbRoutes
import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.jalvalor.core_sdk.AdSize
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.CrackleSettings
import tech.jalvalor.core_sdk.ads.CrackleAdLoader
import tech.jalvalor.core_sdk.ads.CrackleAppOpenAd
import tech.jalvalor.core_sdk.ads.CrackleFullScreenActivity
import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd
import tech.jalvalor.core_sdk.ads.CrackleRewardedAd
import tech.jalvalor.core_sdk.ads.CrackleRewardedInterstitialAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.core.AdRequest
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdResponse
import tech.jalvalor.core_sdk.core.BidListener
import tech.jalvalor.core_sdk.core.InitializedSsps
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.cracklertbsdk.CrackleRtbSdk
import tech.jalvalor.cracklertbsdk.R
import tech.jalvalor.cracklertbsdk.ShowFullScreenStatic

/** The app's part: an Activity starts the SDK against the local ad server. */
@RunWith(RobolectricTestRunner::class)
class AppExample {
    /**
     * Only the core's routes are installed here; the RTB routes are added later, just before SSP
     * "10" is driven.
     */
    private val server = CoreRoutes().install(LocalAdServer()).start()

    /** Runs posted main-thread work until [done] or 15 s have passed. */
    private fun waitFor(done: () -> Boolean) {
        // A timeout returns silently; callers read their flags afterwards to see what actually
        // happened.
        val end = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Prints a full-screen ad's events. */
    private class Printer(private val format: String) : CrackleAdListener {
        /**
         * These flags are atomic because SDK callbacks may be set on another thread while the test
         * thread polls them.
         */
        val loaded = AtomicBoolean()
        val over = AtomicBoolean()
        /**
         * Loading sets only `loaded`. Every terminal event sets `over`, so the first wait in
         * `loadAndShow` ends on either one.
         */
        override fun onAdLoaded(price: Double) = println("$format: loaded, price $price").also { loaded.set(true) }
        override fun onAdFailedToLoad(adsError: AdsError) = println("$format: no ad (${adsError.message})").also { over.set(true) }
        override fun onAdDisplayed() = println("$format: displayed")
        override fun onAdFailedToShow(adsError: AdsError) = println("$format: not shown (${adsError.message})").also { over.set(true) }
        override fun onAdDismissed() = println("$format: dismissed").also { over.set(true) }
        override fun onAdClicked() = println("$format: clicked")
    }

    /**
     * Loads an ad through the core and, once it has loaded, shows it until it is dismissed; an
     * add-on in its place is shown in the core's full-screen activity, which the example runs.
     */
    private fun loadAndShow(activity: Activity, format: String, load: (CrackleAdListener) -> Unit, show: () -> Unit) {
        val printer = Printer(format)
        // `load` must attach the printer before it starts loading, or the load callbacks would be
        // missed.
        load(printer)
        waitFor { printer.loaded.get() || printer.over.get() }
        // A failed load returns here, so `show` is never called for an ad that did not load.
        if (!printer.loaded.get()) return
        show()
        // A show ends either with an immediate terminal callback or with a started activity that
        // is still waiting to be run.
        waitFor { printer.over.get() || shadowOf(activity).peekNextStartedActivity() != null }
        // `over` is still false only when an activity was started, so the recorded intent is run
        // until its ad is dismissed.
        if (!printer.over.get()) fullScreenActivity(activity)
        waitFor { printer.over.get() }
    }

    @Test
    fun run() {
        // Another example may have started the SDK and filled its cache in this process.
        CrackleSdk.reset()
        // Cached ads from an earlier run would be served ahead of new loads, so the cache is
        // emptied before init.
        AdRequest.adCache.clear()
        // The base URL and consent are set before `initialize`, so that init and every later
        // request go to the local server with consent given.
        CrackleSdk.baseUrl = server.baseUrl()
        CrackleSettings.gdprConsent = true
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        val initialized = AtomicBoolean()
        CrackleSdk.initialize(activity) { initialized.set(true) }
        waitFor { initialized.get() }
        println("initialize called back: ${initialized.get()}")
        // Lists what init fetched, as the server recorded it: one "METHOD uri" per request.
        println("server requests: " + server.requests().joinToString { it.method + " " + it.uri })
        println("ad units from the server (format -> unit, floor):")
        // These entries come from the config that init loaded; printing them before any load shows
        // the floors the later loads will use.
        AdRequest.sdkConfig.entries.items.forEach {
            println("  ${it.name} -> ${it.id} (${it.adUnitPath}), floor ${it.floorPrice}")
        }
        println("in-house ads: " + AdRequest.SERVER_INFO.ads.items.joinToString { "${it.adUnitName} at ${it.price}" })
        println("registered SSPs: " + AdRequest.sspMap.keys.sorted())
        // SSP "10" runs first, and it also installs the RTB routes on the running server.
        interstitialThroughSsp10(activity)
        interstitialThroughSsp5WithABid(activity)

        val interstitial = CrackleInterstitialAd(activity)
        // The listener is set before `loadAd`, so the printer sees the load result.
        loadAndShow(activity, "interstitial", { interstitial.setListener(it); interstitial.loadAd() }) { interstitial.showAd(activity) }
        // SSPs "3" and "17" loaded the config's full-screen native (FSN) beside it; the next
        // interstitial shows it in CrackleFullScreenActivity.
        val addOn = CrackleInterstitialAd(activity)
        loadAndShow(activity, "interstitial (add-on)", { addOn.setListener(it); addOn.loadAd() }) { addOn.showAd(activity) }
        val rewarded = CrackleRewardedAd(activity)
        // The reward listener is attached before load and show, so the reward can reach it during
        // the show.
        rewarded.setRewardedListener { println("rewarded: user earned ${it.amount} ${it.label}") }
        loadAndShow(activity, "rewarded", { rewarded.setListener(it); rewarded.loadAd() }) { rewarded.showAd(activity) }
        val rewardedInterstitial = CrackleRewardedInterstitialAd(activity)
        rewardedInterstitial.setRewardedListener { println("rewarded interstitial: user earned ${it.amount} ${it.label}") }
        loadAndShow(activity, "rewarded interstitial", { rewardedInterstitial.setListener(it); rewardedInterstitial.loadAd() }) {
            rewardedInterstitial.showAd(activity)
        }
        val appOpen = CrackleAppOpenAd(activity)
        loadAndShow(activity, "app open", { appOpen.setListener(it); appOpen.loadAd() }) { appOpen.showAd(activity) }
        // The banners and the native ad run last, because they replace the Activity's content
        // view.
        bannersAndNative(activity)

        // The server is stopped only after every format has finished or timed out.
        server.stop()
    }

    /** Runs the CrackleFullScreenActivity a show started: prints its countdown, waits it out and closes it. */
    private fun fullScreenActivity(activity: Activity) {
        // `nextStartedActivity` takes the intent off the shadow's list, unlike the peek in
        // `loadAndShow`, so a later wait won't see it again.
        val intent = shadowOf(activity).nextStartedActivity
        val screen = Robolectric.buildActivity(CrackleFullScreenActivity::class.java, intent).setup().get()
        // The layout is read by position: the content's first child holds the ad view at index 0
        // and the countdown `TextView` at index 1. Any other layout fails the casts.
        val root = screen.findViewById<FrameLayout>(android.R.id.content).getChildAt(0) as FrameLayout
        val timer = root.getChildAt(1) as TextView
        println("  ${intent.component?.shortClassName}: ad view ${root.getChildAt(0).javaClass.simpleName}, countdown ${timer.text}")
        // The virtual clock moves one second past the ad's duration, so with a duration of N it
        // advances N+1 seconds and the last countdown tick has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(CrackleFullScreenActivity.adDurationInSec + 1L))
        println("  countdown over: ${timer.text}; close pressed")
        // The countdown view doubles as the close control, so clicking it ends the ad and should
        // trigger dismissal.
        timer.performClick()
    }

    /**
     * An interstitial through SSP "5" (Mintegral, bidding), called as the core calls an SSP: a bid at a
     * floor, a load with the bid's token, the ad taken from the core's cache and shown.
     */
    private fun interstitialThroughSsp5WithABid(activity: Activity) {
        // `getValue` throws if init did not register an SSP under "5".
        val ssp = AdRequest.sspMap.getValue("5")
        var won: AdResponse? = null
        // Plain vars are enough here: they are read only after `waitFor` has pumped the looper, on
        // the same test thread.
        var answered = false
        // A bid is requested at floor 1.5. A winning bid supplies the unit id, price and data for
        // the load below.
        ssp.getBid(activity, "111~222", AdFormat.I, 1.5, emptyMap(), false, "example", object : BidListener {
            override fun onBidSuccess(bid: AdResponse) {
                println("  5: bid ${bid.price} for unit ${bid.adUnitId}")
                won = bid
                answered = true
            }

            override fun onBidFailed(adsError: AdsError) {
                println("  5: no bid (${adsError.message})")
                answered = true
            }
        })
        waitFor { answered }
        // Without a bid, the load and show are skipped.
        val bid = won ?: return
        val printer = Printer("  5")
        // The load reuses the bid's unit id, price and data. A loaded ad is not announced through
        // `loaded`; it appears in the core's cache.
        ssp.loadInterstitialAd(activity, bid.adUnitId, printer, {}, { println("  5: revenue $it") },
            bid.price, bid.data, emptyMap(), 3000, Bundle(), 55, "example")
        // The wait ends when an entry tagged "5" reaches the cache or the printer reports a
        // terminal event.
        waitFor { AdRequest.adCache.any { it.sspName == "5" } || printer.over.get() }
        // The entry is removed from the cache so that no later core load can serve it a second
        // time.
        val cached = AdRequest.adCache.firstOrNull { it.sspName == "5" }?.also { AdRequest.adCache.remove(it) } ?: return
        ssp.showInterstitialAd(activity, cached.ad, printer, { println("  5: impression") }, {}, 0)
        waitFor { printer.over.get() }
    }

    /**
     * An interstitial through SSP "10" (the RTB SDK), called as the core calls an SSP: load at the
     * unit's floor, take the ad from the core's cache, show it. Under Robolectric the ad's page runs
     * no script, so the example finishes the page and presses close itself.
     */
    private fun interstitialThroughSsp10(activity: Activity) {
        // The RTB routes are added to the already running server, and the RTB SDK is pointed at
        // it.
        RtbRoutes.install(server)
        CrackleRtbSdk.baseUrl = server.baseUrl()
        // Unit info for the interstitial format. Its path, floor, load options and id feed the
        // load call below.
        val unit = AdRequest.getAdUnitInfo(AdFormat.I, null)
        // The core asks an SSP for ads only after its init calls back (the RTB SDK's comes later)
        waitFor { "10" in InitializedSsps.get(activity, AdFormat.I).second }
        println("SSP 10 interstitial: unit ${unit.adUnitPath}, floor ${unit.floorPrice}, RTB pubId ${CrackleRtbSdk.pubId}")
        val dismissed = AtomicBoolean()
        val listener = object : CrackleAdListener {
            override fun onAdLoaded(price: Double) = println("  10: loaded at $price")
            override fun onAdFailedToLoad(error: AdsError) = println("  10: load failed ${error.code} ${error.message}")
            override fun onAdDisplayed() = println("  10: displayed")
            override fun onAdFailedToShow(error: AdsError) = println("  10: failed to show ${error.message}")
            override fun onAdDismissed() = println("  10: dismissed").also { dismissed.set(true) }
            override fun onAdClicked() = println("  10: clicked")
        }
        val ssp = AdRequest.sspMap.getValue("10")
        // An empty string takes the place of bid data, and the unit's own floor is used instead of
        // a bid price.
        ssp.loadInterstitialAd(activity, unit.adUnitPath, listener, {}, { println("  10: bid reported $it") },
            unit.floorPrice, "", emptyMap(), 3000, Bundle(), unit.loadOptions, unit.id)
        // As with SSP "5", success shows up as a cache entry tagged with the SSP's name.
        waitFor { AdRequest.adCache.any { it.sspName == "10" } }
        // The entry is removed so that the full-screen steps that follow don't pick it up from the
        // cache.
        val cached = AdRequest.adCache.first { it.sspName == "10" }.also { AdRequest.adCache.remove(it) }
        println("  core cache: ${cached.adFormat.key} from SSP ${cached.sspName} at ${cached.adInfo.eCpm}")
        ssp.showInterstitialAd(activity, cached.ad, listener, { println("  10: impression") }, {}, 0)
        // The show starts `ShowFullScreenStatic`; its intent is consumed on the next line.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val screen = Robolectric.buildActivity(ShowFullScreenStatic::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val webView = screen.findViewById<WebView>(R.id.webView)
        shadowOf(webView).webViewClient.onPageFinished(webView, "file:///android_asset/")
        screen.findViewById<ImageView>(R.id.btnClose).performClick()
        // The wait needs both the dismissal and an impression tracker request recorded by the
        // server.
        waitFor { dismissed.get() && server.requestsContaining("/t/imp").isNotEmpty() }
        // Query strings are cut off, so only the tracker paths are printed.
        println("  RTB trackers: " + server.requestsContaining("/t/").joinToString { it.uri.substringBefore('?') })
    }

    /**
     * Two banners (320x50 and 728x90) and a native ad through CrackleAdLoader, each added to the
     * Activity's layout once it has loaded; the native ad is rendered into the native template.
     */
    private fun bannersAndNative(activity: Activity) {
        // Ads are appended to this vertical layout in load order, and its child count is printed
        // at the end.
        val layout = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        activity.setContentView(layout)
        // The binder maps the core's native template to the ids of its headline, advertiser, icon,
        // options and call-to-action views.
        val binder = CrackleNativeAdViewBinder.Builder(tech.jalvalor.core_sdk.R.layout.native_banner_layout_template)
            .setHeadlineTextViewId(tech.jalvalor.core_sdk.R.id.headline_txt)
            .setAdvertiserTextViewId(tech.jalvalor.core_sdk.R.id.secondary_txt)
            .setIconImageViewId(tech.jalvalor.core_sdk.R.id.ad_icon)
            .setOptionsContentViewGroupId(tech.jalvalor.core_sdk.R.id.options_view)
            .setCallToActionButtonId(tech.jalvalor.core_sdk.R.id.cta)
            .build()
        // When `render` returns null nothing is added, yet callers still call `done`, because they
        // chain it onto this Unit result.
        fun showNative(format: String, ad: CrackleNativeAd) {
            val view = ad.render(activity, binder) ?: return
            layout.addView(view)
            val headline = view.findViewById<TextView>(tech.jalvalor.core_sdk.R.id.headline_txt).text
            val cta = view.findViewById<TextView>(tech.jalvalor.core_sdk.R.id.cta).text
            println("$format: native ad from SSP ${ad.sspName} shown: \"$headline\" [$cta]")
        }
        // `over` is set either by a load failure or by the `done` lambda that the builder's
        // success handlers call, so `waitFor` ends on either outcome.
        fun load(format: String, build: (CrackleAdLoader.Builder, () -> Unit) -> CrackleAdLoader.Builder) {
            val over = AtomicBoolean()
            val listener = object : CrackleAdViewAdListener {
                override fun onAdLoaded(price: Double) = println("$format: loaded, price $price")
                override fun onAdFailedToLoad(adsError: AdsError) = println("$format: no ad (${adsError.message})").also { over.set(true) }
                override fun onAdClicked() = println("$format: clicked")
            }
            build(CrackleAdLoader.Builder(activity), { over.set(true) }).withCrackleListener(listener).build().loadAd()
            waitFor { over.get() }
        }
        // Each banner loader accepts a native ad or a banner view of the given size, and whichever
        // one arrives is added to the layout.
        for ((format, size) in listOf("banner 320x50" to AdSize.BANNER, "banner 728x90" to AdSize.LEADERBOARD)) {
            load(format) { builder, done ->
                builder
                    .forNativeAd { showNative(format, it).also { done() } }
                    .forCrackleAdView({ view ->
                        layout.addView(view)
                        // `childCount` counts the views the SSP placed inside the returned ad
                        // view.
                        println("$format: shown in the Activity, ${view.childCount} view(s) from the SSP")
                        done()
                    }, size)
            }
        }
        // This loader accepts only a native ad.
        load("native") { builder, done -> builder.forNativeAd { showNative("native", it).also { done() } } }
        // The count includes only the ads that were actually added, so a failed or empty load
        // lowers it.
        println("Activity layout: ${layout.childCount} ad view(s)")
    }
}
