/*
 * Connects the Google Mobile Ads SDK to the SSP interface. It reports capability flags, starts the
 * SDK, loads banner, native, unified and full-screen ads, stores each result through
 * ErrorReporter.cacheAd, and later shows or destroys the cached objects. Each public load method
 * hands off through MainThreadRunner to a private helper. The helper builds requests with
 * getAdManagerAdRequest and starts the main load plus any add-on loads listed in adUnitIds. Loads
 * that compete for one listener share an AtomicBoolean and an AtomicInteger: the first success
 * flips the flag, and the failure paths shown raise onAdFailedToLoad only once the count reaches
 * zero with nothing loaded. Show methods pick a path by the runtime type of the cached object, and
 * errors are caught where they occur and reported with reportTag.
 */
package tech.jalvalor.ads

import android.app.Activity
import android.content.Context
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
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlin.math.ceil
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.CrackleSettings
import tech.jalvalor.core_sdk.R
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.BidListener
import tech.jalvalor.core_sdk.core.ErrorReporter
import tech.jalvalor.core_sdk.core.MainThreadRunner
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.core_sdk.ssp.SSP

/**
 * Every capability flag and version below is a getter computed on access, and the class keeps no
 * mutable fields. Per-request state such as load counters, loaded flags and request ids is created
 * inside the private load helpers and captured by the callbacks they register.
 */
class ZZS3 : SSP {

    companion object {
        /**
         * Single shared adapter object; since the class holds no per-request fields, reusing it
         * for several loads does not mix their state.
         */
        val instance = ZZS3()
    }

    /**
     * Network name passed to cacheAd, stored in every CrackleNativeAd, handed to showFullScreenAd
     * and placed in reportTag, so every report tag begins with ssp=s3.
     */
    override val name: String
        get() = "3"

    override val sdkVersion: String
        get() = MobileAds.getVersion().toString()

    override val adapterVersion: String
        get() = "1.2.4.3"

    /**
     * False, and getBid below does nothing, so prices reach this adapter only as the price
     * argument of the load methods, where getAdManagerAdRequest turns them into request targeting.
     */
    override val isBidSupported
        get() = false

    override val isCachingSupported
        get() = true

    override val isInterstitialSupported
        get() = true

    override val isNativeAdSupported
        get() = true

    override val isRewardedSupported
        get() = true

    override val isRewardedInterstitialSupported
        get() = true

    override val isAppOpenSupported
        get() = true

    override val isAdAttributionEnabled
        get() = false

    override val isInitRequired
        get() = false

    /**
     * Every AdFormat is accepted; for a format it does not list, toAdManagerAdSize falls back to
     * the standard banner size.
     */
    override fun isBannerAdSupported(adFormat: AdFormat) = true

    /**
     * Starts the SDK on a background task and returns at once; any throw inside is reported
     * through ErrorReporter and never reaches the caller.
     */
    override fun init(
        context: Context,
        appKey: String,
        classPath: String,
        initDelay: Int,
        crackleId: String,
        listener: () -> Unit
    ) {
        MainThreadRunner.runBackgroundTask {
            try {
                // The listener runs first, on the background task, before the child-directed
                // setting and MobileAds.initialize, so the caller is released without waiting for
                // SDK start-up. If the listener itself throws, the rest is skipped and only
                // reported.
                listener()

                // isChildUser is nullable: only an explicit true tags requests, while null and
                // false leave the current request configuration as it is.
                if (CrackleSettings.isChildUser == true) {
                    // The current configuration is copied through toBuilder, so other settings
                    // already on it are kept, and it is applied before initialize is called.
                    val requestConfiguration =
                        MobileAds.getRequestConfiguration().toBuilder()
                            .setTagForChildDirectedTreatment(
                                RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE
                            )
                            .build()
                    MobileAds.setRequestConfiguration(requestConfiguration)
                }
                // initialize is called without a completion listener, so nothing in this class
                // waits for SDK start-up to finish.
                MobileAds.initialize(context)
            } catch (e: Throwable) {
                ErrorReporter.report(e.stackTraceToString(), reportTag())
            }
        }
    }

    /**
     * True for exactly the ten AdFormat subtypes listed and false for any other, for example FSN
     * or N.
     */
    override fun isAddOnAdUnitIdSupported(adFormat: AdFormat) = (
            adFormat is AdFormat.B
                    || adFormat is AdFormat.LB
                    || adFormat is AdFormat.RB
                    || adFormat is AdFormat.LeB
                    || adFormat is AdFormat.CB
                    || adFormat is AdFormat.AB
                    || adFormat is AdFormat.I
                    || adFormat is AdFormat.R
                    || adFormat is AdFormat.RI
                    || adFormat is AdFormat.AO
            )

    /**
     * Forwards the volume to the SDK as a Float, so 0.5 becomes 0.5f. Any exception the SDK
     * throws, for example for a value it refuses, is dropped without a report.
     */
    override fun setAppVolume(context: Context, volume: Double) {
        val vol = volume.toFloat()
        try {
            MobileAds.setAppVolume(vol)
        } catch (e: Throwable) {
        }
    }

    /**
     * Hands off to bannerLoad on a background task. The outcome reaches the listener later, from
     * the handlers bannerLoad registers, and requestId becomes the base of the cache key.
     */
    override fun loadBannerAd(
        context: Context,
        adUnitId: String,
        adUnitFormat: List<AdFormat>,
        listener: CrackleAdViewAdListener,
        onImpression: () -> Unit,
        onPaidEvent: (Double) -> Unit,
        price: Double,
        data: Any,
        adUnitIds: Map<AdFormat, String>,
        timeout: Long,
        extra: Bundle,
        priority: Int,
        isCache: Boolean,
        collapsible: String,
        requestId: String
    ) {
        MainThreadRunner.runBackgroundTask {
            bannerLoad(
                adUnitIds, adUnitFormat, requestId, price, adUnitId,
                context, extra, listener, priority, collapsible, onPaidEvent, onImpression
            )
        }
    }

    /**
     * Runs nativeLoad on a background task with requestId as the base of the cache key. Unlike the
     * full-screen loaders, it has no add-on ad unit map and no shared load counter.
     */
    override fun loadNativeAd(
        context: Context,
        adUnitId: String,
        listener: CrackleAdViewAdListener,
        onImpression: () -> Unit,
        onPaidEvent: (Double) -> Unit,
        price: Double,
        data: Any,
        timeout: Long,
        extra: Bundle,
        priority: Int,
        collapsible: String,
        requestId: String
    ) {
        MainThreadRunner.runBackgroundTask {
            nativeLoad(
                requestId, context, adUnitId, price, extra,
                listener, priority, collapsible, onPaidEvent, onImpression
            )
        }
    }

    /**
     * Unlike banner and native loads, the four full-screen loaders run their helper on the main
     * thread through MainThreadRunner.runOnMainThread. appOpenLoad then moves any FSN add-on loads
     * onto background tasks.
     */
    override fun loadAppOpenAd(
        context: Context,
        adUnitId: String,
        listener: CrackleAdListener,
        onImpression: () -> Unit,
        onPaidEvent: (Double) -> Unit,
        price: Double,
        data: Any,
        adUnitIds: Map<AdFormat, String>,
        timeout: Long,
        extra: Bundle,
        priority: Int,
        collapsible: String
    ) {
        MainThreadRunner.runOnMainThread {
            appOpenLoad(
                adUnitIds, context, adUnitId, price, extra,
                priority, collapsible, listener, onPaidEvent, onImpression
            )
        }
    }

    /**
     * Same dispatch as loadAppOpenAd, into interstitialLoad, which starts add-on loads only for
     * FSN entries.
     */
    override fun loadInterstitialAd(
        context: Context,
        adUnitId: String,
        listener: CrackleAdListener,
        onImpression: () -> Unit,
        onPaidEvent: (Double) -> Unit,
        price: Double,
        data: Any,
        adUnitIds: Map<AdFormat, String>,
        timeout: Long,
        extra: Bundle,
        priority: Int,
        collapsible: String
    ) {
        MainThreadRunner.runOnMainThread {
            interstitialLoad(
                adUnitIds, context, adUnitId, price, extra,
                listener, priority, collapsible, onPaidEvent, onImpression
            )
        }
    }

    override fun loadRewardedAd(
        context: Context,
        adUnitId: String,
        listener: CrackleAdListener,
        onImpression: () -> Unit,
        onPaidEvent: (Double) -> Unit,
        price: Double,
        data: Any,
        adUnitIds: Map<AdFormat, String>,
        timeout: Long,
        extra: Bundle,
        priority: Int,
        collapsible: String
    ) {
        MainThreadRunner.runOnMainThread {
            rewardedLoad(
                adUnitIds, context, adUnitId, price, extra,
                listener, priority, collapsible, onPaidEvent, onImpression
            )
        }
    }

    override fun loadRewardedInterstitialAd(
        context: Context,
        adUnitId: String,
        listener: CrackleAdListener,
        onImpression: () -> Unit,
        onPaidEvent: (Double) -> Unit,
        price: Double,
        data: Any,
        adUnitIds: Map<AdFormat, String>,
        timeout: Long,
        extra: Bundle,
        priority: Int,
        collapsible: String
    ) {
        MainThreadRunner.runOnMainThread {
            rewardedInterstitialLoad(
                adUnitIds, context, adUnitId, price, extra,
                listener, priority, collapsible, onPaidEvent, onImpression
            )
        }
    }

    /**
     * Runs unifiedLoad on a background task; pid is forwarded as the priority that the success
     * handlers use when caching.
     */
    override fun loadUnifiedAd(
        context: Context,
        adUnitId: String,
        adUnitFormat: List<AdFormat>,
        listener: CrackleAdViewAdListener,
        onImpression: () -> Unit,
        onPaidEvent: (Double) -> Unit,
        price: Double,
        data: Any,
        adUnitIds: Map<AdFormat, String>,
        timeout: Long,
        extra: Bundle,
        pid: Int,
        isCache: Boolean,
        collapsible: String,
        prebid: String,
        requestId: String
    ) {
        MainThreadRunner.runBackgroundTask {
            unifiedLoad(
                adUnitFormat, price, extra, requestId,
                context, adUnitId, listener, pid, collapsible, onPaidEvent, onImpression
            )
        }
    }

