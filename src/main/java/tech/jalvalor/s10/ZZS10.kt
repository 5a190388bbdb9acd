/*
 * Connects the CrackleRtbSdk to the core SSP interface. It initializes the SDK, loads banners and
 * full-screen ads through it, caches each loaded ad with ErrorReporter.cacheAd, and later shows or
 * destroys the object the core passes back. Each load builds an SDK ad object and attaches a load
 * listener, which turns SDK callbacks into core listener calls and reports the bid as cpm divided
 * by 1000, before the load starts. Each show method puts a show listener on the same ad object
 * before calling show, so every later callback goes to that listener. Rewarded and
 * rewarded-interstitial loads race one rewarded ad against extra interstitial units, and these
 * share an AtomicInteger of pending requests and an AtomicBoolean that lets only the first success
 * report a load.
 */
package tech.jalvalor.s10

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.CrackleSettings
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
import tech.jalvalor.cracklertbsdk.AdError
import tech.jalvalor.cracklertbsdk.AdSize
import tech.jalvalor.cracklertbsdk.CrackleRtbSdk
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbBannerView
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbInterstitialAd
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbRewardedAd
import tech.jalvalor.cracklertbsdk.data.AdData
import tech.jalvalor.cracklertbsdk.data.AdDataFullScreen
import tech.jalvalor.cracklertbsdk.data.CrackleReward
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbBannerViewListener
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbInterstitialAdListener
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbRewardedAdListener

/**
 * Has no mutable fields. Per-request state lives in the listener objects created for each load or
 * show, so one instance can serve overlapping requests.
 */
class ZZS10 : SSP {
    companion object {
        /**
         * Marker substrings. When adUnitId contains one of them, it is replaced by the constant
         * plus "_" and the package name. For example, "xDefaultBanner" in package my.app becomes
         * "DefaultBanner_my.app".
         */
        private const val DEFAULT_BANNER = "DefaultBanner"
        private const val DEFAULT_INTERSTITIAL = "DefaultInterstitial"
        private const val DEFAULT_REWARDED = "DefaultRewardedVideo"
        /**
         * Shared instance for callers. The constructor is still public, so other instances can be
         * created.
         */
        val instance = ZZS10()
    }

    override fun canPassKeyValueInReporting() = 0

