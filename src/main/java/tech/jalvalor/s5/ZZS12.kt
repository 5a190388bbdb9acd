/*
 * Implements the MintegralSsp contract for the MBridge SDK. It loads and shows app-open,
 * interstitial, rewarded, rewarded-interstitial, banner and native ads, and accepts the SDK
 * objects back as the ad values for show and destroy. Every load that gets past its early check
 * acquires an MbridgeCompat session and refreshes user info through ZZS5, does its SDK work on the
 * main thread, and schedules releaseSession after AdConfig.delay. Full-screen loads allow one
 * in-flight request per kind through the companion flags: a flag is claimed with getAndSet and
 * cleared on failure, on a not-ready show and on destroy. Loads with add-on units share a counter
 * of mediations.size + 1, so failure is reported only when the last attempt ends.
 */
package tech.jalvalor.s5

import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.mbridge.msdk.nativex.view.MBMediaView
import com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler
import com.mbridge.msdk.out.BannerSize
import com.mbridge.msdk.out.Campaign
import com.mbridge.msdk.out.MBBannerView
import com.mbridge.msdk.out.MBConfiguration
import com.mbridge.msdk.out.MBNativeHandler
import com.mbridge.msdk.out.MBRewardVideoHandler
import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.widget.MBAdChoice
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.BidListener
import tech.jalvalor.core_sdk.core.ErrorReporter
import tech.jalvalor.core_sdk.core.MainThreadRunner
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.mintegral.AppOpenInterstitialShowAction
import tech.jalvalor.mintegral.AppOpenLoadListener
import tech.jalvalor.mintegral.AppOpenRewardedInterstitialShowAction
import tech.jalvalor.mintegral.AppOpenRewardedShowAction
import tech.jalvalor.mintegral.AppOpenShowListener
import tech.jalvalor.mintegral.BannerLoadListener
import tech.jalvalor.mintegral.BannerNativeLoadListener
import tech.jalvalor.mintegral.InterstitialLoadListener
import tech.jalvalor.mintegral.InterstitialShowListener
import tech.jalvalor.mintegral.NativeAdLoadListener
import tech.jalvalor.mintegral.RewardListenerBridge
import tech.jalvalor.mintegral.RewardedIntShowListener
import tech.jalvalor.mintegral.RewardedShowListener
import tech.jalvalor.mintegral.RewardedUserListener
import tech.jalvalor.mintegral.RewardedUserRewardAction
import tech.jalvalor.mintegral.RewardedVideoLoadListener
import tech.jalvalor.mintegral.SplashLoadListener
import tech.jalvalor.mintegral.SplashAddOnLoadListener

/**
 * Shared adapter reached through getInstance. Each method catches Throwable and reports it with
 * the tag "ssp=s" + name + core, SDK and adapter versions.
 */
class ZZS12 : MintegralSsp {
    companion object {
        /**
         * Created eagerly with the companion; getInstance returns this object.
         */
        private var instance = ZZS12()
        /**
         * Each flag marks that a request of that kind holds the SDK. A load claims it with
         * getAndSet(true), so a second load of the same kind while it is set is refused or
         * skipped. Failure paths, not-ready shows, the destroy methods and updateAdFormatCalled
         * clear it. Interstitial and app-open share nothing, but R and RI share
         * isRewardedAdCalled.
         */
        internal val isInterstitialAdCalled = AtomicBoolean(false)
        internal val isRewardedAdCalled = AtomicBoolean(false)
        internal val isAppOpenAdCalled = AtomicBoolean(false)
        fun getInstance() = instance
    }

    /**
     * Picks the media view by priority. A non-zero videoLength gives an MBMediaView bound to the
     * campaign. Otherwise a non-empty imageUrl gives an ImageView filled in the background, then
     * bigDrawable gives an ImageView set at once, and with none of these the view is null. The
     * last argument, videoLength != 0, tells the native ad whether it carries video.
     */
    fun convertToCrackleNativeAd(campaign: Campaign, nativeAd: MBNativeHandler, context: Context): CrackleNativeAd = with(campaign) {
        val view: View?
        if (videoLength != 0) {
            val mediaView = MBMediaView(context)
            view = mediaView
            mediaView.setNativeAd(this)
        } else if (imageUrl.isNotEmpty()) {
            val imageView = ImageView(context)
            view = imageView
            getImageBitmap(imageView, imageUrl)
        } else if (bigDrawable != null) {
            val imageView = ImageView(context)
            view = imageView
            imageView.setImageDrawable(bigDrawable)
        } else {
            view = null
        }
        CrackleNativeAd(
            this,
            this@ZZS12.name,
            nativeAd,
            appName,
            appDesc,
            adCall,
            rating,
            null,
            null,
            Uri.parse(iconUrl),
            iconDrawable,
            Uri.parse(imageUrl),
            bigDrawable,
            view,
            null,
            videoLength != 0
        )
    }

    /**
     * Rounds half up for positive values. For example, 50 dp at density 2.75 is 137.5, plus 0.5
     * gives 138.0, and toInt gives 138.
     */
    override fun dpToPx(context: Context, dp: Float): Int =
        (dp * context.resources.displayMetrics.density + 0.5f).toInt()

    // Downloads the image in the background and sets it on the main thread
    private fun getImageBitmap(imageView: ImageView, url: String) {
        MainThreadRunner.runBackgroundTask {
            try {
                // The download and decode run off the main thread. Only setImageBitmap is posted
                // back, because views may only be touched on the main thread. If decodeStream
                // cannot decode the data, it returns null and that null is set on the view.
                val bitmap = BitmapFactory.decodeStream(URL(url).openStream())
                MainThreadRunner.runOnMainThread {
                    try {
                        imageView.setImageBitmap(bitmap)
                    } catch (t: Throwable) {
                        // A failure while setting the bitmap is caught inside the posted block;
                        // the outer catch below only sees download and decode failures.
                        ErrorReporter.report(
                            t.stackTraceToString(),
                            "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.1"
                        )
                    }
                }
            } catch (t: Throwable) {
                ErrorReporter.report(
                    t.stackTraceToString(),
                    "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.1"
                )
            }
        }
    }

    /**
     * The same -1 "Internal Error" value that the full-screen paths build inline.
     */
    override fun getInternalErrorMsg(): AdsError = AdsError(-1, "Internal Error")

    /**
     * Releases the in-flight flag for a format without touching any SDK handler. AdFormat.R and
     * AdFormat.RI both clear the rewarded flag, and formats without a flag are ignored.
     */
    override fun updateAdFormatCalled(adFormat: AdFormat) {
        when (adFormat) {
            is AdFormat.I -> isInterstitialAdCalled.set(false)
            is AdFormat.R, is AdFormat.RI -> isRewardedAdCalled.set(false)
            is AdFormat.AO -> isAppOpenAdCalled.set(false)
            else -> Unit
        }
    }

    /**
     * Initialization is delegated unchanged to ZZS5.instance, including the success callback.
     */
    override fun init(
        context: Context,
        appKey: String,
        classPath: String,
        initializationWaitingTime: Int,
        crackleId: String,
        success: () -> Unit
    ) {
        ZZS5.instance.init(
            context,
            appKey,
            classPath,
            initializationWaitingTime,
            crackleId,
            success
        )
    }

    /**
     * Only a volume that is exactly 0 sets the muted flag. Any other volume leaves the flag as it
     * is, so once muted it stays muted here. The loads read the flag just before load(), so a
     * change here affects only later loads.
     */
    override fun setAppVolume(context: Context, volume: Double) {
        if (volume.toFloat() == 0f) {
            try {
                AdConfig.muted.set(true)
            } catch (t: Throwable) {
                /* no-op */
            }
        }
    }

    override val isBidSupported = false

    /**
     * True while no app-open request holds the flag.
     */
    override val isAppOpenSupported: Boolean
        get() = !isAppOpenAdCalled.get()