    /**
     * Shows a cached app open result, which may be an AppOpenAd or, from the FSN add-on path, a
     * CrackleNativeAd. Any other object, and any throw while setting up, ends in onAdFailedToShow.
     */
    override fun showAppOpenAd(
        activity: Activity,
        nwAd: Any,
        listener: CrackleAdListener,
        onShown: () -> Unit,
        revenue: (Double) -> Unit,
        pid: Int
    ) {
        try {

            if (nwAd is AppOpenAd) {
                // The full-screen callback is installed before show, so every event from this
                // presentation reaches the listener and onShown; both steps run on the activity's
                // UI thread.
                activity.runOnUiThread {
                    nwAd.fullScreenContentCallback = AppOpenFullScreenCallback(listener, this, onShown)
                    nwAd.show(activity)
                }
            } else if (nwAd is CrackleNativeAd) {
                // Full-screen native ads are drawn into fsn_layout_template. Each id set here is
                // filled by showNativeAd, or hidden when the ad lacks that asset.
                val nativeBanner = CrackleNativeAdViewBinder.Builder(R.layout.fsn_layout_template)
                    .setHeadlineTextViewId(R.id.headline_txt)
                    .setBodyTextViewId(R.id.body_txt)
                    .setAdvertiserTextViewId(R.id.secondary_txt)
                    .setIconImageViewId(R.id.ad_icon)
                    .setMediaContentViewGroupId(R.id.ad_media)
                    .setStarRatingContentViewGroupId(R.id.rating_bar_frame)
                    .setCallToActionButtonId(R.id.cta)
                    .build()
                // The view is built with the application context rather than the activity.
                // showFullScreenAd then presents it in the activity, with pid as refreshPosition
                // and the native ad itself as interstitialAd.
                val adView = showNativeAd(activity.applicationContext, nwAd, nativeBanner)
                ErrorReporter.showFullScreenAd(activity, name, adView, crackleAdListener = listener, refreshPosition = pid, interstitialAd = nwAd)
            } else {
                // An object of an unexpected type is reported with its toString and treated as a
                // show failure.
                ErrorReporter.report("adAppOpen=$nwAd", reportTag())
                listener.onAdFailedToShow(internalErrorMsg)
            }
        } catch (e: Throwable) {
            ErrorReporter.report(e.stackTraceToString(), reportTag())
            listener.onAdFailedToShow(internalErrorMsg)
        }
    }

    /**
     * Same shape as showAppOpenAd for interstitial results. An AdManagerInterstitialAd is shown
     * with InterstitialFullScreenCallback, a CrackleNativeAd from the FSN add-on goes through
     * showFullScreenAd, and anything else fails.
     */
    override fun showInterstitialAd(
        activity: Activity,
        nwAd: Any,
        listener: CrackleAdListener,
        onShown: () -> Unit,
        revenue: (Double) -> Unit,
        pid: Int
    ) {
        try {
            if (nwAd is AdManagerInterstitialAd) {
                activity.runOnUiThread {
                    nwAd.fullScreenContentCallback = InterstitialFullScreenCallback(listener, this, onShown)
                    nwAd.show(activity)
                }
            } else if (nwAd is CrackleNativeAd) {
                val nativeBanner = CrackleNativeAdViewBinder.Builder(R.layout.fsn_layout_template)
                    .setHeadlineTextViewId(R.id.headline_txt)
                    .setBodyTextViewId(R.id.body_txt)
                    .setAdvertiserTextViewId(R.id.secondary_txt)
                    .setIconImageViewId(R.id.ad_icon)
                    .setMediaContentViewGroupId(R.id.ad_media)
                    .setStarRatingContentViewGroupId(R.id.rating_bar_frame)
                    .setCallToActionButtonId(R.id.cta)
                    .build()
                val adView = showNativeAd(activity.applicationContext, nwAd, nativeBanner)
                ErrorReporter.showFullScreenAd(activity, name, adView, crackleAdListener = listener, refreshPosition = pid, interstitialAd = nwAd)
            } else {
                ErrorReporter.report("adInterstitial=$nwAd", reportTag())
                listener.onAdFailedToShow(internalErrorMsg)
            }
        } catch (e: Throwable) {
            ErrorReporter.report(e.stackTraceToString(), reportTag())
            listener.onAdFailedToShow(internalErrorMsg)
        }
    }

    override fun showRewardedAd(
        activity: Activity,
        nwAd: Any,
        listener: CrackleAdListener,
        rewardListener: CrackleUserRewardListener,
        onShown: () -> Unit,
        revenue: (Double) -> Unit,
        pid: Int
    ) {
        try {
            if (nwAd is RewardedAd) {
                activity.runOnUiThread {
                    nwAd.fullScreenContentCallback = RewardedFullScreenCallback(listener, this, onShown)
                    nwAd.show(activity) {
                        // The SDK's reward item is copied into a CrackleReward with the same
                        // amount and type, so an amount of 10 with type coins stays 10 and coins.
                        rewardListener.onUserRewarded(CrackleReward(it.amount, it.type))
                    }
                }
            } else if (nwAd is AdManagerInterstitialAd) {
                activity.runOnUiThread {
                    // An interstitial show takes no reward callback, so rewardListener is handed
                    // to ManagerInterstitialRewardCallback instead of being called here.
                    nwAd.fullScreenContentCallback =
                        ManagerInterstitialRewardCallback(listener, rewardListener, this, onShown)
                    nwAd.show(activity)
                }
            } else if (nwAd is CrackleNativeAd) {
                val nativeBanner = CrackleNativeAdViewBinder.Builder(R.layout.fsn_layout_template)
                    .setHeadlineTextViewId(R.id.headline_txt)
                    .setBodyTextViewId(R.id.body_txt)
                    .setAdvertiserTextViewId(R.id.secondary_txt)
                    .setIconImageViewId(R.id.ad_icon)
                    .setMediaContentViewGroupId(R.id.ad_media)
                    .setStarRatingContentViewGroupId(R.id.rating_bar_frame)
                    .setCallToActionButtonId(R.id.cta)
                    .build()
                val adView = showNativeAd(activity.applicationContext, nwAd, nativeBanner)
                // For native content, the reward listener goes to showFullScreenAd together with
                // the usual ad listener.
                ErrorReporter.showFullScreenAd(
                    activity, name, adView, crackleAdListener = listener, refreshPosition = pid, interstitialAd = nwAd,
                    crackleUserRewardListener = rewardListener
                )
            } else if (nwAd is RewardedInterstitialAd) {
                activity.runOnUiThread {
                    nwAd.fullScreenContentCallback =
                        RewardedInterstitialFullScreenCallback(listener, this, onShown)
                    nwAd.show(activity) {
                        rewardListener.onUserRewarded(CrackleReward(it.amount, it.type))
                    }
                }
            } else {
                ErrorReporter.report("adRewarded=$nwAd", reportTag())
                listener.onAdFailedToShow(internalErrorMsg)
            }
        } catch (e: Throwable) {
            ErrorReporter.report(e.stackTraceToString(), reportTag())
            listener.onAdFailedToShow(internalErrorMsg)
        }
    }

    override fun showRewardedInterstitialAd(
        activity: Activity,
        nwAd: Any,
        listener: CrackleAdListener,
        rewardListener: CrackleUserRewardListener,
        onShown: () -> Unit,
        revenue: (Double) -> Unit,
        pid: Int
    ) {
        try {
            if (nwAd is RewardedInterstitialAd) {
                activity.runOnUiThread {
                    nwAd.fullScreenContentCallback =
                        RewardedInterstitialFullScreenCallbackB(listener, this, onShown)
                    nwAd.show(activity) {
                        rewardListener.onUserRewarded(CrackleReward(it.amount, it.type))
                    }
                }
            } else if (nwAd is AdManagerInterstitialAd) {
                activity.runOnUiThread {
                    nwAd.fullScreenContentCallback =
                        ManagerInterstitialRewardCallbackB(listener, rewardListener, this, onShown)
                    nwAd.show(activity)
                }
            } else if (nwAd is CrackleNativeAd) {
                val nativeBanner = CrackleNativeAdViewBinder.Builder(R.layout.fsn_layout_template)
                    .setHeadlineTextViewId(R.id.headline_txt)
                    .setBodyTextViewId(R.id.body_txt)
                    .setAdvertiserTextViewId(R.id.secondary_txt)
                    .setIconImageViewId(R.id.ad_icon)
                    .setMediaContentViewGroupId(R.id.ad_media)
                    .setStarRatingContentViewGroupId(R.id.rating_bar_frame)
                    .setCallToActionButtonId(R.id.cta)
                    .build()
                val adView = showNativeAd(activity.applicationContext, nwAd, nativeBanner)
                ErrorReporter.showFullScreenAd(
                    activity, name, adView, crackleAdListener = listener, refreshPosition = pid, interstitialAd = nwAd,
                    crackleUserRewardListener = rewardListener
                )
            } else {
                ErrorReporter.report("adRewardedInterstitial=$nwAd", reportTag())
                listener.onAdFailedToShow(internalErrorMsg)
            }
        } catch (e: Throwable) {
            ErrorReporter.report(e.stackTraceToString(), reportTag())
            listener.onAdFailedToShow(internalErrorMsg)
        }
    }