    // Adds a small circular badge with the demand partner's name at the bottom center of the view.
    private fun addAdAttribution(view: ViewGroup, context: Context, dspName: String) {
        // Posted to the main thread because it creates a view and adds it to the hierarchy. Any
        // throwable while building or attaching the badge is caught and reported under
        // ADD_AD_ATTR_EXCEPTION instead of escaping.
        MainThreadRunner.runOnMainThread {
            try {
                val textView = TextView(context)
                textView.text = dspName
                textView.textSize = 5f
                textView.setTextColor(Color.WHITE)
                textView.elevation = 1.5f
                textView.gravity = Gravity.CENTER
                val circularGradientDrawable = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    // The alpha is (0.2 * 255).toInt() = 51, which gives a black fill at about 20%
                    // opacity behind the white text.
                    setColor(Color.argb((.2 * 255).toInt(), 0, 0, 0))
                }
                textView.background = circularGradientDrawable
                // 7 dp is converted to pixels and truncated; at a density of 2.0 that is 14 px.
                // The value is used for both width and height, so the box is square and the OVAL
                // shape draws a circle.
                val padding =
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 7f, context.resources.displayMetrics
                    )
                        .toInt()
                // The gravity in these params puts the badge at the bottom center when the parent
                // lays out children the way a FrameLayout does.
                view.addView(
                    textView,
                    FrameLayout.LayoutParams(padding, padding, Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM)
                )
            } catch (t: Throwable) {
                ErrorReporter.report(
                    t.stackTraceToString(),
                    "ADD_AD_ATTR_EXCEPTION"
                )
            }
        }
    }

    /**
     * Removes only the first direct TextView child and then stops. It assumes the badge from
     * addAdAttribution is the only TextView directly under view.
     */
    private fun removeAdAttribution(view: ViewGroup) {
        MainThreadRunner.runOnMainThread {
            try {
                for (i in 0 until view.childCount) {
                    val childView = view.getChildAt(i)
                    val isAdAttributionTextV = (childView is TextView)
                    if (isAdAttributionTextV) {
                        view.removeView(childView)
                        // Returning right after removeView also stops the loop from continuing
                        // with indexes that the removal has shifted.
                        return@runOnMainThread
                    }
                }
            } catch (t: Throwable) {
                ErrorReporter.report(
                    t.stackTraceToString(),
                    "ADD_AD_ATTR_EXCEPTION"
                )
            }
        }
    }

    /**
     * Floors are applied: banners pass floorPrice to setFloorPrice, and full-screen loads pass it
     * to load.
     */
    override fun canSetFloorPriceProgrammatically() = true

    /**
     * Generic error with code -1. It is used when a failure comes from this adapter rather than
     * from an SDK callback, such as a thrown exception, an ad of the wrong type or an ad that is
     * not ready to show.
     */
    internal fun getInternalErrorMsg() = AdsError(-1, "Internal Error")

    // Banner sizes requested from the RTB SDK for each core ad format.
    private fun toCrackleRtbAdSize(adFormat: AdFormat) =
        when {
            // B, U, AB and AU are matched with is, so any instance of those types matches. RB, RU,
            // LeB and LeU are matched with ==, that is, by equality.
            adFormat is AdFormat.B || adFormat is AdFormat.U
                    || adFormat is AdFormat.AB || adFormat is AdFormat.AU ->
                listOf(AdSize.BANNER, AdSize.CUSTOM(300, 50))
            // Large formats list the most sizes: LARGE, BANNER, 300x100, then 300x50.
            adFormat is AdFormat.LB || adFormat is AdFormat.LU ->
                listOf(
                    AdSize.LARGE,
                    AdSize.BANNER,
                    AdSize.CUSTOM(300, 100),
                    AdSize.CUSTOM(300, 50)
                )
            // The rectangle branch does not include BANNER; it goes from RECTANGLE down to 300x100
            // and 300x50.
            adFormat == AdFormat.RB || adFormat == AdFormat.RU ->
                listOf(AdSize.RECTANGLE, AdSize.CUSTOM(300, 100), AdSize.CUSTOM(300, 50))
            adFormat == AdFormat.LeB || adFormat == AdFormat.LeU ->
                listOf(AdSize.LEADERBOARD, AdSize.BANNER, AdSize.CUSTOM(300, 50))
            else -> listOf(AdSize.BANNER, AdSize.CUSTOM(300, 50))
        }

    /**
     * Accepts the object the core passes back: a container whose first child is a
     * CrackleRtbBannerView, or the banner view itself. It destroys whichever is present and
     * ignores anything that is not a ViewGroup.
     */
    override fun destroyBannerAd(any: Any) {
        MainThreadRunner.runOnMainThread {
            try {
                if (any is ViewGroup) {
                    removeAdAttribution(any)
                    // getChildAt(0) returns null for an empty container, so the is-check fails and
                    // no child is destroyed.
                    val child = any.getChildAt(0)
                    if (child is CrackleRtbBannerView) {
                        child.destroy()
                    }
                    if (any is CrackleRtbBannerView) {
                        any.destroy()
                    }
                }
            } catch (t: Throwable) {
                // Shared report tag. With name "10" it begins "ssp=s10&core=", then adds a fixed
                // core string, sdkVersion and adapterVersion.
                ErrorReporter.report(
                    t.stackTraceToString(),
                    "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=" + adapterVersion
                )
            }
        }
    }

    /**
     * The destroy calls for app-open, interstitial, native, rewarded and rewarded-interstitial ads
     * do nothing; only destroyBannerAd releases anything.
     */
    override fun destroyAppOpenAd(ad: Any) = Unit

    override fun destroyInterstitialAd(ad: Any) = Unit

    override fun destroyNativeAd(ad: CrackleNativeAd) = Unit

    override fun destroyRewardedAd(ad: Any) = Unit

    override fun destroyRewardedInterstitialAd(ad: Any) = Unit

    override val adapterVersion = "1.2.4.3"

    override fun getBid(
        context: Context,
        adUnitId: String,
        adFormat: AdFormat,
        floorPrice: Double,
        adUnitIds: Map<AdFormat, String>,
        requestAllSsps: Boolean,
        tag: String,
        crackleInAppListener: BidListener
    ) {
    }

    /**
     * Goes into every report tag and is the SSP key for every ErrorReporter.cacheAd call in this
     * class.
     */
    override val name = "10"

    override val sdkVersion = "2.2.20"

    override fun init(
        context: Context,
        appKey: String,
        classPath: String,
        initDelay: Int,
        crackleId: String,
        listener: () -> Unit
    ) {
        // Runs as a background task. listener is called only from the completion callback of
        // CrackleRtbSdk.init, so if setup throws, the error is reported and this method does not
        // call listener.
        MainThreadRunner.runBackgroundTask {
            try {
                // pubId and coppa are written before CrackleRtbSdk.init is called. If they were
                // moved after the call, they would not be set while init runs.
                CrackleRtbSdk.pubId = crackleId
                // Because of the == true comparison, only a true value sets coppa to 1. Any other
                // value leaves coppa unchanged.
                if (CrackleSettings.isChildUser == true) {
                    CrackleRtbSdk.coppa = 1
                }
                CrackleRtbSdk.init(context) {
                    listener()
                }
            } catch (t: Throwable) {
                ErrorReporter.report(
                    t.stackTraceToString(),
                    "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=" + adapterVersion
                )
            }
        }
    }

    override val isAdAttributionEnabled = false

    /**
     * Only the rewarded and rewarded-interstitial loads read adUnitIds. Their entries keyed by
     * AdFormat.I start extra interstitial loads that race against the rewarded ad.
     */
    override fun isAddOnAdUnitIdSupported(adFormat: AdFormat) =
        listOf(AdFormat.R, AdFormat.RI).contains(adFormat)

    override val isAppOpenSupported = true

    /**
     * Accepts the formats that toCrackleRtbAdSize maps to their own size lists.
     */
    override fun isBannerAdSupported(adFormat: AdFormat) =
        (adFormat is AdFormat.B ||
                adFormat is AdFormat.U ||
                adFormat is AdFormat.LB ||
                adFormat is AdFormat.LU ||
                adFormat == AdFormat.RB ||
                adFormat == AdFormat.RU ||
                adFormat is AdFormat.AB ||
                adFormat is AdFormat.AU ||
                adFormat == AdFormat.LeB ||
                adFormat == AdFormat.LeU)

    override val isBidSupported = false

    override val isCachingSupported = false

    override val isCompatibleWithPublisher = true

    override val isInitRequired = true

    override val isInterstitialSupported = true

    override val isNativeAdSupported = false

    override val isRewardedInterstitialSupported = true

    override val isRewardedSupported = true

    override fun loadAppOpenAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        reportImpression: () -> Unit,
        reportBid: (Double) -> Unit,
        floorPrice: Double,
        bid: Any,
        adUnitIds: Map<AdFormat, String>,
        timeoutMillis: Long,
        extras: Bundle,
        cacheMinutes: Int,
        tag: String,
    ) {
        // App-open ads are loaded as CrackleRtbInterstitialAd on a background task. The result
        // arrives through AppOpenLoadListener.
        MainThreadRunner.runBackgroundTask {
            try {
                // The listener is assigned inside apply, before load is called, so no load
                // callback can fire while the listener is unset.
                CrackleRtbInterstitialAd(if (adUnitId.contains(DEFAULT_INTERSTITIAL)) "${DEFAULT_INTERSTITIAL}_${context.packageName}" else adUnitId).apply {
                    this.listener = AppOpenLoadListener(crackleAdListener, context, this@ZZS10, this, cacheMinutes, tag, reportBid)
                }.load(context, floorPrice, timeoutMillis)
            } catch (t: Throwable) {
                ErrorReporter.report(
                    t.stackTraceToString(),
                    "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=" + adapterVersion
                )
                // On the exception path the core still gets one failure callback, carrying the
                // generic -1 error instead of an SDK code.
                crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
            }
        }
    }

    /**
     * Load-phase listener for app-open ads. Its display callbacks are empty because showAppOpenAd
     * replaces it with AppOpenAdListener before calling show.
     */
    class AppOpenLoadListener(
        private val listener: CrackleAdListener,
        private val context: Context,
        private val adapter: ZZS10,
        private val ad: CrackleRtbInterstitialAd,
        private val cacheMinutes: Int,
        private val tag: String,
        private val reportBid: (Double) -> Unit,
    ) : CrackleRtbInterstitialAdListener {
        override fun onAdClicked() {
        }

        override fun onAdDismissed() {
        }

        override fun onAdDisplayed() {
        }

        override fun onAdFailedToDisplay(errMsg: String) {
        }

        override fun onAdImpression() {
        }

        override fun onAdLoadFailed(error: AdError) {
            // The SDK error code and message are passed to the core unchanged.
            listener.onAdFailedToLoad(AdsError(error.code, error.message))
        }

        override fun onAdLoadSucceeded(adData: AdDataFullScreen) {
            // A cacheMinutes of zero or less becomes 55, so 0 gives 55 and 30 stays 30. The ad
            // object is cached under AO with a CrackleAd that holds only the cpm, with width and
            // height set to 0.
            ErrorReporter.cacheAd(context.applicationContext, adapter.name, AdFormat.AO, ad, if (cacheMinutes <= 0) 55 else cacheMinutes, tag, CrackleAd(adData.cpm, 0, 0), "")
            // reportBid gets the per-impression value, cpm / 1000; for example cpm 2.5 gives
            // 0.0025. onAdLoaded gets the raw cpm.
            reportBid(adData.cpm / 1000)
            // The ad is cached before the core is notified, so the cache already holds it when
            // onAdLoaded runs.
            listener.onAdLoaded(adData.cpm)
        }
    }

    /**
     * When isMediaExpected is true, the request is narrowed to a single AdFormat.B(), so only
     * BANNER and 300x50 are requested. Otherwise every given format adds its sizes. bid, adUnitIds
     * and extras are not passed on.
     */
    override fun loadBannerAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        reportImpression: () -> Unit,
        reportBid: (Double) -> Unit,
        floorPrice: Double,
        bid: Any,
        adUnitIds: Map<AdFormat, String>,
        timeoutMillis: Long,
        extras: Bundle,
        cacheMinutes: Int,
        isMediaExpected: Boolean,
        tag: String,
        adUnitIdDeclaredByPublisher: String,
    ) {
        loadBannerAd(
            context,
            adUnitId,
            if (isMediaExpected) {
                listOf(AdFormat.B())
            } else {
                adFormat
            },
            crackleAdViewAdListener,
            reportImpression,
            reportBid,
            floorPrice,
            timeoutMillis,
            cacheMinutes,
            tag,
            adUnitIdDeclaredByPublisher
        )
    }

    private fun loadBannerAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        reportImpression: () -> Unit,
        reportBid: (Double) -> Unit,
        floorPrice: Double,
        timeoutMillis: Long,
        cacheMinutes: Int,
        tag: String,
        adUnitIdDeclaredByPublisher: String,
    ) {
        // Runs on the main thread because it builds and configures a View.
        MainThreadRunner.runOnMainThread {
            try {
                // The publisher-declared unit ID is the base of the impression log id.
                // BannerAdListener appends a timestamp to it after each successful load.
                val logId = adUnitIdDeclaredByPublisher
                val adView = CrackleRtbBannerView(context)
                adView.setAdUnit(if (adUnitId.contains(DEFAULT_BANNER)) "${DEFAULT_BANNER}_${context.packageName}" else adUnitId)
                // The size lists of all formats are joined in order and duplicates are kept. For
                // example, [B, RB] gives BANNER, 300x50, RECTANGLE, 300x100, 300x50.
                adView.setAdSizes(adFormat.map { toCrackleRtbAdSize(it) }.flatten())
                adView.setFloorPrice(floorPrice)
                // The listener is set before the request starts, so the first callback already
                // reaches BannerAdListener.
                adView.listener =
                    BannerAdListener(
                        crackleAdViewAdListener,
                        logId,
                        reportImpression,
                        adView,
                        this@ZZS10,
                        context,
                        adFormat,
                        cacheMinutes,
                        tag,
                        reportBid
                    )
                // Starts the request with the given timeout. adView reaches the core only through
                // cacheAd in BannerAdListener.onAdLoadSucceeded.
                adView.loadAndShowAd(timeoutMillis)
            } catch (t: Throwable) {
                ErrorReporter.report(
                    t.stackTraceToString(),
                    "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=" + adapterVersion
                )
                // Only a synchronous exception reaches here. Asynchronous load failures arrive
                // through BannerAdListener.
                crackleAdViewAdListener.onAdFailedToLoad(getInternalErrorMsg())
            }
        }
    }

    override fun loadInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        reportImpression: () -> Unit,
        reportBid: (Double) -> Unit,
        floorPrice: Double,
        bid: Any,
        adUnitIds: Map<AdFormat, String>,
        timeoutMillis: Long,
        extras: Bundle,
        cacheMinutes: Int,
        tag: String,
    ) {
        // Same flow as loadAppOpenAd. The only difference is the listener, which caches the ad
        // under AdFormat.I.
        MainThreadRunner.runBackgroundTask {
            try {
                CrackleRtbInterstitialAd(if (adUnitId.contains(DEFAULT_INTERSTITIAL)) "${DEFAULT_INTERSTITIAL}_${context.packageName}" else adUnitId).apply {
                    this.listener =
                        InterstitialLoadListener(
                            crackleAdListener,
                            context,
                            this@ZZS10,
                            this,
                            cacheMinutes,
                            tag,
                            reportBid
                        )
                }.load(context, floorPrice, timeoutMillis)
            } catch (t: Throwable) {
                ErrorReporter.report(
                    t.stackTraceToString(),
                    "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=" + adapterVersion
                )
                crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
            }
        }
    }

    /**
     * Load-phase listener for interstitials. showInterstitialAd replaces it with
     * InterstitialAdListener, so its display callbacks stay empty.
     */
    class InterstitialLoadListener(
        private val listener: CrackleAdListener,
        private val context: Context,
        private val adapter: ZZS10,
        private val ad: CrackleRtbInterstitialAd,
        private val cacheMinutes: Int,
        private val tag: String,
        private val reportBid: (Double) -> Unit,
    ) : CrackleRtbInterstitialAdListener {
        override fun onAdClicked() {
        }

        override fun onAdDismissed() {
        }

        override fun onAdDisplayed() {
        }

        override fun onAdFailedToDisplay(errMsg: String) {
        }

        override fun onAdImpression() {
        }

        override fun onAdLoadFailed(error: AdError) {
            listener.onAdFailedToLoad(AdsError(error.code, error.message))
        }

        override fun onAdLoadSucceeded(adData: AdDataFullScreen) {
            // Same caching rule as for app-open ads: cacheMinutes of zero or less becomes 55, and
            // the ad is cached under AdFormat.I.
            ErrorReporter.cacheAd(context.applicationContext, adapter.name, AdFormat.I, ad, if (cacheMinutes <= 0) 55 else cacheMinutes, tag, CrackleAd(adData.cpm, 0, 0), "")
            reportBid(adData.cpm / 1000)
            listener.onAdLoaded(adData.cpm)
        }
    }

    override fun loadRewardedAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        reportImpression: () -> Unit,
        reportBid: (Double) -> Unit,
        floorPrice: Double,
        bid: Any,
        adUnitIds: Map<AdFormat, String>,
        timeoutMillis: Long,
        extras: Bundle,
        cacheMinutes: Int,
        tag: String,
    ) {
        MainThreadRunner.runBackgroundTask {
            try {
                // Only one successful load notifies the core, whichever of the rewarded ad or the
                // extra interstitials finishes first.
                val isLoaded = AtomicBoolean(false)
                val pendingRequests = AtomicInteger(adUnitIds.size + 1)
                // The counter and the flag are created before any load starts, because a callback
                // may arrive before the loop over adUnitIds finishes.
                CrackleRtbRewardedAd(if (adUnitId.contains(DEFAULT_REWARDED)) "${DEFAULT_REWARDED}_${context.packageName}" else adUnitId).apply {
                    this.listener =
                        RewardedAdLoadListener(
                            pendingRequests,
                            isLoaded,
                            crackleAdListener,
                            context,
                            this@ZZS10,
                            this,
                            cacheMinutes,
                            tag,
                            reportBid
                        )
                }.load(context, floorPrice, timeoutMillis)
                adUnitIds.forEach { adUnitId ->
                    when (adUnitId.key) {
                        is AdFormat.I -> {
                            CrackleRtbInterstitialAd(adUnitId.value).apply {
                                this.listener =
                                    InterstitialInRewardedLoadListener(
                                        pendingRequests,
                                        isLoaded,
                                        crackleAdListener,
                                        context,
                                        this@ZZS10,
                                        this,
                                        cacheMinutes,
                                        tag,
                                        reportBid
                                    )
                            }.load(context, floorPrice, timeoutMillis)
                        }
                        else -> {
                            // Entries that are not interstitials are reported and counted as
                            // immediate failures, so they do not keep pendingRequests above zero.
                            ErrorReporter.report(
                                "UnknownAdFormatToShowInRewarded?key=${adUnitId.key}",
                                "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=" + adapterVersion
                            )
                            // If every real load has already failed, this decrement can be the one
                            // that reaches zero, and then this code must send the failure itself.
                            if (pendingRequests.decrementAndGet() == 0 && !isLoaded.get()) {
                                crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
                            }
                        }
                    }
                }
            } catch (t: Throwable) {
                ErrorReporter.report(
                    t.stackTraceToString(),
                    "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=" + adapterVersion
                )
                // A thrown exception sends the generic error directly and does not change
                // pendingRequests.
                crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
            }
        }
    }

    /**
     * Load listener for the rewarded ad in the race. It shares pendingRequests and isLoaded with
     * the InterstitialInRewardedLoadListener instances created by the same loadRewardedAd call.
     */
    class RewardedAdLoadListener(
        private val pendingRequests: AtomicInteger,
        private val isLoaded: AtomicBoolean,
        private val listener: CrackleAdListener,
        private val context: Context,
        private val adapter: ZZS10,
        private val ad: CrackleRtbRewardedAd,
        private val cacheMinutes: Int,
        private val tag: String,
        private val reportBid: (Double) -> Unit,
    ) : CrackleRtbRewardedAdListener {
        override fun onAdClicked() {
        }

        override fun onAdDismissed() {
        }

        override fun onAdDisplayed() {
        }

        override fun onAdFailedToDisplay(errMsg: String) {
        }

        override fun onAdImpression() {
        }

        override fun onUserRewarded(rwd: CrackleReward) {
        }

        override fun onAdLoadFailed(error: AdError) {
            // Only the failure that brings the count to zero can notify, and only if no load has
            // succeeded. The error passed on is that last failure's SDK error, whichever load it
            // came from.
            if (pendingRequests.decrementAndGet() == 0 && !isLoaded.get()) {
                listener.onAdFailedToLoad(AdsError(error.code, error.message))
            }
        }

        override fun onAdLoadSucceeded(adData: AdDataFullScreen) {
            // Caching runs before compareAndSet, so every ad in the race that loads is cached
            // under AdFormat.R, not just the first.
            ErrorReporter.cacheAd(context.applicationContext, adapter.name, AdFormat.R, ad, if (cacheMinutes <= 0) 55 else cacheMinutes, tag, CrackleAd(adData.cpm, 0, 0), "")
            // compareAndSet lets the first success set the flag and notify the core; later
            // successes skip reportBid and onAdLoaded.
            if (isLoaded.compareAndSet(false, true)) {
                reportBid(adData.cpm / 1000)
                listener.onAdLoaded(adData.cpm)
            }
            // A success decrements too, after the flag is set, so the counter can still reach
            // zero and a failure that brings it there sees this load.
            pendingRequests.decrementAndGet()
        }
    }

    /**
     * Same counting as RewardedAdLoadListener, for an interstitial in a rewarded race. A loaded
     * interstitial is cached under AdFormat.R, so showRewardedAd may later receive a
     * CrackleRtbInterstitialAd.
     */
    class InterstitialInRewardedLoadListener(
        private val pendingRequests: AtomicInteger,
        private val isLoaded: AtomicBoolean,
        private val listener: CrackleAdListener,
        private val context: Context,
        private val adapter: ZZS10,
        private val ad: CrackleRtbInterstitialAd,
        private val cacheMinutes: Int,
        private val tag: String,
        private val reportBid: (Double) -> Unit,
    ) : CrackleRtbInterstitialAdListener {
        override fun onAdClicked() {
        }

        override fun onAdDismissed() {
        }

        override fun onAdDisplayed() {
        }

        override fun onAdFailedToDisplay(errMsg: String) {
        }

        override fun onAdImpression() {
        }

        override fun onAdLoadFailed(error: AdError) {
            // Same rule as the rewarded side: notify only on reaching zero with no success
            // recorded.
            if (pendingRequests.decrementAndGet() == 0 && !isLoaded.get()) {
                listener.onAdFailedToLoad(AdsError(error.code, error.message))
            }
        }

        override fun onAdLoadSucceeded(adData: AdDataFullScreen) {
            ErrorReporter.cacheAd(context.applicationContext, adapter.name, AdFormat.R, ad, if (cacheMinutes <= 0) 55 else cacheMinutes, tag, CrackleAd(adData.cpm, 0, 0), "")
            if (isLoaded.compareAndSet(false, true)) {
                reportBid(adData.cpm / 1000)
                listener.onAdLoaded(adData.cpm)
            }
            pendingRequests.decrementAndGet()
        }
    }

    override fun loadRewardedInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        reportImpression: () -> Unit,
        reportBid: (Double) -> Unit,
        floorPrice: Double,
        bid: Any,
        adUnitIds: Map<AdFormat, String>,
        timeoutMillis: Long,
        extras: Bundle,
        cacheMinutes: Int,
        tag: String,
    ) {
        // Same race as loadRewardedAd, with listeners that cache under AdFormat.RI. The main ad is
        // still a CrackleRtbRewardedAd and uses the DEFAULT_REWARDED replacement.
        MainThreadRunner.runBackgroundTask {
            try {
                val isLoaded = AtomicBoolean(false)
                val pendingRequests = AtomicInteger(adUnitIds.size + 1)
                CrackleRtbRewardedAd(if (adUnitId.contains(DEFAULT_REWARDED)) "${DEFAULT_REWARDED}_${context.packageName}" else adUnitId).apply {
                    this.listener =
                        RewardedInterstitialAdLoadListener(
                            pendingRequests,
                            isLoaded,
                            crackleAdListener,
                            context,
                            this@ZZS10,
                            this,
                            cacheMinutes,
                            tag,
                            reportBid
                        )
                }.load(context, floorPrice, timeoutMillis)
                adUnitIds.forEach { adUnitId ->
                    when (adUnitId.key) {
                        is AdFormat.I -> {
                            CrackleRtbInterstitialAd(adUnitId.value).apply {
                                this.listener =
                                    InterstitialInRewardedInterstitialLoadListener(
                                        pendingRequests,
                                        isLoaded,
                                        crackleAdListener,
                                        context,
                                        this@ZZS10,
                                        this,
                                        cacheMinutes,
                                        tag,
                                        reportBid
                                    )
                            }.load(context, floorPrice, timeoutMillis)
                        }
                        else -> {
                            ErrorReporter.report(
                                "UnknownAdFormatToShowInRewardedInterstitial?key=${adUnitId.key}",
                                "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=" + adapterVersion
                            )
                            if (pendingRequests.decrementAndGet() == 0 && !isLoaded.get()) {
                                crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
                            }
                        }
                    }
                }
            } catch (t: Throwable) {
                ErrorReporter.report(
                    t.stackTraceToString(),
                    "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=" + adapterVersion
                )
                crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
            }
        }
    }

    /**
     * Counterpart of RewardedAdLoadListener for rewarded-interstitial loads. The counting is the
     * same, and ads are cached under AdFormat.RI.
     */
    class RewardedInterstitialAdLoadListener(
        private val pendingRequests: AtomicInteger,
        private val isLoaded: AtomicBoolean,
        private val listener: CrackleAdListener,
        private val context: Context,
        private val adapter: ZZS10,
        private val ad: CrackleRtbRewardedAd,
        private val cacheMinutes: Int,
        private val tag: String,
        private val reportBid: (Double) -> Unit,
    ) : CrackleRtbRewardedAdListener {
        override fun onAdClicked() {
        }

        override fun onAdDismissed() {
        }

        override fun onAdDisplayed() {
        }

        override fun onAdFailedToDisplay(errMsg: String) {
        }

        override fun onAdImpression() {
        }

        override fun onUserRewarded(rwd: CrackleReward) {
        }

        override fun onAdLoadFailed(error: AdError) {
            if (pendingRequests.decrementAndGet() == 0 && !isLoaded.get()) {
                listener.onAdFailedToLoad(AdsError(error.code, error.message))
            }
        }

        override fun onAdLoadSucceeded(adData: AdDataFullScreen) {
            ErrorReporter.cacheAd(context.applicationContext, adapter.name, AdFormat.RI, ad, if (cacheMinutes <= 0) 55 else cacheMinutes, tag, CrackleAd(adData.cpm, 0, 0), "")
            if (isLoaded.compareAndSet(false, true)) {
                reportBid(adData.cpm / 1000)
                listener.onAdLoaded(adData.cpm)
            }
            pendingRequests.decrementAndGet()
        }
    }

    /**
     * Interstitial side of the rewarded-interstitial race. A loaded ad is cached under RI, which
     * is why showRewardedInterstitialAd also accepts a CrackleRtbInterstitialAd.
     */
    class InterstitialInRewardedInterstitialLoadListener(
        private val pendingRequests: AtomicInteger,
        private val isLoaded: AtomicBoolean,
        private val listener: CrackleAdListener,
        private val context: Context,
        private val adapter: ZZS10,
        private val ad: CrackleRtbInterstitialAd,
        private val cacheMinutes: Int,
        private val tag: String,
        private val reportBid: (Double) -> Unit,
    ) : CrackleRtbInterstitialAdListener {
        override fun onAdClicked() {
        }

        override fun onAdDismissed() {
        }

        override fun onAdDisplayed() {
        }

        override fun onAdFailedToDisplay(errMsg: String) {
        }

        override fun onAdImpression() {
        }

        override fun onAdLoadFailed(error: AdError) {
            if (pendingRequests.decrementAndGet() == 0 && !isLoaded.get()) {
                listener.onAdFailedToLoad(AdsError(error.code, error.message))
            }
        }

        override fun onAdLoadSucceeded(adData: AdDataFullScreen) {
            ErrorReporter.cacheAd(context.applicationContext, adapter.name, AdFormat.RI, ad, if (cacheMinutes <= 0) 55 else cacheMinutes, tag, CrackleAd(adData.cpm, 0, 0), "")
            if (isLoaded.compareAndSet(false, true)) {
                reportBid(adData.cpm / 1000)
                listener.onAdLoaded(adData.cpm)
            }
            pendingRequests.decrementAndGet()
        }
    }

    override fun loadNativeAd(
        context: Context,
        adUnitId: String,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        reportImpression: () -> Unit,
        reportBid: (Double) -> Unit,
        floorPrice: Double,
        bid: Any,
        timeoutMillis: Long,
        extras: Bundle,
        cacheMinutes: Int,
        tag: String,
        logId: String,
    ) {
    }

    /**
     * Unified ads reuse the banner path. When isMediaExpected is true, the request is narrowed to
     * AdFormat.U(), which toCrackleRtbAdSize maps to the same BANNER and 300x50 sizes as B.
     */
    override fun loadUnifiedAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        reportImpression: () -> Unit,
        reportBid: (Double) -> Unit,
        floorPrice: Double,
        bid: Any,
        adUnitIds: Map<AdFormat, String>,
        timeoutMillis: Long,
        extras: Bundle,
        cacheMinutes: Int,
        isMediaExpected: Boolean,
        tag: String,
        originalProgrammaticAdUnitId: String,
        adUnitIdDeclaredByPublisher: String,
    ) {
        loadBannerAd(
            context,
            adUnitId,
            if (isMediaExpected) {
                listOf(AdFormat.U())
            } else {
                adFormat
            },
            crackleAdViewAdListener,
            reportImpression,
            reportBid,
            floorPrice,
            timeoutMillis,
            cacheMinutes,
            tag,
            adUnitIdDeclaredByPublisher
        )
    }

    override fun registerWebView(webView: WebView) {
    }

    override fun setAppVolume(context: Context, volume: Double) {
    }

    override fun showAppOpenAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        reportImpression: () -> Unit,
        reportBid: (Double) -> Unit,
        showOption: Int,
    ) {
        // Only one path skips onAdFailedToShow: a ready CrackleRtbInterstitialAd gets its listener
        // replaced, show is called and the block returns. Any other object, an ad that is not
        // ready, or a thrown exception is reported and falls through to the failure call.
        MainThreadRunner.runBackgroundTask {
            try {
                if (ad is CrackleRtbInterstitialAd && ad.isReady) {
                    // After this replacement, every callback goes to AppOpenAdListener, which
                    // forwards display events and ignores load events.
                    ad.listener = AppOpenAdListener(crackleAdListener, this@ZZS10, reportImpression)
                    ad.show(activity)
                    return@runBackgroundTask
                }
                ErrorReporter.report(
                    "ad=$ad",
                    "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=" + adapterVersion
                )
            } catch (t: Throwable) {
                ErrorReporter.report(
                    t.stackTraceToString(),
                    "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=" + adapterVersion
                )
            }
            crackleAdListener.onAdFailedToShow(getInternalErrorMsg())
        }
    }

    /**
     * Show-phase listener. It forwards click, dismiss and display to the core and turns the SDK
     * impression into a reportImpression call.
     */
    class AppOpenAdListener(
        private val listener: CrackleAdListener,
        private val adapter: ZZS10,
        private val reportImpression: () -> Unit,
    ) : CrackleRtbInterstitialAdListener {
        override fun onAdClicked() {
            listener.onAdClicked()
        }

        override fun onAdDismissed() {
            listener.onAdDismissed()
        }

        override fun onAdFailedToDisplay(errMsg: String) {
            // The core receives the generic error; the SDK's errMsg goes only into the report.
            listener.onAdFailedToShow(adapter.getInternalErrorMsg())
            ErrorReporter.report(
                "onAdFailedToDisplayAppOpen=$errMsg",
                "ssp=s" + adapter.name + "&core=1.2.4&sv=" + adapter.sdkVersion + "&av=" + adapter.adapterVersion
            )
        }

        override fun onAdDisplayed() {
            listener.onAdDisplayed()
        }

        override fun onAdImpression() {
            // The core learns of an impression only through reportImpression; the core listener
            // gets no separate impression call.
            reportImpression()
        }

        override fun onAdLoadFailed(error: AdError) {
        }

        override fun onAdLoadSucceeded(adData: AdDataFullScreen) {
        }
    }

    override fun showInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        reportImpression: () -> Unit,
        reportBid: (Double) -> Unit,
        showOption: Int,
    ) {
        // Same flow as showAppOpenAd, with InterstitialAdListener as the show listener.
        MainThreadRunner.runBackgroundTask {
            try {
                if (ad is CrackleRtbInterstitialAd && ad.isReady) {
                    ad.listener = InterstitialAdListener(crackleAdListener, this@ZZS10, reportImpression)
                    ad.show(activity)
                    return@runBackgroundTask
                }
                ErrorReporter.report(
                    "ad=$ad",
                    "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=" + adapterVersion
                )
            } catch (t: Throwable) {
                ErrorReporter.report(
                    t.stackTraceToString(),
                    "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=" + adapterVersion
                )
            }
            crackleAdListener.onAdFailedToShow(getInternalErrorMsg())
        }
    }

    /**
     * Show-phase listener for interstitials. It forwards events the same way AppOpenAdListener
     * does and uses its own report label.
     */
    class InterstitialAdListener(
        private val listener: CrackleAdListener,
        private val adapter: ZZS10,
        private val reportImpression: () -> Unit,
    ) : CrackleRtbInterstitialAdListener {
        override fun onAdClicked() {
            listener.onAdClicked()
        }

        override fun onAdDismissed() {
            listener.onAdDismissed()
        }

        override fun onAdFailedToDisplay(errMsg: String) {
            listener.onAdFailedToShow(adapter.getInternalErrorMsg())
            ErrorReporter.report(
                "onAdFailedToDisplayInterstitial=$errMsg",
                "ssp=s" + adapter.name + "&core=1.2.4&sv=" + adapter.sdkVersion + "&av=" + adapter.adapterVersion
            )
        }

        override fun onAdDisplayed() {
            listener.onAdDisplayed()
        }

        override fun onAdImpression() {
            reportImpression()
        }

        override fun onAdLoadFailed(error: AdError) {
        }

        override fun onAdLoadSucceeded(adData: AdDataFullScreen) {
        }
    }

    override fun showMaxNativeAd(
        context: Context,
        ad: CrackleNativeAd,
        mainView: View?,
        container: ViewGroup,
        mediaView: View?,
        clickableViews: List<View>,
    ): ViewGroup {
        // Returns a new, empty FrameLayout. isNativeAdSupported declares native ads unsupported.
        return FrameLayout(context)
    }

    override fun showNativeAd(
        context: Context,
        ad: CrackleNativeAd,
        crackleNativeAdViewBinder: CrackleNativeAdViewBinder,
    ): ViewGroup {
        return FrameLayout(context)
    }

    override fun showRewardedAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        reportImpression: () -> Unit,
        reportBid: (Double) -> Unit,
        showOption: Int,
    ) {
        // Two ad types can arrive here, because the rewarded race caches either a
        // CrackleRtbRewardedAd or a CrackleRtbInterstitialAd under AdFormat.R. Each type gets its
        // own show listener.
        MainThreadRunner.runBackgroundTask {
            try {
                when {
                    (ad is CrackleRtbRewardedAd && ad.isReady()) -> {
                        // Rewarded ads report rewards through the SDK's onUserRewarded, which
                        // RewardedAdListener passes to crackleUserRewardListener.
                        ad.listener = RewardedAdListener(crackleAdListener, this@ZZS10, reportImpression, crackleUserRewardListener)
                        ad.show(activity)
                        return@runBackgroundTask
                    }
                    (ad is CrackleRtbInterstitialAd && ad.isReady) -> {
                        // The interstitial listener has no SDK reward callback, so
                        // InterstitialInRewardedListener grants the reward itself when the ad is
                        // dismissed.
                        ad.listener = InterstitialInRewardedListener(crackleAdListener, crackleUserRewardListener, this@ZZS10, reportImpression)
                        ad.show(activity)
                        return@runBackgroundTask
                    }
                    else -> {
                        ErrorReporter.report(
                            "ad=$ad",
                            "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=" + adapterVersion
                        )
                    }
                }
            } catch (t: Throwable) {
                ErrorReporter.report(
                    t.stackTraceToString(),
                    "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=" + adapterVersion
                )
            }
            crackleAdListener.onAdFailedToShow(getInternalErrorMsg())
        }
    }

    class RewardedAdListener(
        private val listener: CrackleAdListener,
        private val adapter: ZZS10,
        private val reportImpression: () -> Unit,
        private val reportRewarded: CrackleUserRewardListener,
    ) : CrackleRtbRewardedAdListener {
        override fun onAdClicked() {
            listener.onAdClicked()
        }

        override fun onAdDismissed() {
            listener.onAdDismissed()
        }

        override fun onAdFailedToDisplay(errMsg: String) {
            listener.onAdFailedToShow(adapter.getInternalErrorMsg())
            ErrorReporter.report(
                "onAdFailedToDisplayRewarded=$errMsg",
                "ssp=s" + adapter.name + "&core=1.2.4&sv=" + adapter.sdkVersion + "&av=" + adapter.adapterVersion
            )
        }

        override fun onAdDisplayed() {
            listener.onAdDisplayed()
        }

        override fun onUserRewarded(rwd: CrackleReward) {
            // Converts the SDK reward into the core's CrackleReward, keeping amount and label.
            reportRewarded.onUserRewarded(tech.jalvalor.core_sdk.CrackleReward(rwd.amount, rwd.label))
        }

        override fun onAdImpression() {
            reportImpression()
        }

        override fun onAdLoadFailed(error: AdError) {
        }

        override fun onAdLoadSucceeded(adData: AdDataFullScreen) {
        }
    }

    class InterstitialInRewardedListener(
        private val listener: CrackleAdListener,
        private val reportRewarded: CrackleUserRewardListener,
        private val adapter: ZZS10,
        private val reportImpression: () -> Unit,
    ) : CrackleRtbInterstitialAdListener {
        override fun onAdClicked() {
            listener.onAdClicked()
        }

        override fun onAdDismissed() {
            listener.onAdDismissed()
            // Granted on every dismiss, right after the core is told of the dismissal. The reward
            // uses CrackleReward's default constructor.
            reportRewarded.onUserRewarded(tech.jalvalor.core_sdk.CrackleReward())
        }

        override fun onAdFailedToDisplay(errMsg: String) {
            listener.onAdFailedToShow(adapter.getInternalErrorMsg())
            ErrorReporter.report(
                "onAdFailedToDisplayInterstitialInRewarded=$errMsg",
                "ssp=s" + adapter.name + "&core=1.2.4&sv=" + adapter.sdkVersion + "&av=" + adapter.adapterVersion
            )
        }

        override fun onAdDisplayed() {
            listener.onAdDisplayed()
        }

        override fun onAdImpression() {
            reportImpression()
        }

        override fun onAdLoadFailed(error: AdError) {
        }

        override fun onAdLoadSucceeded(adData: AdDataFullScreen) {
        }
    }

    override fun showRewardedInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        reportImpression: () -> Unit,
        reportBid: (Double) -> Unit,
        showOption: Int,
    ) {
        // Same selection as showRewardedAd, for ads cached under AdFormat.RI.
        MainThreadRunner.runBackgroundTask {
            try {
                when {
                    (ad is CrackleRtbRewardedAd && ad.isReady()) -> {
                        // A ready rewarded ad gets a listener that passes the SDK reward to
                        // crackleUserRewardListener with amount and label.
                        ad.listener = RewardedInterstitialAdListener(crackleAdListener, this@ZZS10, reportImpression, crackleUserRewardListener)
                        ad.show(activity)
                        return@runBackgroundTask
                    }
                    (ad is CrackleRtbInterstitialAd && ad.isReady) -> {
                        // A ready interstitial gets a listener that grants a default CrackleReward
                        // when the ad is dismissed.
                        ad.listener = InterstitialInRewardedInterstitialListener(crackleAdListener, crackleUserRewardListener, this@ZZS10, reportImpression)
                        ad.show(activity)
                        return@runBackgroundTask
                    }
                    else -> {
                        ErrorReporter.report(
                            "ad=$ad",
                            "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=" + adapterVersion
                        )
                    }
                }
            } catch (t: Throwable) {
                ErrorReporter.report(
                    t.stackTraceToString(),
                    "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=" + adapterVersion
                )
            }
            crackleAdListener.onAdFailedToShow(getInternalErrorMsg())
        }
    }

    class RewardedInterstitialAdListener(
        private val listener: CrackleAdListener,
        private val adapter: ZZS10,
        private val reportImpression: () -> Unit,
        private val reportRewarded: CrackleUserRewardListener,
    ) : CrackleRtbRewardedAdListener {
        override fun onAdClicked() {
            listener.onAdClicked()
        }

        override fun onAdDismissed() {
            listener.onAdDismissed()
        }

        override fun onAdFailedToDisplay(errMsg: String) {
            listener.onAdFailedToShow(adapter.getInternalErrorMsg())
            ErrorReporter.report(
                "onAdFailedToDisplayRewardedInterstitial=$errMsg",
                "ssp=s" + adapter.name + "&core=1.2.4&sv=" + adapter.sdkVersion + "&av=" + adapter.adapterVersion
            )
        }

        override fun onAdDisplayed() {
            listener.onAdDisplayed()
        }

        override fun onUserRewarded(rwd: CrackleReward) {
            reportRewarded.onUserRewarded(tech.jalvalor.core_sdk.CrackleReward(rwd.amount, rwd.label))
        }

        override fun onAdImpression() {
            reportImpression()
        }

        override fun onAdLoadFailed(error: AdError) {
        }

        override fun onAdLoadSucceeded(adData: AdDataFullScreen) {
        }
    }

    /**
     * Same behaviour as InterstitialInRewardedListener, with its own report label.
     */
    class InterstitialInRewardedInterstitialListener(
        private val listener: CrackleAdListener,
        private val reportRewarded: CrackleUserRewardListener,
        private val adapter: ZZS10,
        private val reportImpression: () -> Unit,
    ) : CrackleRtbInterstitialAdListener {
        override fun onAdClicked() {
            listener.onAdClicked()
        }

        override fun onAdDismissed() {
            listener.onAdDismissed()
            reportRewarded.onUserRewarded(tech.jalvalor.core_sdk.CrackleReward())
        }

        override fun onAdFailedToDisplay(errMsg: String) {
            listener.onAdFailedToShow(adapter.getInternalErrorMsg())
            ErrorReporter.report(
                "onAdFailedToDisplayInterstitialInRewardedInt=$errMsg",
                "ssp=s" + adapter.name + "&core=1.2.4&sv=" + adapter.sdkVersion + "&av=" + adapter.adapterVersion
            )
        }

        override fun onAdDisplayed() {
            listener.onAdDisplayed()
        }

        override fun onAdImpression() {
            reportImpression()
        }

        override fun onAdLoadFailed(error: AdError) {
        }

        override fun onAdLoadSucceeded(adData: AdDataFullScreen) {
        }
    }

    /**
     * Connects banner view callbacks to CrackleAdViewAdListener. logId is a var: each successful
     * load appends a timestamp, and onAdImpression tracks whatever id it holds at that moment.
     */
    class BannerAdListener(
        private val listener: CrackleAdViewAdListener,
        private var logId: String,
        private val reportImpression: () -> Unit,
        private val adView: CrackleRtbBannerView,
        private val adapter: ZZS10,
        private val context: Context,
        private val adFormats: List<AdFormat>,
        private val cacheMinutes: Int,
        private val tag: String,
        private val reportBid: (Double) -> Unit,
    ) : CrackleRtbBannerViewListener {
        override fun onAdClicked() {
            listener.onAdClicked()
        }

        /**
         * Display events are not forwarded; the core learns of an impression only through
         * onAdImpression.
         */
        override fun onAdDisplayed() {
        }

        override fun onAdFailedToDisplay() {
        }

        override fun onAdImpression() {
            // The impression is tracked under the current logId before reportImpression is called.
            ErrorReporter.trackImpression(logId)
            reportImpression()
        }

        override fun onAdLoadFailed(error: AdError) {
            // The view is destroyed before the core is notified, and cacheAd is never reached on
            // this path, so the core never receives a banner that failed to load.
            adView.destroy()
            listener.onAdFailedToLoad(AdsError(error.code, error.message))
        }

        override fun onAdLoadSucceeded(adData: AdData) {
            // For example, "unit" becomes "unit_<millis>". A second success on the same listener
            // appends again, giving "unit_<t1>_<t2>".
            logId = "${logId}_${System.currentTimeMillis()}"
            // Removes every child of the current parent, not only adView, so that adView has no
            // parent when the core attaches it elsewhere. Adding a view that already has a parent
            // throws.
            if (adView.parent != null) {
                (adView.parent as? ViewGroup)?.removeAllViews()
            }
            val crackleAd =
                CrackleAd(
                    adData.cpm,
                    adData.width,
                    adData.height
                )
            // A badge is added only for names of 1 or 2 characters; an empty name or one of 3 or
            // more characters adds none.
            if (adData.dpName.isNotEmpty() && adData.dpName.length < 3) {
                adapter.addAdAttribution(
                    adView,
                    context,
                    adData.dpName
                )
            }
            // adFormats[0] is the format the banner is cached under, so adFormats must have at
            // least one entry, and a multi-format request is cached under its first format. The
            // cached object is a one-element list holding adView.
            ErrorReporter.cacheAd(
                context.applicationContext,
                adapter.name,
                adFormats[0],
                listOf(adView),
                if (cacheMinutes <= 0) 55 else cacheMinutes,
                tag,
                crackleAd,
                logId
            )
            // Same cpm / 1000 conversion as the full-screen listeners; for example cpm 1.2 gives
            // 0.0012. onAdLoaded still gets the raw cpm.
            reportBid(adData.cpm / 1000)
            listener.onAdLoaded(adData.cpm)
        }
    }
}