    override fun canSetFloorPriceProgrammatically() = false

    /**
     * Preloads a splash ad for showAppOpenAd. adUnitId must have the form "placement~unit". bid,
     * mediations, timeout, extras and onImpression are not used.
     */
    override fun loadAppOpenAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        onImpression: () -> Unit,
        onPaidEvent: (revenue: Double) -> Unit,
        price: Double,
        bid: Any,
        mediations: Map<AdFormat, String>,
        timeout: Long,
        extras: Bundle,
        index: Int,
        crackleId: String
    ) {
        // getAndSet both checks and claims the flag. A second call while one is in flight fails at
        // once, before any session is acquired.
        if (isAppOpenAdCalled.getAndSet(true)) {
            crackleAdListener.onAdFailedToLoad(
                AdsError(-1, "Internal Error")
            )
            return
        }
        // The session is acquired before the hop to the main thread. Both the success and failure
        // paths below schedule exactly one release.
        MbridgeCompat.acquireSession(context)
        ZZS5.instance.updateUserInfo()
        MainThreadRunner.runOnMainThread {
            try {
                // For example, "123~456" gives ["123", "456"] and is used. "123" gives one part
                // and "1~2~3" gives three; both are reported and end in failure.
                val adUnitIdOpen = adUnitId.split("~")
                if (adUnitIdOpen.size == 2) {
                    val splashHandler = MBSplashHandler(adUnitIdOpen[0], adUnitIdOpen[1])
                    splashHandler.setSplashLoadListener(
                        SplashLoadListener(
                            price,
                            splashHandler,
                            context,
                            this,
                            index,
                            crackleId,
                            onPaidEvent,
                            crackleAdListener
                        )
                    )
                    // preLoad only fetches the ad; showing happens later in showAppOpenAd, which
                    // receives the handler as ad.
                    splashHandler.preLoad()
                    MainThreadRunner.runBackgroundTaskWithDelay(
                        { MbridgeCompat.releaseSession(context) },
                        AdConfig.delay
                    )
                    // The early return skips the failure tail below, so the flag stays claimed
                    // until a show, a destroy or a listener clears it.
                    return@runOnMainThread
                } else {
                    ErrorReporter.report(
                        "InvalidAdUnitIdAO=$adUnitId",
                        "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.1"
                    )
                }
            } catch (t: Throwable) {
                ErrorReporter.report(
                    t.stackTraceToString(),
                    "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.1"
                )
            }
            // Reached after a malformed id or any exception. The flag is released before the
            // failure is reported, so the caller may retry at once.
            isAppOpenAdCalled.set(false)
            crackleAdListener.onAdFailedToLoad(
                AdsError(-1, "Internal Error")
            )
            MainThreadRunner.runBackgroundTaskWithDelay(
                { MbridgeCompat.releaseSession(context) },
                AdConfig.delay
            )
        }
    }

    /**
     * Shows a preloaded MBSplashHandler. Any other ad type, a handler that is not ready, or an
     * exception falls through to the tail, which clears the app-open flag and reports
     * onAdFailedToShow.
     */
    override fun showAppOpenAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        onShown: () -> Unit,
        onPaidEvent: (revenue: Double) -> Unit,
        index: Int
    ) {
        MainThreadRunner.runOnMainThread {
            try {
                if (ad is MBSplashHandler) {
                    if (ad.isReady) {
                        // The new layout is added to the activity's android.R.id.content, so the
                        // splash draws over the existing content without replacing it.
                        // AppOpenShowListener receives the layout together with the handler.
                        val relativeLayout = RelativeLayout(activity.applicationContext)
                        val contentView =
                            activity.window.decorView.findViewById<ViewGroup>(android.R.id.content)
                        contentView.addView(relativeLayout)
                        ad.setSplashShowListener(
                            AppOpenShowListener(
                                onShown,
                                crackleAdListener,
                                relativeLayout,
                                ad,
                                this
                            )
                        )
                        ad.show(relativeLayout)
                        return@runOnMainThread
                    } else {
                        ErrorReporter.report(
                            "AOAdNotReadyInAO?${ad.isReady}&ad=$ad",
                            "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.1"
                        )
                        // A handler that is not ready is destroyed, so it cannot be shown again.
                        ad.onDestroy()
                    }
                } else {
                    ErrorReporter.report(
                        "ErrorShowInAO?$ad",
                        "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.1"
                    )
                }
            } catch (t: Throwable) {
                ErrorReporter.report(
                    t.stackTraceToString(),
                    "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.1"
                )
            }
            // Every path that did not return ends here, whatever the ad type was.
            isAppOpenAdCalled.set(false)
            crackleAdListener.onAdFailedToShow(
                AdsError(-1, "Internal Error")
            )
        }
    }

    /**
     * Only an MBSplashHandler is handled: the flag is cleared and then the handler is destroyed.
     * Other types are ignored silently.
     */
    override fun destroyAppOpenAd(ad: Any) {
        try {
            if (ad is MBSplashHandler) {
                isAppOpenAdCalled.set(false)
                ad.onDestroy()
            }
        } catch (t: Throwable) {
            ErrorReporter.report(
                t.stackTraceToString(),
                "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.1"
            )
        }
    }

    /**
     * False only while both flags are set, because an interstitial request can still proceed
     * through its app-open add-on or its main unit. For example, interstitial flag true and
     * app-open flag false gives true.
     */
    override val isInterstitialSupported: Boolean
        get() = !isInterstitialAdCalled.get() || !isAppOpenAdCalled.get()

    /**
     * Loads the interstitial unit from adUnitId together with any add-on units from mediations.
     * All attempts report to crackleAdListener through shared state. The loaded handler, either
     * MBNewInterstitialHandler or MBSplashHandler, is what showInterstitialAd later receives.
     */
    override fun loadInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        onImpression: () -> Unit,
        onPaidEvent: (revenue: Double) -> Unit,
        price: Double,
        bid: Any,
        mediations: Map<AdFormat, String>,
        timeout: Long,
        extras: Bundle,
        index: Int,
        crackleId: String
    ) {
        // Refuses outright only when both flags are set and there are no add-ons. In every other
        // case the attempts below decide, one by one, whether they can run.
        if (isInterstitialAdCalled.get() && mediations.isEmpty() && isAppOpenAdCalled.get()) {
            crackleAdListener.onAdFailedToLoad(AdsError(-1, "Internal Error"))
            return
        }
        // fastExit and counter are shared by the main and add-on listeners: counter holds the
        // attempts still open, and fastExit is checked before any final failure is reported.
        val fastExit = AtomicBoolean(false)
        // For example, two add-ons give counter 3. If the main unit fails (2), one add-on has an
        // unsupported format (1) and the other add-on fails (0), the zero is reached once and a
        // single onAdFailedToLoad is sent, unless fastExit is set by then.
        val counter = AtomicInteger(mediations.size + 1)
        MbridgeCompat.acquireSession(context)
        ZZS5.instance.updateUserInfo()
        MainThreadRunner.runOnMainThread {
            val adUnitIdInt = adUnitId.split("~")
            // The flag is claimed only when the id is well formed. getAndSet claims it and tests
            // it in one step, so two concurrent loads cannot both start the main unit.
            if (adUnitIdInt.size == 2 &&
                !isInterstitialAdCalled.getAndSet(true) // set if no one is already running
            ) {
                try {
                    val interstitialHandler =
                        MBNewInterstitialHandler(context, adUnitIdInt[0], adUnitIdInt[1])
                    interstitialHandler.setInterstitialVideoListener(
                        InterstitialLoadListener(
                            price,
                            interstitialHandler,
                            context,
                            this,
                            index,
                            crackleId,
                            onPaidEvent,
                            fastExit,
                            crackleAdListener,
                            counter
                        )
                    )
                    // The mute state is read once, before load(). A later change to
                    // AdConfig.muted does not reach this handler.
                    if (AdConfig.muted.get()) interstitialHandler.playVideoMute(1)
                    interstitialHandler.load()
                } catch (t: Throwable) {
                    // A throw after the claim gives the flag back and counts this attempt as
                    // failed before reporting.
                    isInterstitialAdCalled.set(false)
                    if (counter.decrementAndGet() == 0 && !fastExit.get()) {
                        crackleAdListener.onAdFailedToLoad(
                            AdsError(-1, "Internal Error")
                        )
                    }
                    ErrorReporter.report(
                        t.stackTraceToString(),
                        "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.1"
                    )
                }
            } else if (counter.decrementAndGet() == 0 && !fastExit.get()) {
                crackleAdListener.onAdFailedToLoad(
                    AdsError(-1, "Internal Error")
                )
            }
            // Add-ons are tried after the main unit. Only AdFormat.AO is loaded, as a preloaded
            // splash. Any other key counts as failed and is reported with the key and the split
            // id.
            for ((key, value) in mediations) {
                val adUnitIdAddOn = value.split("~")
                when (key) {
                    is AdFormat.AO -> {
                        // The app-open flag is claimed the same way as the main unit. If another
                        // app-open request holds it, this add-on simply counts as failed.
                        if (adUnitIdAddOn.size == 2 && !isAppOpenAdCalled.getAndSet(true)) {
                            try {
                                val splashHandler =
                                    MBSplashHandler(adUnitIdAddOn[0], adUnitIdAddOn[1])
                                splashHandler.setSplashLoadListener(
                                    SplashAddOnLoadListener(
                                        price,
                                        splashHandler,
                                        context,
                                        this,
                                        index,
                                        crackleId,
                                        onPaidEvent,
                                        fastExit,
                                        crackleAdListener,
                                        counter
                                    )
                                )
                                splashHandler.preLoad()
                            } catch (t: Throwable) {
                                isAppOpenAdCalled.set(false)
                                if (counter.decrementAndGet() == 0 && !fastExit.get()) {
                                    crackleAdListener.onAdFailedToLoad(
                                        AdsError(-1, "Internal Error")
                                    )
                                }
                                ErrorReporter.report(
                                    t.stackTraceToString(),
                                    "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.1"
                                )
                            }
                        } else {
                            if (counter.decrementAndGet() == 0 && !fastExit.get()) {
                                crackleAdListener.onAdFailedToLoad(
                                    AdsError(-1, "Internal Error")
                                )
                            }
                        }
                    }

                    else -> {
                        if (counter.decrementAndGet() == 0 && !fastExit.get()) {
                            crackleAdListener.onAdFailedToLoad(
                                AdsError(-1, "Internal Error")
                            )
                        }
                        ErrorReporter.report(
                            "UnsupportedLoadInInt?$key&adUnitAddOn=$adUnitIdAddOn",
                            "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.1"
                        )
                    }
                }
            }
            // The release is scheduled after every handler has been created and has started
            // loading.
            MainThreadRunner.runBackgroundTaskWithDelay(
                { MbridgeCompat.releaseSession(context) },
                AdConfig.delay
            )
        }
    }

    /**
     * Accepts either handler that loadInterstitialAd can produce. An interstitial handler is shown
     * directly with InterstitialShowListener. A splash handler from the app-open add-on goes
     * through ErrorReporter.showFullScreenAd with AppOpenInterstitialShowAction. Each success
     * returns early; everything else ends in onAdFailedToShow.
     */
    override fun showInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        onShown: () -> Unit,
        onPaidEvent: (revenue: Double) -> Unit,
        index: Int
    ) {
        MainThreadRunner.runOnMainThread {
            try {
                // The show listener replaces the load listener only after isReady has been
                // confirmed, and show() follows it.
                if (ad is MBNewInterstitialHandler) {
                    try {
                        if (ad.isReady) {
                            ad.setInterstitialVideoListener(
                                InterstitialShowListener(
                                    onShown,
                                    crackleAdListener,
                                    ad,
                                    this
                                )
                            )
                            ad.show()
                            return@runOnMainThread
                        } else {
                            // A handler that is not ready gives back the interstitial flag and
                            // drops its video cache before the failure is reported.
                            isInterstitialAdCalled.set(false)
                            ad.clearVideoCache()
                            ErrorReporter.report(
                                "IntAdNotReadyInInt?${ad.isReady}&ad=$ad",
                                "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.1"
                            )
                        }
                    } catch (t: Throwable) {
                        isInterstitialAdCalled.set(false)
                        ErrorReporter.report(
                            t.stackTraceToString(),
                            "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.1"
                        )
                    }
                } else if (ad is MBSplashHandler) {
                    try {
                        if (ad.isReady) {
                            ErrorReporter.showFullScreenAd(
                                activity,
                                name,
                                null,
                                AppOpenInterstitialShowAction(ad, null, onShown, crackleAdListener, this)
                            )
                            return@runOnMainThread
                        } else {
                            // For a splash handler that is not ready, the app-open flag is given
                            // back and the handler destroyed, since it is the app-open flag that
                            // the add-on load claimed.
                            isAppOpenAdCalled.set(false)
                            ad.onDestroy()
                            ErrorReporter.report(
                                "AOAdNotReadyInInt?${ad.isReady}&ad=$ad",
                                "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.1"
                            )
                        }
                    } catch (t: Throwable) {
                        isAppOpenAdCalled.set(false)
                        ErrorReporter.report(
                            t.stackTraceToString(),
                            "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.1"
                        )
                    }
                } else {
                    // An unknown ad type changes no flag; only the failure is reported.
                    ErrorReporter.report(
                        "UnsupportedShowInInt?$ad",
                        "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.1"
                    )
                }
            } catch (t: Throwable) {
                ErrorReporter.report(
                    t.stackTraceToString(),
                    "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.1"
                )
            }
            // Every path that did not return ends here, with one onAdFailedToShow.
            crackleAdListener.onAdFailedToShow(
                AdsError(-1, "Internal Error")
            )
        }
    }

    /**
     * The ad type decides which flag is released: the interstitial flag for
     * MBNewInterstitialHandler and the app-open flag for MBSplashHandler.
     */
    override fun destroyInterstitialAd(ad: Any) {
        try {
            if (ad is MBNewInterstitialHandler) {
                isInterstitialAdCalled.set(false)
                ad.clearVideoCache()
            } else if (ad is MBSplashHandler) {
                isAppOpenAdCalled.set(false)
                ad.onDestroy()
            }
        } catch (t: Throwable) {
            ErrorReporter.report(
                t.stackTraceToString(),
                "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.1"
            )
        }
    }

    /**
     * Same rule as isInterstitialSupported, using the rewarded flag that AdFormat.R and
     * AdFormat.RI share.
     */
    override val isRewardedInterstitialSupported: Boolean
        get() = !isRewardedAdCalled.get() || !isAppOpenAdCalled.get()

    /**
     * Works like loadInterstitialAd, with an MBRewardVideoHandler as the main unit.
     * RewardedVideoLoadListener and AppOpenLoadListener both receive AdFormat.RI. Unlike
     * loadRewardedAd, a skipped main unit or a skipped app-open add-on is also reported with the
     * unit id and bid.
     */
    override fun loadRewardedInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        onImpression: () -> Unit,
        onPaidEvent: (revenue: Double) -> Unit,
        price: Double,
        bid: Any,
        mediations: Map<AdFormat, String>,
        timeout: Long,
        extras: Bundle,
        index: Int,
        crackleId: String
    ) {
        if (isRewardedAdCalled.get() && mediations.isEmpty() && isAppOpenAdCalled.get()) {
            crackleAdListener.onAdFailedToLoad(AdsError(-1, "Internal Error"))
            return
        }
        val fastExit = AtomicBoolean(false)
        val counter = AtomicInteger(mediations.size + 1)
        MbridgeCompat.acquireSession(context)
        ZZS5.instance.updateUserInfo()
        MainThreadRunner.runOnMainThread {
            val adUnitIdInt = adUnitId.split("~")
            if (adUnitIdInt.size == 2 &&
                !isRewardedAdCalled.getAndSet(true) // set if no one is already running
            ) {
                try {
                    val rewardedVideoHandler =
                        MBRewardVideoHandler(
                            context,
                            adUnitIdInt[0],
                            adUnitIdInt[1]
                        )

                    // RewardListenerBridge gets the handler twice, once as target and once as the
                    // last argument, plus a load listener and a RewardedUserListener for the
                    // reward events seen during loading.
                    RewardListenerBridge.attachRewardListener(
                        rewardedVideoHandler,
                        RewardedVideoLoadListener(
                            rewardedVideoHandler,
                            counter,
                            fastExit,
                            crackleAdListener,
                            price,
                            context,
                            this,
                            index,
                            crackleId,
                            onPaidEvent,
                            AdFormat.RI
                        ),
                        RewardedUserListener(),
                        rewardedVideoHandler
                    )

                    // As in loadInterstitialAd, the mute state is applied once, before load().
                    if (AdConfig.muted.get()) rewardedVideoHandler.playVideoMute(1)
                    rewardedVideoHandler.load()
                } catch (t: Throwable) {
                    isRewardedAdCalled.set(false)
                    if (counter.decrementAndGet() == 0 && !fastExit.get()) {
                        crackleAdListener.onAdFailedToLoad(
                            AdsError(-1, "Internal Error")
                        )
                    }
                    ErrorReporter.report(
                        t.stackTraceToString(),
                        "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.1"
                    )
                }
            } else {
                // Besides the counted failure, this path reports the full adUnitId and the bid.
                if (counter.decrementAndGet() == 0 && !fastExit.get()) {
                    crackleAdListener.onAdFailedToLoad(
                        AdsError(-1, "Internal Error")
                    )
                }
                ErrorReporter.report(
                    "adUnitIdRewarded=$adUnitId&d=$bid",
                    "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.1"
                )
            }
            // Only AdFormat.AO add-ons are loaded; any other key counts as one failed attempt.
            for ((key, value) in mediations) {
                val adUnitIdAddOn = value.split("~")
                when (key) {
                    is AdFormat.AO -> {
                        if (adUnitIdAddOn.size == 2 &&
                            !isAppOpenAdCalled.getAndSet(true) // set if no one is already running
                        ) {
                            try {
                                val splashHandler =
                                    MBSplashHandler(adUnitIdAddOn[0], adUnitIdAddOn[1])
                                splashHandler.setSplashLoadListener(
                                    AppOpenLoadListener(
                                        price,
                                        splashHandler,
                                        context,
                                        this,
                                        index,
                                        crackleId,
                                        onPaidEvent,
                                        fastExit,
                                        crackleAdListener,
                                        counter,
                                        AdFormat.RI
                                    )
                                )
                                splashHandler.preLoad()
                            } catch (t: Throwable) {
                                isAppOpenAdCalled.set(false)
                                if (counter.decrementAndGet() == 0 && !fastExit.get()) {
                                    crackleAdListener.onAdFailedToLoad(
                                        AdsError(-1, "Internal Error")
                                    )
                                }
                                ErrorReporter.report(
                                    t.stackTraceToString(),
                                    "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.1"
                                )
                            }
                        } else {
                            // The report names the main adUnitId, not the add-on value, together
                            // with the bid.
                            ErrorReporter.report(
                                "adUnitIdAppOpen=$adUnitId&d=$bid",
                                "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.1"
                            )
                            if (counter.decrementAndGet() == 0 && !fastExit.get()) {
                                crackleAdListener.onAdFailedToLoad(
                                    AdsError(-1, "Internal Error")
                                )
                            }
                        }
                    }

                    else -> {
                        if (counter.decrementAndGet() == 0 && !fastExit.get()) {
                            crackleAdListener.onAdFailedToLoad(
                                AdsError(-1, "Internal Error")
                            )
                        }
                        ErrorReporter.report(
                            "UnsupportedLoadInRwdInt?$key&adUnitAddOn=$adUnitIdAddOn",
                            "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.1"
                        )
                    }
                }
            }
            MainThreadRunner.runBackgroundTaskWithDelay(
                { MbridgeCompat.releaseSession(context) },
                AdConfig.delay
            )
        }
    }

    /**
     * Mirrors showInterstitialAd for rewarded-interstitial ads. A video handler gets
     * RewardedIntShowListener plus a RewardedUserRewardAction bound to the caller's reward
     * listener. A splash handler from the app-open add-on goes through showFullScreenAd with
     * AppOpenRewardedInterstitialShowAction, which also receives the reward listener.
     */
    override fun showRewardedInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        onShown: () -> Unit,
        onPaidEvent: (revenue: Double) -> Unit,
        index: Int
    ) {
        MainThreadRunner.runOnMainThread {
            try {
                if (ad is MBRewardVideoHandler) {
                    try {
                        if (ad.isReady) {
                            // Both the show listener and the reward action are attached before
                            // show(), so no event from the show is missed.
                            RewardListenerBridge.attachRewardListener(
                                ad,
                                RewardedIntShowListener(
                                    crackleAdListener,
                                    ad,
                                    onShown,
                                    this
                                ),
                                RewardedUserRewardAction(crackleUserRewardListener),
                                ad
                            )
                            ad.show()
                            return@runOnMainThread
                        } else {
                            // A handler that is not ready gives back the rewarded flag and drops
                            // its cache before the failure tail runs.
                            isRewardedAdCalled.set(false)
                            ad.clearVideoCache()
                            ErrorReporter.report(
                                "RwdAdNotReadyInRwdInt?${ad.isReady}&ad=$ad",
                                "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.1"
                            )
                        }
                    } catch (t: Throwable) {
                        isRewardedAdCalled.set(false)
                        ErrorReporter.report(
                            t.stackTraceToString(),
                            "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.1"
                        )
                    }
                } else if (ad is MBSplashHandler) {
                    try {
                        if (ad.isReady) {
                            ErrorReporter.showFullScreenAd(
                                activity,
                                name,
                                null,
                                AppOpenRewardedInterstitialShowAction(
                                    ad,
                                    null,
                                    onShown,
                                    crackleAdListener,
                                    this,
                                    crackleUserRewardListener
                                )
                            )
                            return@runOnMainThread
                        } else {
                            isAppOpenAdCalled.set(false)
                            ad.onDestroy()
                            ErrorReporter.report(
                                "AOAdNotReadyInRwdInt?${ad.isReady}&ad=$ad",
                                "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.1"
                            )
                        }
                    } catch (t: Throwable) {
                        isAppOpenAdCalled.set(false)
                        ErrorReporter.report(
                            t.stackTraceToString(),
                            "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.1"
                        )
                    }
                } else {
                    ErrorReporter.report(
                        "UnsupportedShowInRwdInt?$ad",
                        "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.1"
                    )
                }
            } catch (t: Throwable) {
                ErrorReporter.report(
                    t.stackTraceToString(),
                    "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.1"
                )
            }
            // Every path that did not return ends here.
            crackleAdListener.onAdFailedToShow(
                AdsError(-1, "Internal Error")
            )
        }
    }

    /**
     * Same type dispatch as destroyInterstitialAd, releasing the rewarded flag for a video
     * handler.
     */
    override fun destroyRewardedInterstitialAd(ad: Any) {
        try {
            if (ad is MBRewardVideoHandler) {
                isRewardedAdCalled.set(false)
                ad.clearVideoCache()
            } else if (ad is MBSplashHandler) {
                isAppOpenAdCalled.set(false)
                ad.onDestroy()
            }
        } catch (t: Throwable) {
            ErrorReporter.report(
                t.stackTraceToString(),
                "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.1"
            )
        }
    }

    /**
     * False only while both the rewarded and app-open flags are set.
     */
    override val isRewardedSupported: Boolean
        get() = !isRewardedAdCalled.get() || !isAppOpenAdCalled.get()

    /**
     * Same flow as loadRewardedInterstitialAd. RewardedVideoLoadListener and AppOpenLoadListener
     * are built without a format argument, and a skipped main unit or add-on is only counted, not
     * reported.
     */
    override fun loadRewardedAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        onImpression: () -> Unit,
        onPaidEvent: (revenue: Double) -> Unit,
        price: Double,
        bid: Any,
        mediations: Map<AdFormat, String>,
        timeout: Long,
        extras: Bundle,
        index: Int,
        crackleId: String
    ) {
        if (isRewardedAdCalled.get() && mediations.isEmpty() && isAppOpenAdCalled.get()) {
            crackleAdListener.onAdFailedToLoad(AdsError(-1, "Internal Error"))
            return
        }
        val fastExit = AtomicBoolean(false)
        val counter = AtomicInteger(mediations.size + 1)
        MbridgeCompat.acquireSession(context)
        ZZS5.instance.updateUserInfo()
        MainThreadRunner.runOnMainThread {
            val adUnitIdInt = adUnitId.split("~")
            if (adUnitIdInt.size == 2 &&
                !isRewardedAdCalled.getAndSet(true) // set if no one is already running
            ) {
                try {
                    val rewardedVideoHandler =
                        MBRewardVideoHandler(
                            context,
                            adUnitIdInt[0],
                            adUnitIdInt[1]
                        )

                    // The reward listeners are attached before load(), in the same order as in the
                    // rewarded-interstitial load.
                    RewardListenerBridge.attachRewardListener(
                        rewardedVideoHandler,
                        RewardedVideoLoadListener(
                            rewardedVideoHandler,
                            counter,
                            fastExit,
                            crackleAdListener,
                            price,
                            context,
                            this,
                            index,
                            crackleId,
                            onPaidEvent
                        ),
                        RewardedUserListener(),
                        rewardedVideoHandler
                    )

                    if (AdConfig.muted.get()) rewardedVideoHandler.playVideoMute(1)
                    rewardedVideoHandler.load()
                } catch (t: Throwable) {
                    isRewardedAdCalled.set(false)
                    if (counter.decrementAndGet() == 0 && !fastExit.get()) {
                        crackleAdListener.onAdFailedToLoad(
                            AdsError(-1, "Internal Error")
                        )
                    }
                    ErrorReporter.report(
                        t.stackTraceToString(),
                        "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.1"
                    )
                }
            } else if (counter.decrementAndGet() == 0 && !fastExit.get()) {
                crackleAdListener.onAdFailedToLoad(
                    AdsError(-1, "Internal Error")
                )
            }
            for ((key, value) in mediations) {
                val adUnitIdAddOn = value.split("~")
                when (key) {
                    is AdFormat.AO -> {
                        if (adUnitIdAddOn.size == 2 &&
                            !isAppOpenAdCalled.getAndSet(true) // set if no one is already running
                        ) {
                            try {
                                val splashHandler =
                                    MBSplashHandler(adUnitIdAddOn[0], adUnitIdAddOn[1])
                                splashHandler.setSplashLoadListener(
                                    AppOpenLoadListener(
                                        price,
                                        splashHandler,
                                        context,
                                        this,
                                        index,
                                        crackleId,
                                        onPaidEvent,
                                        fastExit,
                                        crackleAdListener,
                                        counter
                                    )
                                )
                                splashHandler.preLoad()
                            } catch (t: Throwable) {
                                isAppOpenAdCalled.set(false)
                                if (counter.decrementAndGet() == 0 && !fastExit.get()) {
                                    crackleAdListener.onAdFailedToLoad(
                                        AdsError(-1, "Internal Error")
                                    )
                                }
                                ErrorReporter.report(
                                    t.stackTraceToString(),
                                    "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.1"
                                )
                            }
                        } else {
                            if (counter.decrementAndGet() == 0 && !fastExit.get()) {
                                crackleAdListener.onAdFailedToLoad(
                                    AdsError(-1, "Internal Error")
                                )
                            }
                        }
                    }

                    else -> {
                        if (counter.decrementAndGet() == 0 && !fastExit.get()) {
                            crackleAdListener.onAdFailedToLoad(
                                AdsError(-1, "Internal Error")
                            )
                        }
                        ErrorReporter.report(
                            "UnsupportedLoadInRwd?$key&adUnitAddOn=$adUnitIdAddOn",
                            "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.1"
                        )
                    }
                }
            }
            MainThreadRunner.runBackgroundTaskWithDelay(
                { MbridgeCompat.releaseSession(context) },
                AdConfig.delay
            )
        }
    }

    /**
     * Same show dispatch as showRewardedInterstitialAd, with RewardedShowListener and
     * AppOpenRewardedShowAction instead.
     */
    override fun showRewardedAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        onShown: () -> Unit,
        onPaidEvent: (revenue: Double) -> Unit,
        index: Int
    ) {
        MainThreadRunner.runOnMainThread {
            try {
                if (ad is MBRewardVideoHandler) {
                    try {
                        if (ad.isReady) {
                            RewardListenerBridge.attachRewardListener(
                                ad,
                                RewardedShowListener(
                                    crackleAdListener,
                                    ad,
                                    onShown,
                                    this
                                ),
                                RewardedUserRewardAction(crackleUserRewardListener),
                                ad
                            )
                            ad.show()
                            return@runOnMainThread
                        } else {
                            isRewardedAdCalled.set(false)
                            ad.clearVideoCache()
                            ErrorReporter.report(
                                "RwdAdNotReadyInRwd?${ad.isReady}&ad=$ad",
                                "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.1"
                            )
                        }
                    } catch (t: Throwable) {
                        isRewardedAdCalled.set(false)
                        ErrorReporter.report(
                            t.stackTraceToString(),
                            "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.1"
                        )
                    }
                } else if (ad is MBSplashHandler) {
                    try {
                        if (ad.isReady) {
                            ErrorReporter.showFullScreenAd(
                                activity,
                                name,
                                null,
                                AppOpenRewardedShowAction(
                                    ad,
                                    null,
                                    onShown,
                                    crackleAdListener,
                                    this,
                                    crackleUserRewardListener
                                )
                            )
                            return@runOnMainThread
                        } else {
                            isAppOpenAdCalled.set(false)
                            ad.onDestroy()
                            ErrorReporter.report(
                                "AOAdNotReadyInRwd?${ad.isReady}&ad=$ad",
                                "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.1"
                            )
                        }
                    } catch (t: Throwable) {
                        isAppOpenAdCalled.set(false)
                        ErrorReporter.report(
                            t.stackTraceToString(),
                            "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.1"
                        )
                    }
                } else {
                    ErrorReporter.report(
                        "UnsupportedShowInRwd?$ad",
                        "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.1"
                    )
                }
            } catch (t: Throwable) {
                ErrorReporter.report(
                    t.stackTraceToString(),
                    "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.1"
                )
            }
            crackleAdListener.onAdFailedToShow(
                AdsError(-1, "Internal Error")
            )
        }
    }

    /**
     * Same type dispatch and flag release as destroyRewardedInterstitialAd.
     */
    override fun destroyRewardedAd(ad: Any) {
        try {
            if (ad is MBRewardVideoHandler) {
                isRewardedAdCalled.set(false)
                ad.clearVideoCache()
            } else if (ad is MBSplashHandler) {
                isAppOpenAdCalled.set(false)
                ad.onDestroy()
            }
        } catch (t: Throwable) {
            ErrorReporter.report(
                t.stackTraceToString(),
                "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.1"
            )
        }
    }

    override val isCachingSupported = true

    /**
     * Add-on unit ids are refused for every banner format listed and for AdFormat.I, R and RI. Any
     * other format, such as AdFormat.AO or AdFormat.N, gets true.
     */
    override fun isAddOnAdUnitIdSupported(adFormat: AdFormat) =
        !(adFormat is AdFormat.B || adFormat is AdFormat.LB ||
                adFormat is AdFormat.RB || adFormat is AdFormat.LeB ||
                adFormat is AdFormat.AB || adFormat is AdFormat.I ||
                adFormat is AdFormat.R || adFormat is AdFormat.RI)

    /**
     * Maps a format to the SDK's BannerSize, whose first argument is a size-type code. For
     * example, AdFormat.LeB gives 728x90 and AdFormat.RB gives 300x250. Custom formats CB and CU
     * take their own w and h. Any format not listed falls back to 320x50, the same as AdFormat.B.
     */
    private fun getMintegralBannerSize(adFormat: AdFormat): BannerSize = when (adFormat) {
        is AdFormat.B, is AdFormat.U, is AdFormat.AB, is AdFormat.AU -> BannerSize(
            4,
            320,
            50
        )

        is AdFormat.LB, is AdFormat.LU -> BannerSize(
            1,
            320,
            90
        )

        AdFormat.RB, AdFormat.RU -> BannerSize(
            2,
            300,
            250
        )

        AdFormat.LeB, AdFormat.LeU -> BannerSize(
            3,
            728,
            90
        )

        is AdFormat.CB -> BannerSize(
            5,
            adFormat.w,
            adFormat.h
        )

        is AdFormat.CU -> BannerSize(
            5,
            adFormat.w,
            adFormat.h
        )

        else -> BannerSize(
            4,
            320,
            50
        )
    }

    /**
     * Every format is accepted; unknown ones get the 320x50 fallback size.
     */
    override fun isBannerAdSupported(adFormat: AdFormat) = true

    /**
     * With useSameAdUnitEnabled a fresh AdFormat.B() is used; otherwise the first requested format
     * is used, so an empty adFormat list throws here. bid, timeout and extras are dropped before
     * the private overload.
     */
    override fun loadBannerAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        onImpression: () -> Unit,
        onPaidEvent: (revenue: Double) -> Unit,
        price: Double,
        bid: Any,
        mediations: Map<AdFormat, String>,
        timeout: Long,
        extras: Bundle,
        index: Int,
        useSameAdUnitEnabled: Boolean,
        crackleId: String,
        adTag: String
    ) = loadBannerAd(
        context,
        adUnitId,
        if (useSameAdUnitEnabled) AdFormat.B() else adFormat[0],
        crackleAdViewAdListener,
        onImpression,
        onPaidEvent,
        price,
        mediations,
        index,
        crackleId,
        adTag
    )

    /**
     * Loads a banner from adUnitId and, for each AdFormat.N add-on, a native ad that can fill the
     * banner slot. All attempts share isAdLoaded and adFailedCounter, and the first listener to
     * succeed decides the result.
     */
    private fun loadBannerAd(
        context: Context,
        adUnitId: String,
        adFormat: AdFormat,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        onImpression: () -> Unit,
        onPaidEvent: (revenue: Double) -> Unit,
        price: Double,
        mediations: Map<AdFormat, String>,
        index: Int,
        crackleId: String,
        adTag: String
    ) {
        val isAdLoaded = AtomicBoolean(false)
        // Same counting as the full-screen loads. For example, one native add-on gives 2, and a
        // malformed banner id plus a failed native load reaches 0 with one onAdFailedToLoad,
        // unless isAdLoaded is set by then. Banners claim no flag, so several can load at once.
        val adFailedCounter = AtomicInteger(mediations.size + 1)
        MbridgeCompat.acquireSession(context)
        ZZS5.instance.updateUserInfo()
        MainThreadRunner.runOnMainThread {
            // Shared with the listeners, which may update it
            val adTagRef = Ref.ObjectRef<String>()
            adTagRef.element = adTag
            val adUnitIdBanner = adUnitId.split("~")
            if (adUnitIdBanner.size == 2) {
                try {
                    val bannerView = MBBannerView(context)
                    val bannerSize = getMintegralBannerSize(adFormat)
                    // A refresh time of 0 is set before init and load.
                    bannerView.setRefreshTime(0)
                    // The first part of the split id is the placement and the second is the unit,
                    // as in the other loads.
                    bannerView.init(bannerSize, adUnitIdBanner[0], adUnitIdBanner[1])
                    bannerView.setBannerAdListener(
                        BannerLoadListener(
                            bannerView,
                            adFailedCounter,
                            isAdLoaded,
                            crackleAdViewAdListener,
                            adTagRef,
                            context,
                            price,
                            bannerSize,
                            this,
                            adFormat,
                            index,
                            crackleId,
                            onPaidEvent,
                            onImpression
                        )
                    )
                    bannerView.load()
                } catch (t: Throwable) {
                    if (adFailedCounter.decrementAndGet() == 0 && !isAdLoaded.get()) {
                        crackleAdViewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                    }
                    ErrorReporter.report(
                        t.stackTraceToString(),
                        "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.1"
                    )
                }
            } else {
                if (adFailedCounter.decrementAndGet() == 0 && !isAdLoaded.get()) {
                    crackleAdViewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                }
                ErrorReporter.report(
                    "adUnitIdBanner=$adUnitId&c=$price",
                    "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.1"
                )
            }
            if (mediations.isNotEmpty()) {
                for ((key, value) in mediations) {
                    val adUnitIdAddOn = value.split("~")
                    // Only native add-ons are loaded. Any other key is reported as unknown and
                    // counted as failed.
                    if (key is AdFormat.N) {
                        if (adUnitIdAddOn.size == 2) {
                            try {
                                val nativeProperties =
                                    MBNativeHandler.getNativeProperties(adUnitIdAddOn[0], adUnitIdAddOn[1])
                                val nativeHandler = MBNativeHandler(nativeProperties, context)
                                nativeHandler.setAdListener(
                                    BannerNativeLoadListener(
                                        crackleAdViewAdListener,
                                        nativeHandler,
                                        adFailedCounter,
                                        isAdLoaded,
                                        adTagRef,
                                        context,
                                        price,
                                        adFormat,
                                        this,
                                        index,
                                        crackleId,
                                        onPaidEvent,
                                        onImpression
                                    )
                                )
                                nativeHandler.load()
                            } catch (t: Throwable) {
                                ErrorReporter.report(
                                    t.stackTraceToString(),
                                    "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.1"
                                )
                                if (adFailedCounter.decrementAndGet() == 0 && !isAdLoaded.get()) {
                                    crackleAdViewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                                }
                            }
                        } else {
                            ErrorReporter.report(
                                "adUnitIdBannerNative=$value&c=$price",
                                "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.1"
                            )
                            if (adFailedCounter.decrementAndGet() == 0 && !isAdLoaded.get()) {
                                crackleAdViewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                            }
                        }
                    } else {
                        ErrorReporter.report(
                            "UnknownAdFormatToShowInBanner=$key&c=$price",
                            "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.1"
                        )
                        if (adFailedCounter.decrementAndGet() == 0 && !isAdLoaded.get()) {
                            crackleAdViewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                        }
                    }
                }
            }
        }
        // Unlike the other loads, the release is scheduled right after the main-thread work is
        // posted, not from inside it, so AdConfig.delay is counted from the call.
        MainThreadRunner.runBackgroundTaskWithDelay(
            { MbridgeCompat.releaseSession(context) },
            AdConfig.delay
        )
    }

    /**
     * Accepts a banner view, a ViewGroup whose first child is a banner view, or a native handler
     * from a native add-on. Both ViewGroup checks run, so either arrangement is released. Anything
     * else is only reported.
     */
    override fun destroyBannerAd(any: Any) {
        MainThreadRunner.runOnMainThread {
            try {
                if (any is ViewGroup) {
                    val childAt = any.getChildAt(0)
                    if (childAt is MBBannerView) {
                        childAt.release()
                    }
                    if (any is MBBannerView) {
                        any.release()
                    }
                } else if (any is MBNativeHandler) {
                    any.release()
                } else {
                    ErrorReporter.report(
                        "anyDestroyBanner=$any",
                        "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.1"
                    )
                }
            } catch (t: Throwable) {
                ErrorReporter.report(
                    t.stackTraceToString(),
                    "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.1"
                )
            }
        }
    }

    override val isNativeAdSupported = true

    /**
     * The public entry always uses AdFormat.N. bid, timeout and extras are not used.
     */
    override fun loadNativeAd(
        context: Context,
        adUnitId: String,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        onImpression: () -> Unit,
        onPaidEvent: (revenue: Double) -> Unit,
        price: Double,
        bid: Any,
        timeout: Long,
        extras: Bundle,
        index: Int,
        crackleId: String,
        adTag: String
    ) = loadNativeAd(
        context,
        adUnitId,
        AdFormat.N,
        crackleAdViewAdListener,
        onImpression,
        onPaidEvent,
        price,
        index,
        crackleId,
        adTag
    )

    /**
     * Loads one native ad from a "placement~unit" id. Success returns after scheduling the session
     * release. A malformed id or an exception falls through to one onAdFailedToLoad and the same
     * release, so exactly one release is scheduled on every path.
     */
    private fun loadNativeAd(
        context: Context,
        adUnitId: String,
        adFormat: AdFormat,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        onImpression: () -> Unit,
        onPaidEvent: (revenue: Double) -> Unit,
        price: Double,
        index: Int,
        crackleId: String,
        adTag: String
    ) {
        MbridgeCompat.acquireSession(context)
        ZZS5.instance.updateUserInfo()
        MainThreadRunner.runOnMainThread {
            try {
                // Shared with the listener, which may update it
                val adTagRef = Ref.ObjectRef<String>()
                adTagRef.element = adTag
                val adUnitIdNative = adUnitId.split("~")
                if (adUnitIdNative.size == 2) {
                    val nativeProperties =
                        MBNativeHandler.getNativeProperties(adUnitIdNative[0], adUnitIdNative[1])
                    val nativeHandler = MBNativeHandler(nativeProperties, context)
                    nativeHandler.setAdListener(
                        NativeAdLoadListener(
                            crackleAdViewAdListener,
                            nativeHandler,
                            adTagRef,
                            price,
                            context,
                            this,
                            adFormat,
                            index,
                            crackleId,
                            onPaidEvent,
                            onImpression
                        )
                    )
                    nativeHandler.load()
                    MainThreadRunner.runBackgroundTaskWithDelay(
                        { MbridgeCompat.releaseSession(context) },
                        AdConfig.delay
                    )
                    return@runOnMainThread
                }
                ErrorReporter.report(
                    "adUnitIdNative=$adUnitId&c=$price",
                    "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.1"
                )
            } catch (t: Throwable) {
                ErrorReporter.report(
                    t.stackTraceToString(),
                    "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.1"
                )
            }
            // Reached after a malformed id or an exception; there is no retry.
            crackleAdViewAdListener.onAdFailedToLoad(getInternalErrorMsg())
            MainThreadRunner.runBackgroundTaskWithDelay(
                { MbridgeCompat.releaseSession(context) },
                AdConfig.delay
            )
        }
    }

    /**
     * Fills the publisher layout named by the binder with campaign data and returns it inside a
     * FrameLayout with the SDK's AdChoice badge on top. A binder id of -1 means the view is
     * absent, and that part is skipped. Each part has its own try, so one missing or mistyped view
     * does not stop the others.
     */
    override fun showNativeAd(
        context: Context,
        ad: CrackleNativeAd,
        crackleNativeAdViewBinder: CrackleNativeAdViewBinder
    ): ViewGroup {
        try {
            val campaign = ad.ad
            // This cast runs before the Campaign check. A loader that is not an MBNativeHandler
            // throws, and the outer catch then returns an empty FrameLayout.
            val nativeHandler = ad.adLoader as MBNativeHandler
            if (campaign is Campaign) {
                val layout = FrameLayout(context)
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the container fills its parent and
                // the badge keeps its own size at the top end.
                layout.layoutParams = FrameLayout.LayoutParams(-1, -1)
                val view = LayoutInflater.from(context).inflate(crackleNativeAdViewBinder.layoutResourceId, null)
                val adChoice = MBAdChoice(context)
                adChoice.setCampaign(campaign)
                val adChoiceParams = FrameLayout.LayoutParams(-2, -2)
                adChoiceParams.gravity = Gravity.TOP or Gravity.END
                adChoice.layoutParams = adChoiceParams
                if (crackleNativeAdViewBinder.mediaContentViewGroupId != -1) {
                    try {
                        val mediaGroup = view.findViewById<FrameLayout>(crackleNativeAdViewBinder.mediaContentViewGroupId)
                        // The media choice follows the same priority as convertToCrackleNativeAd:
                        // video, then image URL loaded in the background, then bigDrawable. If
                        // none applies, the group keeps its contents.
                        if (campaign.videoLength != 0) {
                            val mediaView = MBMediaView(context)
                            mediaView.setNativeAd(campaign)
                            mediaGroup?.removeAllViews()
                            mediaGroup?.addView(mediaView)
                        } else if (campaign.imageUrl.isNotEmpty()) {
                            val imageView = ImageView(context)
                            getImageBitmap(imageView, campaign.imageUrl)
                            mediaGroup.removeAllViews()
                            mediaGroup.addView(imageView)
                        } else if (campaign.bigDrawable != null) {
                            val imageView = ImageView(context)
                            imageView.setImageDrawable(campaign.bigDrawable)
                            mediaGroup.removeAllViews()
                            mediaGroup.addView(imageView)
                        }
                        // The media group is registered for clicks whatever media was placed in
                        // it.
                        nativeHandler.registerView(mediaGroup, campaign)
                    } catch (t: Throwable) {
                        ErrorReporter.report(
                            t.stackTraceToString(),
                            "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.1"
                        )
                    }
                }
                if (crackleNativeAdViewBinder.iconImageViewId != -1) {
                    try {
                        val icon = view.findViewById<ImageView>(crackleNativeAdViewBinder.iconImageViewId)
                        if (campaign.iconUrl.isNotEmpty()) {
                            getImageBitmap(icon, campaign.iconUrl)
                            // Here the outer layout is registered, not the icon view. At this
                            // point it has no children yet; view and adChoice are added at the
                            // end.
                            nativeHandler.registerView(layout, campaign)
                        } else if (campaign.iconDrawable != null) {
                            icon.setImageDrawable(campaign.iconDrawable)
                            nativeHandler.registerView(layout, campaign)
                        } else {
                            // With no icon URL or drawable the icon is removed from layout with
                            // GONE, while the other parts below use INVISIBLE and keep their
                            // space.
                            icon.visibility = View.GONE
                        }
                    } catch (t: Throwable) {
                        ErrorReporter.report(
                            t.stackTraceToString(),
                            "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.1"
                        )
                    }
                }
                if (crackleNativeAdViewBinder.starRatingContentViewGroupId != -1) {
                    try {
                        val ratingGroup =
                            view.findViewById<ViewGroup>(crackleNativeAdViewBinder.starRatingContentViewGroupId)
                        val rating = campaign.rating.toFloat()
                        // Only ratings from 3.0 to 5.0 inclusive are drawn as a small five-star
                        // bar. For example, 4.5 shows 4.5 stars, while 2.9 hides the whole group.
                        if (rating in 3.0f..5.0f) {
                            val ratingBar = RatingBar(context, null, android.R.attr.ratingBarStyleSmall)
                            ratingBar.numStars = 5
                            ratingBar.rating = campaign.rating.toFloat()
                            ratingGroup.removeAllViews()
                            ratingGroup.addView(ratingBar)
                            nativeHandler.registerView(ratingGroup, campaign)
                        } else {
                            ratingGroup.visibility = View.INVISIBLE
                        }
                    } catch (t: Throwable) {
                        ErrorReporter.report(
                            t.stackTraceToString(),
                            "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.1"
                        )
                    }
                }
                if (crackleNativeAdViewBinder.headlineTextViewId != -1) {
                    try {
                        val headline = view.findViewById<TextView>(crackleNativeAdViewBinder.headlineTextViewId)
                        // An empty app name hides the headline; otherwise the text is set and the
                        // view registered for clicks.
                        if (campaign.appName.isEmpty()) {
                            headline.visibility = View.INVISIBLE
                        } else {
                            headline.text = campaign.appName
                            nativeHandler.registerView(headline, campaign)
                        }
                    } catch (t: Throwable) {
                        ErrorReporter.report(
                            t.stackTraceToString(),
                            "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.1"
                        )
                    }
                }
                if (crackleNativeAdViewBinder.bodyTextViewId != -1) {
                    try {
                        val body = view.findViewById<TextView>(crackleNativeAdViewBinder.bodyTextViewId)
                        if (campaign.appDesc.isEmpty()) {
                            body.visibility = View.INVISIBLE
                        } else {
                            body.text = campaign.appDesc
                            nativeHandler.registerView(body, campaign)
                        }
                    } catch (t: Throwable) {
                        ErrorReporter.report(
                            t.stackTraceToString(),
                            "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.1"
                        )
                    }
                }
                if (crackleNativeAdViewBinder.callToActionButtonId != -1) {
                    try {
                        val callToAction = view.findViewById<View>(crackleNativeAdViewBinder.callToActionButtonId)
                        // A call-to-action that is not a TextView is only registered, and only if
                        // the campaign has call text. A TextView also gets the text. Without call
                        // text, either kind is hidden.
                        if (callToAction !is TextView && !campaign.adCall.isNullOrEmpty()) {
                            nativeHandler.registerView(callToAction, campaign)
                        } else if (callToAction is TextView) {
                            if (!campaign.adCall.isNullOrEmpty()) {
                                callToAction.text = campaign.adCall
                                nativeHandler.registerView(callToAction, campaign)
                            } else {
                                callToAction.visibility = View.INVISIBLE
                            }
                        } else {
                            callToAction.visibility = View.INVISIBLE
                        }
                    } catch (t: Throwable) {
                        ErrorReporter.report(
                            t.stackTraceToString(),
                            "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.1"
                        )
                    }
                }
                if (crackleNativeAdViewBinder.advertiserTextViewId != -1) {
                    try {
                        // The advertiser view is always hidden, because nothing from the campaign
                        // fills it.
                        view.findViewById<TextView>(crackleNativeAdViewBinder.advertiserTextViewId).visibility =
                            View.INVISIBLE
                    } catch (t: Throwable) {
                        ErrorReporter.report(
                            t.stackTraceToString(),
                            "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.1"
                        )
                    }
                }
                // The inflated view goes in first and the badge second; bringToFront keeps the
                // badge above the ad content.
                layout.removeAllViews()
                layout.addView(view)
                layout.addView(adChoice)
                adChoice.bringToFront()
                return layout
            }
        } catch (t: Throwable) {
            ErrorReporter.report(
                t.stackTraceToString(),
                "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.1"
            )
        }
        // Returned when the ad is not a Campaign or setup threw, so the caller still gets a view.
        return FrameLayout(context)
    }

    /**
     * Only registers container and clickableViews with the native handler, on the main thread. The
     * posted work may run after this method returns. The returned FrameLayout is new and empty,
     * not the container. mainView and mediaView are not used.
     */
    override fun showMaxNativeAd(
        context: Context,
        ad: CrackleNativeAd,
        mainView: View?,
        container: ViewGroup,
        mediaView: View?,
        clickableViews: List<View>
    ): ViewGroup {
        MainThreadRunner.runOnMainThread {
            try {
                val campaign = ad.ad
                val adLoader = ad.adLoader
                if (campaign is Campaign && adLoader is MBNativeHandler) {
                    adLoader.registerView(container, clickableViews, campaign)
                } else {
                    ErrorReporter.report(
                        "adMaxNative=$ad",
                        "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.1"
                    )
                }
            } catch (t: Throwable) {
                ErrorReporter.report(
                    t.stackTraceToString(),
                    "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.1"
                )
            }
        }
        return FrameLayout(context)
    }

    /**
     * Releases the native handler. Any other loader is only reported.
     */
    override fun destroyNativeAd(ad: CrackleNativeAd) {
        try {
            val adLoader = ad.adLoader
            if (adLoader is MBNativeHandler) {
                adLoader.release()
            } else {
                ErrorReporter.report(
                    "adDestroyNative=$ad",
                    "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.1"
                )
            }
        } catch (t: Throwable) {
            ErrorReporter.report(
                t.stackTraceToString(),
                "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.1"
            )
        }
    }

    /**
     * A non-empty nativeAdId takes priority: it loads a native ad with that id and the first
     * requested format, and adUnitId and mediations are not used. Otherwise a banner is loaded,
     * with AdFormat.U() when the same unit is used. The first format is read in the native branch
     * and in the banner branch without same-unit, so those paths throw on an empty list.
     */
    override fun loadUnifiedAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        onImpression: () -> Unit,
        onPaidEvent: (revenue: Double) -> Unit,
        price: Double,
        bid: Any,
        mediations: Map<AdFormat, String>,
        timeout: Long,
        extras: Bundle,
        index: Int,
        useSameAdUnitEnabled: Boolean,
        crackleId: String,
        nativeAdId: String,
        adTag: String
    ) {
        if (nativeAdId.isNotEmpty()) {
            loadNativeAd(
                context,
                nativeAdId,
                adFormat[0],
                crackleAdViewAdListener,
                onImpression,
                onPaidEvent,
                price,
                index,
                crackleId,
                adTag
            )
        } else {
            loadBannerAd(
                context,
                adUnitId,
                if (useSameAdUnitEnabled) AdFormat.U() else adFormat[0],
                crackleAdViewAdListener,
                onImpression,
                onPaidEvent,
                price,
                mediations,
                index,
                crackleId,
                adTag
            )
        }
    }

    /**
     * WebView registration does nothing for this adapter.
     */
    override fun registerWebView(webView: WebView) {
    }

    /**
     * No bid is requested and crackleInAppListener is never called; isBidSupported is false.
     */
    override fun getBid(
        context: Context,
        adUnitId: String,
        adFormat: AdFormat,
        tmax: Double,
        mediations: Map<AdFormat, String>,
        useSameAdUnitEnabled: Boolean,
        crackleId: String,
        crackleInAppListener: BidListener
    ) {
        // not supported operation
    }

    /**
     * Init is required, which routes the mediation layer through init and thus ZZS5 before loads.
     */
    override val isInitRequired = true

    override val isCompatibleWithPublisher = true

    /**
     * Always 0.
     */
    override fun canPassKeyValueInReporting(): Int {
        return 0
    }

    override val isAdAttributionEnabled = true

    override val name = "12"

    /**
     * Reads the static SDK_VERSION field of MBConfiguration by reflection each time it is
     * accessed, making it accessible first. Any failure, such as a missing field or a value that
     * is not a String, leaves the fallback "MAL_17.0.91".
     */
    override val sdkVersion: String get() {
        var version = "MAL_17.0.91"
        try {
            val sdkVersionField = MBConfiguration::class.java.getDeclaredField("SDK_VERSION")
            sdkVersionField.isAccessible = true
            version = sdkVersionField.get(null) as String
        } catch (t: Throwable) {
            /* no-op */
        }
        return version
    }

    /**
     * Matches the av value hard-coded in the report tags.
     */
    override val adapterVersion = "1.2.4.1"
}