    /**
     * Draws a CrackleNativeAd into the layout named by adViewBinder, registers each filled asset
     * view with a NativeAdView, and returns that NativeAdView. Each asset is handled in its own
     * try block, so one failing lookup only costs that asset, and an id of -1 skips the asset
     * entirely. If the wrapped ad is not a NativeAd, or the shared steps throw, an empty
     * FrameLayout comes back, so callers always receive a ViewGroup.
     */
    override fun showNativeAd(
        context: Context,
        crackleAd: CrackleNativeAd,
        adViewBinder: CrackleNativeAdViewBinder
    ): ViewGroup {
        try {
            val nativeAd = crackleAd.ad
            if (nativeAd is NativeAd) {
                val adView = NativeAdView(context)
                // One MediaView is created up front; it is attached only when the binder names a
                // media container and the ad has media content.
                val mediaView = MediaView(context)
                // Inflated with a null parent, so the template root's layout params are not
                // resolved against any container until the template is added to adView at the end.
                val prebidNativeAdView =
                    LayoutInflater.from(context).inflate(adViewBinder.layoutResourceId, null)
                try {
                    // A missing headline makes the view INVISIBLE rather than GONE, so the
                    // template keeps its space; the same holds for the other assets below.
                    if (adViewBinder.headlineTextViewId != -1) {
                        val headlineView = prebidNativeAdView.findViewById<TextView>(adViewBinder.headlineTextViewId)
                        if (nativeAd.headline != null) {
                            headlineView.text = nativeAd.headline
                            adView.headlineView = headlineView
                        } else {
                            headlineView.visibility = View.INVISIBLE
                        }
                    }
                } catch (e: Throwable) {
                    ErrorReporter.report(e.stackTraceToString(), reportTag())
                }
                try {
                    if (adViewBinder.callToActionButtonId != -1) {
                        // The call-to-action slot may be any View. A non-TextView is registered as
                        // it is, a TextView also receives the text, and when callToAction is null
                        // the view is hidden and not registered.
                        val callToActionView = prebidNativeAdView.findViewById<View>(adViewBinder.callToActionButtonId)
                        if (callToActionView !is TextView && nativeAd.callToAction != null) {
                            adView.callToActionView = callToActionView
                        } else if (callToActionView is TextView && nativeAd.callToAction != null) {
                            callToActionView.text = nativeAd.callToAction
                            adView.callToActionView = callToActionView
                        } else {
                            callToActionView.visibility = View.INVISIBLE
                        }
                    }
                } catch (e: Throwable) {
                    ErrorReporter.report(e.stackTraceToString(), reportTag())
                }
                try {
                    if (adViewBinder.mediaContentViewGroupId != -1) {
                        val mediaContentView =
                            prebidNativeAdView.findViewById<ViewGroup>(adViewBinder.mediaContentViewGroupId)
                        // The MediaView is placed inside the container found by id and registered
                        // with adView, so the SDK can draw the ad's media into it.
                        if (nativeAd.mediaContent != null) {
                            mediaView.mediaContent = nativeAd.mediaContent
                            mediaContentView?.addView(mediaView)
                            adView.mediaView = mediaView
                        } else {
                            mediaContentView.visibility = View.INVISIBLE
                        }
                    }
                } catch (e: Throwable) {
                    ErrorReporter.report(e.stackTraceToString(), reportTag())
                }
                try {
                    if (adViewBinder.bodyTextViewId != -1) {
                        val bodyView = prebidNativeAdView.findViewById<TextView>(adViewBinder.bodyTextViewId)
                        if (nativeAd.body != null) {
                            bodyView.text = nativeAd.body
                            adView.bodyView = bodyView
                        } else {
                            bodyView.visibility = View.INVISIBLE
                        }
                    }
                } catch (e: Throwable) {
                    ErrorReporter.report(e.stackTraceToString(), reportTag())
                }
                try {
                    if (adViewBinder.iconImageViewId != -1) {
                        val iconView = prebidNativeAdView.findViewById<ImageView>(adViewBinder.iconImageViewId)
                        // The icon is set from the drawable the SDK already holds, not from its
                        // uri.
                        if (nativeAd.icon != null) {
                            iconView.setImageDrawable(nativeAd.icon?.drawable)
                            adView.iconView = iconView
                        } else {
                            iconView.visibility = View.INVISIBLE
                        }
                    }
                } catch (e: Throwable) {
                    ErrorReporter.report(e.stackTraceToString(), reportTag())
                }
                // The flag is computed in its own try block, so a throw while reading starRating
                // counts as no rating.
                var showStarRating = false
                try {
                    showStarRating = adViewBinder.starRatingContentViewGroupId != -1 && nativeAd.starRating != null
                } catch (e: Throwable) {
                    ErrorReporter.report(e.stackTraceToString(), reportTag())
                }
                if (showStarRating) {
                    try {
                        val ratingContainer =
                            prebidNativeAdView.findViewById<ViewGroup>(adViewBinder.starRatingContentViewGroupId)
                        // For example, 4.0 hides the container, while 4.6 makes it visible and
                        // appends a five-star RatingBar filled to 4.6. The bar is added next to
                        // any children the container already has.
                        val ratingAverage = nativeAd.starRating?.toFloat()
                        if (ratingAverage != null) {
                            // Only ratings above four stars are shown
                            if (ratingAverage <= 4f) {
                                ratingContainer.visibility = View.INVISIBLE
                            } else {
                                ratingContainer.visibility = View.VISIBLE
                                val ratingStar = RatingBar(context)
                                ratingStar.numStars = 5
                                ratingStar.rating = ratingAverage
                                ratingContainer.addView(ratingStar)
                                adView.starRatingView = ratingContainer
                            }
                        } else {
                            ratingContainer.visibility = View.INVISIBLE
                        }
                    } catch (e: Throwable) {
                    }
                }
                try {
                    if (adViewBinder.advertiserTextViewId != -1) {
                        val advertiserOrStoreView =
                            prebidNativeAdView.findViewById<TextView>(adViewBinder.advertiserTextViewId)
                        // Store takes priority over advertiser: with both set, the shared text
                        // view shows the store and is registered as storeView. advertiserView is
                        // used only when store is null or empty.
                        if (!nativeAd.store.isNullOrEmpty()) {
                            advertiserOrStoreView.text = nativeAd.store
                            adView.storeView = advertiserOrStoreView
                        } else if (!nativeAd.advertiser.isNullOrEmpty()) {
                            advertiserOrStoreView.text = nativeAd.advertiser
                            adView.advertiserView = advertiserOrStoreView
                        } else {
                            advertiserOrStoreView.visibility = View.INVISIBLE
                        }
                    }
                } catch (e: Throwable) {
                    ErrorReporter.report(e.stackTraceToString(), reportTag())
                }
                // setNativeAd runs before the template is attached. removeAllViews then leaves the
                // inflated template as the NativeAdView's only child, and every asset view
                // registered above lives inside it.
                adView.setNativeAd(nativeAd)
                adView.removeAllViews()
                adView.addView(prebidNativeAdView)
                return adView
            } else {
                ErrorReporter.report("adNative=$crackleAd", reportTag())
            }
        } catch (e: Throwable) {
            ErrorReporter.report(e.stackTraceToString(), reportTag())
        }
        return FrameLayout(context)
    }

    /**
     * Wraps views built by another renderer in a NativeAdView so the SDK can track them. With
     * applovinView present, the sub views are taken by position; without it they are taken by tag,
     * and the media view's current parent becomes the place where the NativeAdView is inserted.
     * Any throw, including a short applovinViewSub list or a non-Int tag, is reported and yields
     * an empty FrameLayout.
     */
    override fun showMaxNativeAd(
        context: Context,
        crackleAd: CrackleNativeAd,
        applovinView: View?,
        applovinMediaContainer: ViewGroup,
        applovinMediaView: View?,
        applovinViewSub: List<View>
    ): ViewGroup {
        try {
            val nativeAd = crackleAd.ad
            if (nativeAd is NativeAd) {
                // Built from applovinMediaContainer's context rather than the context argument.
                val adView = NativeAdView(applovinMediaContainer.context)
                if (applovinView != null) {
                    adView.addView(applovinView)

                    // Positions are fixed: index 0 is the icon, 1 the headline, 2 the advertiser,
                    // 3 the body and 4 the call to action. A list with fewer than five entries
                    // throws into the outer catch.
                    adView.iconView = applovinViewSub[0]
                    adView.headlineView = applovinViewSub[1]
                    adView.advertiserView = applovinViewSub[2]
                    adView.bodyView = applovinViewSub[3]
                    adView.callToActionView = applovinViewSub[4]

                    // Only a MediaView or an ImageView can be registered; a media view of any
                    // other type is added but left unregistered.
                    if (applovinMediaView is MediaView)
                        adView.mediaView = applovinMediaView
                    else if (applovinMediaView is ImageView)
                        adView.imageView = applovinMediaView

                    adView.setNativeAd(nativeAd)
                } else {
                    // Each sub view is identified by its integer tag
                    for (subView in applovinViewSub) {
                        // Untagged views are skipped. A tag that is not an Int throws and aborts
                        // the whole method, and Int tags other than 1, 3, 4, 5 and 8 are ignored.
                        if (subView.tag == null) continue

                        when (subView.tag as Int) {
                            1 -> adView.headlineView = subView
                            8 -> adView.advertiserView = subView
                            3 -> adView.iconView = subView
                            4 -> adView.bodyView = subView
                            5 -> adView.callToActionView = subView
                        }
                    }
                    // The media view is rewrapped only when it is already attached to a ViewGroup.
                    // Otherwise adView is returned with its sub views registered but without a
                    // setNativeAd call.
                    if (applovinMediaView != null &&
                        applovinMediaView.parent != null &&
                        applovinMediaView.parent is ViewGroup
                    ) {
                        val container: ViewGroup = applovinMediaView.parent as ViewGroup
                        container.removeView(applovinMediaView)
                        // A RelativeLayout or FrameLayout parent takes the NativeAdView with
                        // MATCH_PARENT params. Any other parent gets it measured and laid out by
                        // hand at the container's current size.
                        val resetLayoutParams = (container is RelativeLayout || container is FrameLayout)
                        var mediaView: View = applovinMediaView
                        // In any other parent, a MediaView that already holds video content is
                        // replaced inside adView by a MediaPlaceholderView, and the original
                        // MediaView is given this ad's media content.
                        if (!resetLayoutParams && mediaView is MediaView) {
                            if (mediaView.mediaContent != null && mediaView.mediaContent?.hasVideoContent() == true) {
                                mediaView = MediaPlaceholderView(applovinMediaContainer.context)
                                (applovinMediaView as MediaView).mediaContent = nativeAd.mediaContent
                            }
                        }
                        val adLayoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                        adView.addView(mediaView, adLayoutParams)
                        if (mediaView is MediaView)
                            adView.mediaView = mediaView
                        else if (mediaView is ImageView)
                            adView.imageView = mediaView
                        adView.setNativeAd(nativeAd)
                        if (resetLayoutParams) {
                            container.addView(
                                adView, ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT
                                )
                            )
                        } else {
                            // The exact measure specs use the container's current width and
                            // height, for example 1080 by 600 px; a container that has not been
                            // laid out yet gives 0 by 0.
                            adView.measure(
                                View.MeasureSpec.makeMeasureSpec(container.width, View.MeasureSpec.EXACTLY),
                                View.MeasureSpec.makeMeasureSpec(container.height, View.MeasureSpec.EXACTLY)
                            )
                            adView.layout(0, 0, container.width, container.height)
                            container.addView(adView)
                        }
                    }
                }
                return adView
            }
        } catch (e: Throwable) {
            ErrorReporter.report(e.stackTraceToString(), reportTag())
        }
        return FrameLayout(context)
    }

    /**
     * Passes the WebView straight to MobileAds.registerWebView; no try block wraps this call, so
     * SDK exceptions reach the caller.
     */
    override fun registerWebView(webView: WebView) {
        MobileAds.registerWebView(webView)
    }

    override fun getBid(
        context: Context,
        adUnitId: String,
        adFormat: AdFormat,
        priceFloor: Double,
        adUnitIds: Map<AdFormat, String>,
        withFullScreenNative: Boolean,
        collapsible: String,
        listener: BidListener
    ) {
    }

    /**
     * Accepts SDK versions strictly above 23.3.0. Versions 22.6.0 and 23.2.5 fail the first two
     * rules, 23.3.0 fails the third, and 23.3.1 and 24.0.0 fall through to true.
     */
    override val isCompatibleWithPublisher: Boolean
        get() = MobileAds.getVersion().let {
            when {
                it.majorVersion < 23 -> false
                it.majorVersion == 23 && it.minorVersion < 3 -> false
                it.majorVersion == 23 && it.minorVersion == 3 && it.microVersion <= 0 -> false
                else -> true
            }
        }

    override fun canSetFloorPriceProgrammatically(): Boolean = true

    override fun canPassKeyValueInReporting(): Int = 1

    /**
     * Only a CrackleNativeAd holds something to destroy here; an AppOpenAd or any other object
     * falls into the empty branch and is left as it is.
     */
    override fun destroyAppOpenAd(nwAd: Any) {
        try {
            when (nwAd) {
                is CrackleNativeAd -> destroyNativeAd(nwAd)
                else -> {
                }
            }
        } catch (e: Throwable) {
            ErrorReporter.report(e.stackTraceToString(), reportTag())
        }
    }

    /**
     * Banner caches hold either an AdManagerAdView or a RelativeLayout wrapping a NativeAdView, so
     * both the ViewGroup itself and its first child are checked. destroy runs on the main thread.
     */
    override fun destroyBannerAd(nwAd: Any) {
        MainThreadRunner.runOnMainThread {
            try {
                when (nwAd) {
                    is ViewGroup -> {
                        // getChildAt(0) returns null for an empty group, and null matches neither
                        // type check.
                        val child = nwAd.getChildAt(0)
                        if (child is AdManagerAdView) {
                            child.destroy()
                        }

                        if (child is NativeAdView) {
                            child.destroy()
                        }

                        if (nwAd is AdManagerAdView) {
                            nwAd.destroy()
                        }

                        if (nwAd is NativeAdView) {
                            nwAd.destroy()
                        }
                    }
                }
            } catch (e: Throwable) {
                ErrorReporter.report(e.stackTraceToString(), reportTag())
            }
        }
    }

    /**
     * As with app open, only a CrackleNativeAd from the FSN path is destroyed; SDK interstitial
     * objects pass through the empty branch.
     */
    override fun destroyInterstitialAd(nwAd: Any) {
        try {
            when (nwAd) {
                is CrackleNativeAd -> destroyNativeAd(nwAd)
                else -> {
                }
            }
        } catch (e: Throwable) {
            ErrorReporter.report(e.stackTraceToString(), reportTag())
        }
    }

    /**
     * Only the wrapped NativeAd is destroyed; the CrackleNativeAd holder and any views built from
     * it are not touched here.
     */
    override fun destroyNativeAd(nwAd: CrackleNativeAd) {
        try {
            val native = nwAd.ad
            if (native is NativeAd) {
                native.destroy()
            }
        } catch (e: Throwable) {
            ErrorReporter.report(e.stackTraceToString(), reportTag())
        }
    }

    /**
     * Same rule as destroyInterstitialAd: only the native path holds something this adapter
     * destroys.
     */
    override fun destroyRewardedAd(nwAd: Any) {
        try {
            when (nwAd) {
                is CrackleNativeAd -> destroyNativeAd(nwAd)
                else -> {
                }
            }
        } catch (e: Throwable) {
            ErrorReporter.report(e.stackTraceToString(), reportTag())
        }
    }

    /**
     * Same rule again for rewarded interstitial results.
     */
    override fun destroyRewardedInterstitialAd(nwAd: Any) {
        try {
            when (nwAd) {
                is CrackleNativeAd -> destroyNativeAd(nwAd)
                else -> {
                }
            }
        } catch (e: Throwable) {
            ErrorReporter.report(e.stackTraceToString(), reportTag())
        }
    }

    private fun appOpenLoad(
        adUnitIds: Map<AdFormat, String>,
        context: Context,
        adUnitIdForThisAdFormat: String,
        price: Double,
        extra: Bundle,
        priority: Int,
        collapsible: String,
        listener: CrackleAdListener,
        revenue: (Double) -> Unit,
        onImpression: () -> Unit
    ) {
        try {
            val isAdLoaded = AtomicBoolean(false)

            // One pending load per add-on ad unit plus the main ad unit
            val noOfAdFormats = adUnitIds.size + 1
            val adFailedCounter = AtomicInteger(noOfAdFormats)

            // The main load is started before the add-on loop, so even if every add-on entry
            // counts down at once the counter stays at one or more until the main load's callback
            // reports.
            AppOpenAd.load(
                context,
                adUnitIdForThisAdFormat,
                getAdManagerAdRequest(price, extra),
                AppOpenLoadCallback(
                    context, price, this, priority, collapsible,
                    isAdLoaded, listener, revenue, adFailedCounter
                )
            )

            adUnitIds.forEach { (adFormat, adUnitIdForThisAdFormat) ->
                when (adFormat) {
                    is AdFormat.FSN -> {
                        if (adUnitIdForThisAdFormat.isNotEmpty()) {
                            // Native add-on loads go to a background task, so their AdLoader runs
                            // off the main thread this helper was called on.
                            MainThreadRunner.runBackgroundTask {
                                appOpenNativeLoad(
                                    context, adUnitIdForThisAdFormat, price, extra, priority,
                                    collapsible, isAdLoaded, listener, revenue, adFailedCounter, onImpression
                                )
                            }
                        } else {
                            ErrorReporter.report(
                                "ad unit Id empty = $adUnitIdForThisAdFormat for format = $adFormat in app open",
                                reportTag()
                            )
                            // decrementAndGet is atomic, so the failure listeners given this
                            // counter and the inline branches never see the same value. Failure is
                            // raised only by the decrement that reaches zero, and only while no
                            // load has succeeded.
                            if (adFailedCounter.decrementAndGet() == 0 && !isAdLoaded.get()) {
                                listener.onAdFailedToLoad(internalErrorMsg)
                            }
                        }
                    }
                    else -> {
                        ErrorReporter.report(
                            "unsupported ad format to call in app open, " +
                                    " ad unit Id = $adUnitIdForThisAdFormat ad format = $adFormat",
                            reportTag()
                        )
                        if (adFailedCounter.decrementAndGet() == 0 && !isAdLoaded.get()) {
                            listener.onAdFailedToLoad(internalErrorMsg)
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            // A throw while starting loads reports one failure directly, regardless of the
            // counter; loads already started may still call back later.
            ErrorReporter.report(e.stackTraceToString(), reportTag())
            listener.onAdFailedToLoad(internalErrorMsg)
        }
    }

    /**
     * Same counter scheme as appOpenLoad, with AdManagerInterstitialAd as the main load. Only FSN
     * add-ons are started, and every other entry counts down at once.
     */
    private fun interstitialLoad(
        adUnitIds: Map<AdFormat, String>,
        context: Context,
        adUnitIdForThisAdFormat: String,
        price: Double,
        extra: Bundle,
        listener: CrackleAdListener,
        priority: Int,
        collapsible: String,
        revenue: (Double) -> Unit,
        onImpression: () -> Unit
    ) {
        try {
            val isAdLoaded = AtomicBoolean(false)

            val noOfAdFormats = adUnitIds.size + 1
            val adFailedCounter = AtomicInteger(noOfAdFormats)

            AdManagerInterstitialAd.load(
                context,
                adUnitIdForThisAdFormat,
                getAdManagerAdRequest(price, extra),
                InterstitialLoadCallback(
                    adFailedCounter, isAdLoaded, listener, context, price, this,
                    priority, collapsible, revenue
                )
            )

            adUnitIds.forEach { (adFormat, adUnitIdForThisAdFormat) ->
                when (adFormat) {
                    is AdFormat.FSN -> {
                        if (adUnitIdForThisAdFormat.isNotEmpty()) {
                            MainThreadRunner.runBackgroundTask {
                                interstitialNativeLoad(
                                    context, adUnitIdForThisAdFormat, price, extra, priority,
                                    collapsible, isAdLoaded, listener, revenue, adFailedCounter, onImpression
                                )
                            }
                        } else {
                            ErrorReporter.report(
                                "ad unit Id empty = $adUnitIdForThisAdFormat for format = $adFormat in interstitial",
                                reportTag()
                            )
                            if (adFailedCounter.decrementAndGet() == 0 && !isAdLoaded.get()) {
                                listener.onAdFailedToLoad(internalErrorMsg)
                            }
                        }
                    }
                    else -> {
                        ErrorReporter.report(
                            "unsupported ad format to call in interstitial, " +
                                    " ad unit Id = $adUnitIdForThisAdFormat ad format = $adFormat",
                            reportTag()
                        )
                        if (adFailedCounter.decrementAndGet() == 0 && !isAdLoaded.get()) {
                            listener.onAdFailedToLoad(internalErrorMsg)
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            ErrorReporter.report(e.stackTraceToString(), reportTag())
            listener.onAdFailedToLoad(internalErrorMsg)
        }
    }

    private fun rewardedLoad(
        adUnitIds: Map<AdFormat, String>,
        context: Context,
        adUnitIdForThisAdFormat: String,
        price: Double,
        extra: Bundle,
        listener: CrackleAdListener,
        priority: Int,
        collapsible: String,
        revenue: (Double) -> Unit,
        onImpression: () -> Unit
    ) {
        try {
            val isAdLoaded = AtomicBoolean(false)

            val noOfAdFormats = adUnitIds.size + 1
            val adFailedCounter = AtomicInteger(noOfAdFormats)

            RewardedAd.load(
                context,
                adUnitIdForThisAdFormat,
                getAdManagerAdRequest(price, extra),
                RewardedLoadCallback(
                    adFailedCounter, isAdLoaded, listener, context, price, this,
                    priority, collapsible, revenue
                )
            )

            adUnitIds.forEach { (adFormat, adUnitIdForThisAdFormat) ->
                when (adFormat) {
                    is AdFormat.I -> {
                        if (adUnitIdForThisAdFormat.isNotEmpty()) {
                            AdManagerInterstitialAd.load(
                                context,
                                adUnitIdForThisAdFormat,
                                getAdManagerAdRequest(price, extra),
                                AdManagerRewardedLoadCallback(
                                    adFailedCounter, isAdLoaded, listener, context, price,
                                    this, priority, collapsible, revenue
                                )
                            )
                        } else {
                            ErrorReporter.report(
                                "ad unit Id empty = $adUnitIdForThisAdFormat for format = $adFormat in rewarded",
                                reportTag()
                            )
                            if (adFailedCounter.decrementAndGet() == 0 && !isAdLoaded.get()) {
                                listener.onAdFailedToLoad(internalErrorMsg)
                            }
                        }
                    }
                    is AdFormat.FSN -> {
                        if (adUnitIdForThisAdFormat.isNotEmpty()) {
                            MainThreadRunner.runBackgroundTask {
                                rewardedNativeLoad(
                                    context, adUnitIdForThisAdFormat, price, extra, priority,
                                    collapsible, isAdLoaded, listener, revenue, adFailedCounter, onImpression
                                )
                            }
                        } else {
                            ErrorReporter.report(
                                "ad unit Id empty = $adUnitIdForThisAdFormat for format = $adFormat in rewarded",
                                reportTag()
                            )
                            if (adFailedCounter.decrementAndGet() == 0 && !isAdLoaded.get()) {
                                listener.onAdFailedToLoad(internalErrorMsg)
                            }
                        }
                    }
                    is AdFormat.RI -> {
                        if (adUnitIdForThisAdFormat.isNotEmpty()) {
                            RewardedInterstitialAd.load(
                                context,
                                adUnitIdForThisAdFormat,
                                getAdManagerAdRequest(price, extra),
                                RewardedInterstitialLoadCallback(
                                    adFailedCounter, isAdLoaded, listener, context, price,
                                    this, priority, collapsible, revenue
                                )
                            )
                        } else {
                            ErrorReporter.report(
                                "ad unit Id empty = $adUnitIdForThisAdFormat for format = $adFormat in rewarded",
                                reportTag()
                            )
                            if (adFailedCounter.decrementAndGet() == 0 && !isAdLoaded.get()) {
                                listener.onAdFailedToLoad(internalErrorMsg)
                            }
                        }
                    }
                    else -> {
                        ErrorReporter.report(
                            "unsupported ad format to call in rewarded, " +
                                    " ad unit Id = $adUnitIdForThisAdFormat ad format = $adFormat",
                            reportTag()
                        )
                        if (adFailedCounter.decrementAndGet() == 0 && !isAdLoaded.get()) {
                            listener.onAdFailedToLoad(internalErrorMsg)
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            ErrorReporter.report(e.stackTraceToString(), reportTag())
            listener.onAdFailedToLoad(internalErrorMsg)
        }
    }

    private fun rewardedInterstitialLoad(
        adUnitIds: Map<AdFormat, String>,
        context: Context,
        adUnitIdForThisAdFormat: String,
        price: Double,
        extra: Bundle,
        listener: CrackleAdListener,
        priority: Int,
        collapsible: String,
        revenue: (Double) -> Unit,
        onImpression: () -> Unit
    ) {
        try {
            val isAdLoaded = AtomicBoolean(false)

            val noOfAdFormats = adUnitIds.size + 1
            val adFailedCounter = AtomicInteger(noOfAdFormats)

            RewardedInterstitialAd.load(
                context,
                adUnitIdForThisAdFormat,
                getAdManagerAdRequest(price, extra),
                RewardedInterstitialManagerLoadCallback(
                    adFailedCounter, isAdLoaded, listener, context, price,
                    this, priority, collapsible, revenue
                )
            )

            adUnitIds.forEach { (adFormat, adUnitIdForThisAdFormat) ->
                when (adFormat) {
                    is AdFormat.I -> {
                        if (adUnitIdForThisAdFormat.isNotEmpty()) {
                            AdManagerInterstitialAd.load(
                                context,
                                adUnitIdForThisAdFormat,
                                getAdManagerAdRequest(price, extra),
                                RewardedInterstitialAdManagerCallback(
                                    adFailedCounter, isAdLoaded, listener, context, price,
                                    this, priority, collapsible, revenue
                                )
                            )
                        } else {
                            ErrorReporter.report(
                                "ad unit Id empty = $adUnitIdForThisAdFormat for format = $adFormat in rewarded interstitial",
                                reportTag()
                            )
                            if (adFailedCounter.decrementAndGet() == 0 && !isAdLoaded.get()) {
                                listener.onAdFailedToLoad(internalErrorMsg)
                            }
                        }
                    }
                    is AdFormat.FSN -> {
                        if (adUnitIdForThisAdFormat.isNotEmpty()) {
                            MainThreadRunner.runBackgroundTask {
                                rewardedInterstitialNativeLoad(
                                    context, adUnitIdForThisAdFormat, price, extra, priority,
                                    collapsible, isAdLoaded, listener, revenue, adFailedCounter, onImpression
                                )
                            }
                        } else {
                            ErrorReporter.report(
                                "ad unit Id empty = $adUnitIdForThisAdFormat for format = $adFormat in rewarded interstitial",
                                reportTag()
                            )
                            if (adFailedCounter.decrementAndGet() == 0 && !isAdLoaded.get()) {
                                listener.onAdFailedToLoad(internalErrorMsg)
                            }
                        }
                    }
                    else -> {
                        ErrorReporter.report(
                            "unsupported ad format to call in rewarded interstitial, " +
                                    " ad unit Id = $adUnitIdForThisAdFormat ad format = $adFormat",
                            reportTag()
                        )
                        if (adFailedCounter.decrementAndGet() == 0 && !isAdLoaded.get()) {
                            listener.onAdFailedToLoad(internalErrorMsg)
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            ErrorReporter.report(e.stackTraceToString(), reportTag())
            listener.onAdFailedToLoad(internalErrorMsg)
        }
    }

    /**
     * Builds a native-only AdLoader for an FSN add-on ad unit. Success goes to appOpenNativeLoaded
     * and failure to AppOpenNativeFailureListener; both share the caller's flag and listener, and
     * the failure listener also receives the counter.
     */
    private fun appOpenNativeLoad(
        context: Context,
        adUnitIdForThisAdFormat: String,
        price: Double,
        extra: Bundle,
        priority: Int,
        collapsible: String,
        isAdLoaded: AtomicBoolean,
        listener: CrackleAdListener,
        revenue: (Double) -> Unit,
        adFailedCounter: AtomicInteger,
        onImpression: () -> Unit
    ) {
        AdLoader.Builder(context, adUnitIdForThisAdFormat)
            .forNativeAd { nativeAd ->
                appOpenNativeLoaded(
                    price,
                    context,
                    priority,
                    collapsible,
                    isAdLoaded,
                    listener,
                    revenue,
                    nativeAd
                )
            }
            .withAdListener(
                AppOpenNativeFailureListener(
                    adFailedCounter,
                    isAdLoaded,
                    listener,
                    context,
                    onImpression
                )
            )
            .withNativeAdOptions(NativeAdOptions.Builder().build())
            .build()
            .loadAd(getAdManagerAdRequest(price, extra))
    }

    /**
     * Same as appOpenNativeLoad, feeding interstitialNativeLoaded and
     * InterstitialNativeFailureListener. getAdManagerAdRequest is called again, so price and extra
     * become targeting on this ad unit too.
     */
    private fun interstitialNativeLoad(
        context: Context,
        adUnitIdForThisAdFormat: String,
        price: Double,
        extra: Bundle,
        priority: Int,
        collapsible: String,
        isAdLoaded: AtomicBoolean,
        listener: CrackleAdListener,
        revenue: (Double) -> Unit,
        adFailedCounter: AtomicInteger,
        onImpression: () -> Unit
    ) {
        AdLoader.Builder(context, adUnitIdForThisAdFormat)
            .forNativeAd { nativeAd ->
                interstitialNativeLoaded(
                    price,
                    context,
                    priority,
                    collapsible,
                    isAdLoaded,
                    listener,
                    revenue,
                    nativeAd
                )
            }
            .withAdListener(
                InterstitialNativeFailureListener(
                    adFailedCounter,
                    isAdLoaded,
                    listener,
                    context,
                    onImpression
                )
            )
            .withNativeAdOptions(NativeAdOptions.Builder().build())
            .build()
            .loadAd(getAdManagerAdRequest(price, extra))
    }

    /**
     * Same as appOpenNativeLoad, feeding rewardedNativeLoaded and RewardedNativeFailureListener.
     */
    private fun rewardedNativeLoad(
        context: Context,
        adUnitIdForThisAdFormat: String,
        price: Double,
        extra: Bundle,
        priority: Int,
        collapsible: String,
        isAdLoaded: AtomicBoolean,
        listener: CrackleAdListener,
        revenue: (Double) -> Unit,
        adFailedCounter: AtomicInteger,
        onImpression: () -> Unit
    ) {
        AdLoader.Builder(context, adUnitIdForThisAdFormat)
            .forNativeAd { nativeAd ->
                rewardedNativeLoaded(
                    price,
                    context,
                    priority,
                    collapsible,
                    isAdLoaded,
                    listener,
                    revenue,
                    nativeAd
                )
            }
            .withAdListener(
                RewardedNativeFailureListener(
                    adFailedCounter,
                    isAdLoaded,
                    listener,
                    context,
                    onImpression
                )
            )
            .withNativeAdOptions(NativeAdOptions.Builder().build())
            .build()
            .loadAd(getAdManagerAdRequest(price, extra))
    }

    /**
     * Same as appOpenNativeLoad, feeding rewardedInterstitialNativeLoaded and
     * RewardedInterstitialNativeFailureListener.
     */
    private fun rewardedInterstitialNativeLoad(
        context: Context,
        adUnitIdForThisAdFormat: String,
        price: Double,
        extra: Bundle,
        priority: Int,
        collapsible: String,
        isAdLoaded: AtomicBoolean,
        listener: CrackleAdListener,
        revenue: (Double) -> Unit,
        adFailedCounter: AtomicInteger,
        onImpression: () -> Unit
    ) {
        AdLoader.Builder(context, adUnitIdForThisAdFormat)
            .forNativeAd { nativeAd ->
                rewardedInterstitialNativeLoaded(
                    price,
                    context,
                    priority,
                    collapsible,
                    isAdLoaded,
                    listener,
                    revenue,
                    nativeAd
                )
            }
            .withAdListener(
                RewardedInterstitialNativeFailureListener(
                    adFailedCounter,
                    isAdLoaded,
                    listener,
                    context,
                    onImpression
                )
            )
            .withNativeAdOptions(NativeAdOptions.Builder().build())
            .build()
            .loadAd(getAdManagerAdRequest(price, extra))
    }

    /**
     * A single native load with no counter or flag: each success calls nativeLoaded, and failures
     * go to NativeAdFailureListener. adRequestId is shared by both, so a suffix appended by
     * nativeLoaded is visible to the failure listener afterwards.
     */
    private fun nativeLoad(
        prebidId: String,
        context: Context,
        adUnitIdForThisAdFormat: String,
        price: Double,
        extra: Bundle,
        listener: CrackleAdViewAdListener,
        priority: Int,
        collapsible: String,
        revenue: (Double) -> Unit,
        onImpression: () -> Unit
    ) {
        try {
            // Ref.ObjectRef serves as a mutable String holder captured by the lambdas; a plain
            // String value could not be updated by the success handler.
            val adRequestId = Ref.ObjectRef<String>()
            adRequestId.element = prebidId

            AdLoader.Builder(context, adUnitIdForThisAdFormat)
                .forNativeAd { nativeAd ->
                    nativeLoaded(
                        adRequestId,
                        price,
                        context,
                        priority,
                        collapsible,
                        listener,
                        revenue,
                        nativeAd
                    )
                }
                .withAdListener(
                    NativeAdFailureListener(
                        listener,
                        context,
                        adRequestId,
                        onImpression
                    )
                )
                .withNativeAdOptions(NativeAdOptions.Builder().build())
                .build()
                .loadAd(getAdManagerAdRequest(price, extra))
        } catch (e: Throwable) {
            ErrorReporter.report(e.stackTraceToString(), reportTag())
            listener.onAdFailedToLoad(internalErrorMsg)
        }
    }

    /**
     * Loads one AdLoader that accepts either a native ad or an AdManagerAdView for the main ad
     * unit, plus an optional native fallback on the FSN ad unit. Whichever succeeds first wins
     * onAdLoaded through isAdLoaded, but every success is cached. The counter starts at 1, or at 2
     * when an FSN id is present, and adRequestId is shared by every handler.
     */
    private fun bannerLoad(
        adUnitIds: Map<AdFormat, String>,
        adUnitFormat: List<AdFormat>,
        prebidId: String,
        price: Double,
        adUnitIdForThisAdFormat: String,
        context: Context,
        extra: Bundle,
        listener: CrackleAdViewAdListener,
        priority: Int,
        collapsible: String,
        revenue: (Double) -> Unit,
        onImpression: () -> Unit
    ) {
        try {
            val isAdLoaded = AtomicBoolean(false)

            // Only the FSN entry counts here, and other keys in adUnitIds are not loaded. For
            // example, an FSN entry with an empty id gives 1, and one with a real id gives 2.
            val noOfAdFormats = if (adUnitIds[AdFormat.FSN].isNullOrEmpty()) 1 else 2
            val adFailedCounter = AtomicInteger(noOfAdFormats)

            // The first format decides the collapsible value for the request and the fallback
            // layout; an empty adUnitFormat throws here and is reported as a load failure.
            val firstAdUnit = adUnitFormat[0]

            // For B, LB and AB, the format's p value is passed as the collapsible argument of
            // getAdManagerAdRequest; other formats send none.
            val request = when (firstAdUnit) {
                is AdFormat.B -> getAdManagerAdRequest(price, extra, firstAdUnit.p)
                is AdFormat.LB -> getAdManagerAdRequest(price, extra, firstAdUnit.p)
                is AdFormat.AB -> getAdManagerAdRequest(price, extra, firstAdUnit.p)
                else -> getAdManagerAdRequest(price, extra)
            }

            val adRequestId = Ref.ObjectRef<String>()
            adRequestId.element = prebidId

            // The AdManagerAdView sizes accepted are toAdManagerAdSize for every format in
            // adUnitFormat, joined in order, so duplicates can appear; for example, B plus LB
            // lists BANNER twice.
            AdLoader.Builder(context, adUnitIdForThisAdFormat)
                .forNativeAd { nativeAd ->
                    bannerNativeLoaded(
                        adRequestId,
                        context,
                        price,
                        adUnitFormat,
                        priority,
                        collapsible,
                        isAdLoaded,
                        listener,
                        revenue,
                        nativeAd
                    )
                }
                .forAdManagerAdView({ adManagerAdView ->
                    bannerManagerViewLoaded(
                        adRequestId,
                        price,
                        context,
                        adUnitFormat,
                        priority,
                        collapsible,
                        isAdLoaded,
                        listener,
                        revenue,
                        adManagerAdView
                    )
                }, *adUnitFormat.flatMap { toAdManagerAdSize(it, context) }.toTypedArray())
                .withAdListener(
                    BannerAdFailureListener(
                        adFailedCounter,
                        isAdLoaded,
                        listener,
                        context,
                        adRequestId,
                        onImpression
                    )
                )
                .withNativeAdOptions(NativeAdOptions.Builder().build())
                .build()
                .loadAd(request)

            // The fallback uses a request without the collapsible value. Its success path draws
            // the native ad into the same fixed-size templates as bannerNativeLoaded.
            val fullScreenNativeId = adUnitIds[AdFormat.FSN]
            if (!fullScreenNativeId.isNullOrEmpty()) {
                AdLoader.Builder(context, fullScreenNativeId)
                    .forNativeAd { nativeAd ->
                        bannerFallbackNativeLoaded(
                            adRequestId,
                            context,
                            price,
                            adUnitFormat,
                            priority,
                            collapsible,
                            isAdLoaded,
                            listener,
                            revenue,
                            nativeAd
                        )
                    }
                    .withAdListener(
                        NativeBannerFailureListener(
                            adFailedCounter,
                            isAdLoaded,
                            listener,
                            context,
                            adRequestId,
                            onImpression
                        )
                    )
                    .withNativeAdOptions(NativeAdOptions.Builder().build())
                    .build()
                    .loadAd(getAdManagerAdRequest(price, extra))
            }
        } catch (e: Throwable) {
            ErrorReporter.report(e.stackTraceToString(), reportTag())
            listener.onAdFailedToLoad(internalErrorMsg)
        }
    }

    /**
     * Like bannerLoad's main load, but with no shared flag, counter or FSN fallback: every success
     * calls onAdLoaded directly, and the U, LU and AU formats supply the collapsible value.
     */
    private fun unifiedLoad(
        adUnitFormat: List<AdFormat>,
        price: Double,
        extra: Bundle,
        prebidId: String,
        context: Context,
        adUnitIdForThisAdFormat: String,
        listener: CrackleAdViewAdListener,
        priority: Int,
        collapsible: String,
        revenue: (Double) -> Unit,
        onImpression: () -> Unit
    ) {
        try {
            val adFormat = adUnitFormat[0]
            val request = when (adFormat) {
                is AdFormat.U -> getAdManagerAdRequest(price, extra, adFormat.p)
                is AdFormat.LU -> getAdManagerAdRequest(price, extra, adFormat.p)
                is AdFormat.AU -> getAdManagerAdRequest(price, extra, adFormat.p)
                else -> getAdManagerAdRequest(price, extra)
            }

            val adRequestId = Ref.ObjectRef<String>()
            adRequestId.element = prebidId

            AdLoader.Builder(context, adUnitIdForThisAdFormat)
                .forNativeAd { nativeAd ->
                    unifiedNativeLoaded(
                        adRequestId,
                        price,
                        context,
                        adUnitFormat,
                        priority,
                        collapsible,
                        listener,
                        revenue,
                        nativeAd
                    )
                }
                .forAdManagerAdView({ adManagerAdView ->
                    unifiedManagerViewLoaded(
                        adRequestId,
                        price,
                        context,
                        adUnitFormat,
                        priority,
                        collapsible,
                        listener,
                        revenue,
                        adManagerAdView
                    )
                }, *adUnitFormat.flatMap { toAdManagerAdSize(it, context) }.toTypedArray())
                .withAdListener(
                    UnifiedFailureListener(
                        listener,
                        context,
                        adRequestId,
                        onImpression
                    )
                )
                .withNativeAdOptions(NativeAdOptions.Builder().build())
                .build()
                .loadAd(request)
        } catch (e: Throwable) {
            ErrorReporter.report(e.stackTraceToString(), reportTag())
            listener.onAdFailedToLoad(internalErrorMsg)
        }
    }

    /**
     * Builds one request from price and extra. Each step has its own try block, so a failure in
     * one step only drops that piece. The targeting step adds the price and every String entry of
     * extra except request_agent and content_url, which includes the x entry that is also used as
     * the publisher provided id.
     */
    private fun getAdManagerAdRequest(price: Double, extra: Bundle, collapsible: String = ""): AdManagerAdRequest {
        val builder = AdManagerAdRequest.Builder()

        // For example, price 1.1 gives 110.00000000000001 in double arithmetic; ceil alone would
        // give 111, but subtracting 1e-9 first gives 110. Price 1.234 gives 124, price 0.004 gives
        // 1, and price 0 gives 0, which adds no ct key.
        val cpmValue = price * 100
        try {
            // Price in cents, rounded up
            val cpm = ceil(cpmValue - 1e-9).toInt()
            if (0 != cpm) {
                builder.addCustomTargeting("ct", cpm.toString())
            }

            // Bundle.getString returns null for values that are not Strings, so Int or Boolean
            // entries in extra are skipped rather than converted.
            for (key in extra.keySet().filter { it != "request_agent" && it != "content_url" }) {
                extra.getString(key)?.let { value ->
                    builder.addCustomTargeting(key, value)
                }
            }
        } catch (e: Throwable) {
            ErrorReporter.report(e.stackTraceToString(), reportTag())
        }

        try {
            // content_url and request_agent go to their own builder setters instead of targeting,
            // and empty strings are ignored.
            extra.getString("content_url")?.let {
                if (it.isNotEmpty()) builder.setContentUrl(it)
            }
        } catch (e: Throwable) {
            ErrorReporter.report(e.stackTraceToString(), reportTag())
        }

        try {
            extra.getString("request_agent")?.let {
                if (it.isNotEmpty()) builder.setRequestAgent(it)
            }
        } catch (e: Throwable) {
            ErrorReporter.report(e.stackTraceToString(), reportTag())
        }

        try {
            // A non-empty x entry becomes the publisher provided id. Because it is not filtered
            // out above, it is also sent as custom targeting.
            extra.getString("x")?.let {
                if (it.isNotEmpty()) builder.setPublisherProvidedId(it)
            }
        } catch (e: Throwable) {
            ErrorReporter.report(e.stackTraceToString(), reportTag())
        }

        try {
            // Network extras for AdMobAdapter: npa=1 when gdprConsent is explicitly false, rdp=1
            // when doNotTrackStatus is explicitly true, and the collapsible value when it is
            // non-empty. Null settings add nothing, and the bundle is attached even when empty.
            val extrasBundle = Bundle()
            if (CrackleSettings.gdprConsent == false) {
                extrasBundle.putString("npa", "1")
            }
            if (CrackleSettings.doNotTrackStatus == true) {
                extrasBundle.putInt("rdp", 1)
            }
            if (collapsible.isNotEmpty()) {
                extrasBundle.putString("collapsible", collapsible)
            }
            builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extrasBundle)
        } catch (e: Throwable) {
            ErrorReporter.report(e.stackTraceToString(), reportTag())
        }

        return builder.build()
    }

    /**
     * Success handler for app open FSN add-ons: it logs the response, caches the ad under
     * AdFormat.AO, routes paid events to revenue, and raises onAdLoaded only if no handler sharing
     * the flag succeeded first. The ad is cached in every case, so a late success still adds a
     * cache entry.
     */
    private fun appOpenNativeLoaded(
        price: Double,
        context: Context,
        priority: Int,
        collapsible: String,
        isAdLoaded: AtomicBoolean,
        listener: CrackleAdListener,
        revenue: (Double) -> Unit,
        nativeAd: NativeAd
    ) {
        nativeAd.responseInfo?.let {
            ErrorReporter.logResponse(it.toString(), context)
        }
        // Native entries are cached with the price and a 0 by 0 size.
        val nativeSize = CrackleAd(price, 0, 0)
        val activityContext = context.applicationContext
        // Priority falls back to 55 when it is not positive: 0 or -3 are cached with 55, and 7
        // stays 7. The last argument is an empty string where the banner and native paths pass the
        // request id.
        ErrorReporter.cacheAd(
            activityContext, name, AdFormat.AO, convertToCrackleNativeAd(nativeAd, context),
            if (priority > 0) priority else 55, collapsible, nativeSize, ""
        )
        // Paid events report micros; dividing by 1000000.0 turns 1250000 into 1.25.
        nativeAd.setOnPaidEventListener { adValue ->
            revenue(adValue.valueMicros / 1000000.0)
        }
        // compareAndSet lets exactly one of the handlers sharing this flag flip it and notify the
        // listener.
        if (isAdLoaded.compareAndSet(false, true)) {
            listener.onAdLoaded(price)
        }
    }

    /**
     * Same steps as appOpenNativeLoaded, caching under AdFormat.I.
     */
    private fun interstitialNativeLoaded(
        price: Double,
        context: Context,
        priority: Int,
        collapsible: String,
        isAdLoaded: AtomicBoolean,
        listener: CrackleAdListener,
        revenue: (Double) -> Unit,
        nativeAd: NativeAd
    ) {
        nativeAd.responseInfo?.let {
            ErrorReporter.logResponse(it.toString(), context)
        }
        val nativeSize = CrackleAd(price, 0, 0)
        val activityContext = context.applicationContext
        ErrorReporter.cacheAd(
            activityContext, name, AdFormat.I, convertToCrackleNativeAd(nativeAd, context),
            if (priority > 0) priority else 55, collapsible, nativeSize, ""
        )
        nativeAd.setOnPaidEventListener { adValue ->
            revenue(adValue.valueMicros / 1000000.0)
        }
        if (isAdLoaded.compareAndSet(false, true)) {
            listener.onAdLoaded(price)
        }
    }

    /**
     * Same steps as appOpenNativeLoaded, caching under AdFormat.R.
     */
    private fun rewardedNativeLoaded(
        price: Double,
        context: Context,
        priority: Int,
        collapsible: String,
        isAdLoaded: AtomicBoolean,
        listener: CrackleAdListener,
        revenue: (Double) -> Unit,
        nativeAd: NativeAd
    ) {
        nativeAd.responseInfo?.let {
            ErrorReporter.logResponse(it.toString(), context)
        }
        val nativeSize = CrackleAd(price, 0, 0)
        val activityContext = context.applicationContext
        ErrorReporter.cacheAd(
            activityContext, name, AdFormat.R, convertToCrackleNativeAd(nativeAd, context),
            if (priority > 0) priority else 55, collapsible, nativeSize, ""
        )
        nativeAd.setOnPaidEventListener { adValue ->
            revenue(adValue.valueMicros / 1000000.0)
        }
        if (isAdLoaded.compareAndSet(false, true)) {
            listener.onAdLoaded(price)
        }
    }

    /**
     * Same steps as appOpenNativeLoaded, caching under AdFormat.RI.
     */
    private fun rewardedInterstitialNativeLoaded(
        price: Double,
        context: Context,
        priority: Int,
        collapsible: String,
        isAdLoaded: AtomicBoolean,
        listener: CrackleAdListener,
        revenue: (Double) -> Unit,
        nativeAd: NativeAd
    ) {
        nativeAd.responseInfo?.let {
            ErrorReporter.logResponse(it.toString(), context)
        }
        val nativeSize = CrackleAd(price, 0, 0)
        val activityContext = context.applicationContext
        ErrorReporter.cacheAd(
            activityContext, name, AdFormat.RI, convertToCrackleNativeAd(nativeAd, context),
            if (priority > 0) priority else 55, collapsible, nativeSize, ""
        )
        nativeAd.setOnPaidEventListener { adValue ->
            revenue(adValue.valueMicros / 1000000.0)
        }
        if (isAdLoaded.compareAndSet(false, true)) {
            listener.onAdLoaded(price)
        }
    }

    /**
     * Caches a plain native load under AdFormat.N, keyed by the request id plus a timestamp, and
     * calls onAdLoaded on every success since no flag is shared.
     */
    private fun nativeLoaded(
        ref: Ref.ObjectRef<String>,
        price: Double,
        context: Context,
        priority: Int,
        collapsible: String,
        listener: CrackleAdViewAdListener,
        revenue: (Double) -> Unit,
        nativeAd: NativeAd
    ) {
        // Appends the load time in milliseconds, so req7 becomes req7_ followed by the millis
        // value; the holder is shared, so the failure listener later sees the suffixed value.
        ref.element += "_${System.currentTimeMillis()}"
        nativeAd.responseInfo?.let {
            ErrorReporter.logResponse(it.toString(), context)
        }

        val nativeSize = CrackleAd(price, 0, 0)
        val activityContext = context.applicationContext
        ErrorReporter.cacheAd(
            activityContext, name, AdFormat.N, convertToCrackleNativeAd(nativeAd, context),
            if (priority > 0) priority else 55, collapsible, nativeSize, ref.element
        )

        nativeAd.setOnPaidEventListener { adValue ->
            revenue(adValue.valueMicros / 1000000.0)
        }

        listener.onAdLoaded(price)
    }

    /**
     * Draws a native fallback as a fixed-size banner and caches the wrapping RelativeLayout under
     * the first format. The size is 320x50 dp by default, 320x100 for LB and 300x250 for RB, each
     * with its own template. Its body matches bannerNativeLoaded; only the loader that calls it
     * differs.
     */
    private fun bannerFallbackNativeLoaded(
        ref: Ref.ObjectRef<String>,
        context: Context,
        price: Double,
        adUnitFormat: List<AdFormat>,
        priority: Int,
        collapsible: String,
        isAdLoaded: AtomicBoolean,
        listener: CrackleAdViewAdListener,
        revenue: (Double) -> Unit,
        nativeAd: NativeAd
    ) {
        // Each success appends its own suffix to the shared id, so when both the main and fallback
        // loads succeed, the second one sees an id carrying two timestamps.
        ref.element += "_${System.currentTimeMillis()}"

        val adRelativeLayout = RelativeLayout(context)
        // With dpToPx at density 2.75, 320 dp is 880 px and 50 dp is 138 px; the params are
        // centred with Gravity.CENTER.
        val adViewLayoutParams = FrameLayout.LayoutParams(
            dpToPx(context, 320f),
            dpToPx(context, 50f)
        )
        adViewLayoutParams.gravity = Gravity.CENTER

        adRelativeLayout.layoutParams = adViewLayoutParams
        // bannerSize keeps the same dp values as the layout params, and the when block below
        // overwrites width and height to match the layout it picks.
        val bannerSize = CrackleAd(price, 320, 50)
        var nativeBanner = CrackleNativeAdViewBinder.Builder(R.layout.native_banner_layout_template)
            .setHeadlineTextViewId(R.id.headline_txt)
            .setAdvertiserTextViewId(R.id.secondary_txt)
            .setIconImageViewId(R.id.ad_icon)
            .setOptionsContentViewGroupId(R.id.options_view)
            .setCallToActionButtonId(R.id.cta)
            .build()

        // LB is matched by type and RB by equality. Any other format keeps the 320 by 50 template,
        // whose binder sets no body, media or rating id.
        when (adUnitFormat[0]) {
            is AdFormat.LB -> {
                val adLayoutParams = FrameLayout.LayoutParams(
                    dpToPx(context, 320f),
                    dpToPx(context, 100f)
                )
                adLayoutParams.gravity = Gravity.CENTER
                adRelativeLayout.layoutParams = adLayoutParams
                bannerSize.height = 100
                nativeBanner = CrackleNativeAdViewBinder.Builder(R.layout.native_large_layout_template)
                    .setHeadlineTextViewId(R.id.headline_txt)
                    .setBodyTextViewId(R.id.body_txt)
                    .setAdvertiserTextViewId(R.id.secondary_txt)
                    .setIconImageViewId(R.id.ad_icon)
                    .setStarRatingContentViewGroupId(R.id.rating_bar_frame)
                    .setOptionsContentViewGroupId(R.id.options_view)
                    .setCallToActionButtonId(R.id.cta)
                    .build()
            }
            AdFormat.RB -> {
                val adLayoutParams = FrameLayout.LayoutParams(
                    dpToPx(context, 300f),
                    dpToPx(context, 250f)
                )
                adLayoutParams.gravity = Gravity.CENTER
                adRelativeLayout.layoutParams = adLayoutParams
                bannerSize.width = 300
                bannerSize.height = 250
                nativeBanner = CrackleNativeAdViewBinder.Builder(R.layout.native_rectangle_layout_template)
                    .setHeadlineTextViewId(R.id.headline_txt)
                    .setBodyTextViewId(R.id.body_txt)
                    .setAdvertiserTextViewId(R.id.secondary_txt)
                    .setIconImageViewId(R.id.ad_icon)
                    .setMediaContentViewGroupId(R.id.ad_media)
                    .setStarRatingContentViewGroupId(R.id.rating_bar_frame)
                    .setOptionsContentViewGroupId(R.id.options_view)
                    .setCallToActionButtonId(R.id.cta)
                    .build()
            }
            else -> {
            }
        }

        adRelativeLayout.removeAllViews()
        val convertedAd = convertToCrackleNativeAd(nativeAd, context)
        // showNativeAd builds the NativeAdView with this context; if it fails, the empty
        // FrameLayout it returns is what gets wrapped and cached.
        val adView = showNativeAd(context, convertedAd, nativeBanner)
        adRelativeLayout.addView(adView)

        nativeAd.responseInfo?.let {
            ErrorReporter.logResponse(it.toString(), context)
        }

        val activityContext = context.applicationContext
        // The cached payload is a one-element list holding the RelativeLayout, the shape that
        // destroyBannerAd unwraps by checking its first child.
        ErrorReporter.cacheAd(
            activityContext, name, adUnitFormat[0], listOf(adRelativeLayout),
            if (priority > 0) priority else 55,
            collapsible, bannerSize, ref.element
        )

        nativeAd.setOnPaidEventListener { adValue ->
            revenue(adValue.valueMicros / 1000000.0)
        }
        if (isAdLoaded.compareAndSet(false, true)) {
            listener.onAdLoaded(price)
        }
    }

    /**
     * Handles a native ad from the main banner AdLoader, with the same drawing and caching as
     * bannerFallbackNativeLoaded; the shared isAdLoaded decides which of the two notifies the
     * listener.
     */
    private fun bannerNativeLoaded(
        ref: Ref.ObjectRef<String>,
        context: Context,
        price: Double,
        adUnitFormat: List<AdFormat>,
        priority: Int,
        collapsible: String,
        isAdLoaded: AtomicBoolean,
        listener: CrackleAdViewAdListener,
        revenue: (Double) -> Unit,
        nativeAd: NativeAd
    ) {
        ref.element += "_${System.currentTimeMillis()}"

        val adRelativeLayout = RelativeLayout(context)
        val adViewLayoutParams = FrameLayout.LayoutParams(
            dpToPx(context, 320f),
            dpToPx(context, 50f)
        )
        adViewLayoutParams.gravity = Gravity.CENTER

        adRelativeLayout.layoutParams = adViewLayoutParams
        val bannerSize = CrackleAd(price, 320, 50)
        var nativeBanner = CrackleNativeAdViewBinder.Builder(R.layout.native_banner_layout_template)
            .setHeadlineTextViewId(R.id.headline_txt)
            .setAdvertiserTextViewId(R.id.secondary_txt)
            .setIconImageViewId(R.id.ad_icon)
            .setOptionsContentViewGroupId(R.id.options_view)
            .setCallToActionButtonId(R.id.cta)
            .build()

        when (adUnitFormat[0]) {
            is AdFormat.LB -> {
                val adLayoutParams = FrameLayout.LayoutParams(
                    dpToPx(context, 320f),
                    dpToPx(context, 100f)
                )
                adLayoutParams.gravity = Gravity.CENTER
                adRelativeLayout.layoutParams = adLayoutParams
                bannerSize.height = 100
                nativeBanner = CrackleNativeAdViewBinder.Builder(R.layout.native_large_layout_template)
                    .setHeadlineTextViewId(R.id.headline_txt)
                    .setBodyTextViewId(R.id.body_txt)
                    .setAdvertiserTextViewId(R.id.secondary_txt)
                    .setIconImageViewId(R.id.ad_icon)
                    .setStarRatingContentViewGroupId(R.id.rating_bar_frame)
                    .setOptionsContentViewGroupId(R.id.options_view)
                    .setCallToActionButtonId(R.id.cta)
                    .build()
            }
            AdFormat.RB -> {
                val adLayoutParams = FrameLayout.LayoutParams(
                    dpToPx(context, 300f),
                    dpToPx(context, 250f)
                )
                adLayoutParams.gravity = Gravity.CENTER
                adRelativeLayout.layoutParams = adLayoutParams
                bannerSize.width = 300
                bannerSize.height = 250
                nativeBanner = CrackleNativeAdViewBinder.Builder(R.layout.native_rectangle_layout_template)
                    .setHeadlineTextViewId(R.id.headline_txt)
                    .setBodyTextViewId(R.id.body_txt)
                    .setAdvertiserTextViewId(R.id.secondary_txt)
                    .setIconImageViewId(R.id.ad_icon)
                    .setMediaContentViewGroupId(R.id.ad_media)
                    .setStarRatingContentViewGroupId(R.id.rating_bar_frame)
                    .setOptionsContentViewGroupId(R.id.options_view)
                    .setCallToActionButtonId(R.id.cta)
                    .build()
            }
            else -> {
            }
        }

        adRelativeLayout.removeAllViews()
        val convertedAd = convertToCrackleNativeAd(nativeAd, context)
        val adView = showNativeAd(context, convertedAd, nativeBanner)
        adRelativeLayout.addView(adView)

        nativeAd.responseInfo?.let {
            ErrorReporter.logResponse(it.toString(), context)
        }

        val activityContext = context.applicationContext
        ErrorReporter.cacheAd(
            activityContext, name, adUnitFormat[0], listOf(adRelativeLayout),
            if (priority > 0) priority else 55,
            collapsible, bannerSize, ref.element
        )

        nativeAd.setOnPaidEventListener { adValue ->
            revenue(adValue.valueMicros / 1000000.0)
        }
        if (isAdLoaded.compareAndSet(false, true)) {
            listener.onAdLoaded(price)
        }
    }

    /**
     * Caches an AdManagerAdView from the main banner loader under the first requested format, with
     * the size the SDK actually served.
     */
    private fun bannerManagerViewLoaded(
        ref: Ref.ObjectRef<String>,
        price: Double,
        context: Context,
        adUnitFormat: List<AdFormat>,
        priority: Int,
        collapsible: String,
        isAdLoaded: AtomicBoolean,
        listener: CrackleAdViewAdListener,
        revenue: (Double) -> Unit,
        adManagerAdView: AdManagerAdView
    ) {
        ref.element += "_${System.currentTimeMillis()}"

        // If the view is still attached, removeAllViews on its parent detaches it, together with
        // every sibling, before it is cached.
        if (adManagerAdView.parent != null) {
            (adManagerAdView.parent as? ViewGroup)?.removeAllViews()
        }

        // The size comes from the served adSize, so MEDIUM_RECTANGLE gives 300 by 250; when adSize
        // is null, the fallback is 320 wide and 250 high.
        val bannerSize =
            CrackleAd(
                price,
                adManagerAdView.adSize?.width ?: 320,
                adManagerAdView.adSize?.height ?: 250
            )
        adManagerAdView.responseInfo?.let {
            ErrorReporter.logResponse(it.toString(), context)
        }

        val activityContext = context.applicationContext
        ErrorReporter.cacheAd(activityContext,
            name, adUnitFormat[0], listOf(adManagerAdView),
            if (priority > 0) priority else 55,
            collapsible, bannerSize, ref.element
        )

        adManagerAdView.setOnPaidEventListener { adValue ->
            revenue(adValue.valueMicros / 1000000.0)
        }
        if (isAdLoaded.compareAndSet(false, true)) {
            listener.onAdLoaded(price)
        }
    }

    /**
     * Unified native success: same as nativeLoaded, but cached under the first requested format
     * rather than AdFormat.N.
     */
    private fun unifiedNativeLoaded(
        ref: Ref.ObjectRef<String>,
        price: Double,
        context: Context,
        adUnitFormat: List<AdFormat>,
        priority: Int,
        collapsible: String,
        listener: CrackleAdViewAdListener,
        revenue: (Double) -> Unit,
        nativeAd: NativeAd
    ) {
        ref.element += "_${System.currentTimeMillis()}"

        nativeAd.responseInfo?.let {
            ErrorReporter.logResponse(it.toString(), context)
        }

        val nativeSize = CrackleAd(price, 0, 0)
        val activityContext = context.applicationContext
        ErrorReporter.cacheAd(
            activityContext, name, adUnitFormat[0], convertToCrackleNativeAd(nativeAd, context),
            if (priority > 0) priority else 55, collapsible, nativeSize, ref.element
        )

        nativeAd.setOnPaidEventListener { adValue ->
            revenue(adValue.valueMicros / 1000000.0)
        }

        listener.onAdLoaded(price)
    }

    /**
     * Unified view success: like bannerManagerViewLoaded but without the shared flag, so
     * onAdLoaded fires for every success; here the response is logged before the view is detached.
     */
    private fun unifiedManagerViewLoaded(
        ref: Ref.ObjectRef<String>,
        price: Double,
        context: Context,
        adUnitFormat: List<AdFormat>,
        priority: Int,
        collapsible: String,
        listener: CrackleAdViewAdListener,
        revenue: (Double) -> Unit,
        adManagerAdView: AdManagerAdView
    ) {
        ref.element += "_${System.currentTimeMillis()}"

        adManagerAdView.responseInfo?.let {
            ErrorReporter.logResponse(it.toString(), context)
        }

        if (adManagerAdView.parent != null) {
            (adManagerAdView.parent as? ViewGroup)?.removeAllViews()
        }

        val bannerSize =
            CrackleAd(
                price,
                adManagerAdView.adSize?.width ?: 320,
                adManagerAdView.adSize?.height ?: 250
            )
        val activityContext = context.applicationContext
        ErrorReporter.cacheAd(activityContext,
            name, adUnitFormat[0], listOf(adManagerAdView),
            if (priority > 0) priority else 55,
            collapsible, bannerSize, ref.element
        )

        adManagerAdView.setOnPaidEventListener { adValue ->
            revenue(adValue.valueMicros / 1000000.0)
        }
        listener.onAdLoaded(price)
    }

    /**
     * Wraps a NativeAd together with copies of its text and image fields. A fresh MediaView bound
     * to the ad's media content is created on each call, and only the first image is exposed; an
     * empty images list gives a null uri and drawable.
     */
    private fun convertToCrackleNativeAd(
        nativeAd: NativeAd,
        context: Context
    ): CrackleNativeAd {
        val mediaView = MediaView(context)
        mediaView.mediaContent = nativeAd.mediaContent
        return CrackleNativeAd(
            nativeAd,
            name,
            headline = nativeAd.headline,
            body = nativeAd.body,
            callToAction = nativeAd.callToAction,
            starRating = nativeAd.starRating,
            store = nativeAd.store,
            advertiser = nativeAd.advertiser,
            iconUri = nativeAd.icon?.uri,
            iconDrawable = nativeAd.icon?.drawable,
            imageUri = nativeAd.images.takeIf { it.isNotEmpty() }?.get(0)?.uri,
            imageDrawable = nativeAd.images.takeIf { it.isNotEmpty() }?.get(0)?.drawable,
            mediaView = mediaView,
            hasVideoContent = nativeAd.mediaContent?.hasVideoContent(),
        )
    }

    /**
     * Rounds half up: at density 2.625, 50 dp is 131.25 plus 0.5, giving 131, and 320 dp gives
     * 840.
     */
    private fun dpToPx(context: Context, dp: Float): Int {
        return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    }

    /**
     * Maps one AdFormat to the sizes the AdManagerAdView loader may fill. Fixed formats give fixed
     * lists that start with the format's own size, CB and CU give their own w by h, AB and AU go
     * through adaptiveSizes, and any other format gets BANNER.
     */
    private fun toAdManagerAdSize(adFormat: AdFormat, context: Context): List<AdSize> {
        // For example, type inline with width 360 yields the inline adaptive size plus BANNER,
        // LARGE_BANNER, 300x50, 300x100 and MEDIUM_RECTANGLE, six sizes in all. Any other type
        // with width 300 yields only the anchored adaptive size.
        fun adaptiveSizes(context: Context, width: Int, type: String): List<AdSize> {
            val sizes = ArrayList<AdSize>()
            if (type == "inline") {
                sizes.add(AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(context, width))
            } else {
                sizes.add(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, width))
            }
            // Fixed sizes are offered only when the width fits a standard banner
            if (width >= 320) {
                sizes.addAll(listOf(AdSize.BANNER, AdSize.LARGE_BANNER, AdSize(300, 50), AdSize(300, 100)))
                if (type == "inline") {
                    sizes.add(AdSize.MEDIUM_RECTANGLE)
                }
            }
            return sizes
        }

        return when (adFormat) {
            is AdFormat.B, is AdFormat.U -> {
                    listOf(
                        AdSize.BANNER,
                        AdSize(300, 50)
                    )
            }
            is AdFormat.LB, is AdFormat.LU -> {
                    listOf(
                        AdSize.LARGE_BANNER,
                        AdSize.BANNER,
                        AdSize(300, 50),
                        AdSize(300, 100)
                    )
            }
            AdFormat.RB, AdFormat.RU -> {
                    listOf(
                        AdSize.MEDIUM_RECTANGLE,
                        AdSize.BANNER,
                        AdSize.LARGE_BANNER,
                        AdSize(300, 50),
                        AdSize(300, 100)
                    )
            }
            AdFormat.LeB, AdFormat.LeU -> {
                    listOf(
                        AdSize.LEADERBOARD,
                    )
            }
            is AdFormat.CB -> {
                return listOf(AdSize(adFormat.w, adFormat.h))
            }
            is AdFormat.CU -> {
                return listOf(AdSize(adFormat.w, adFormat.h))
            }
            is AdFormat.AB -> {
                adaptiveSizes(context, adFormat.w, adFormat.t)
            }
            is AdFormat.AU -> {
                adaptiveSizes(context, adFormat.w, adFormat.t)
            }
            else -> {return listOf(AdSize.BANNER)}
        }
    }

    /**
     * Tag attached to every ErrorReporter report: the network name, fixed core and adapter
     * versions, and the live SDK version, giving ssp=s3&core=1.2.4&sv= followed by the SDK version
     * and &av=1.2.4.3.
     */
    internal fun reportTag(): String =
        "ssp=s" + name + "&core=1.2.4&sv=" + MobileAds.getVersion() + "&av=1.2.4.3"

    /**
     * A new AdsError with code -1 is built on each access, so no instance is shared between
     * listeners.
     */
    private val internalErrorMsg: AdsError
        get() = AdsError(-1, "Internal Error")
}
