/*
 * Connects the Google Mobile Ads SDK to the SSP interface. It turns floor prices and request
 * extras into Ad Manager requests, and it loads, shows and destroys interstitial, rewarded,
 * rewarded interstitial, app open, banner, unified and native ads. A full-screen load sends one
 * primary request plus extra requests taken from allAdUnitIds. All of these share one
 * AtomicBoolean loaded flag and one AtomicInteger failure counter, so the native paths shown here
 * notify onAdLoaded only for the first success, and the synchronous branches report
 * onAdFailedToLoad once the counter reaches zero with nothing loaded. Loaded ads go to
 * ErrorReporter.cacheAd with their floor and size, and the show methods later branch on the
 * runtime type of the cached object. Native assets are bound into inflated templates by
 * showNativeAd, which both the banner path and the full-screen native path reuse, and paid events
 * are converted from micros before reaching the revenue callback.
 */
package tech.jalvalor.s3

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
import com.google.android.gms.ads.AdValue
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
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Implements SSP without any instance fields. Per-request state such as the loaded flag, the
 * failure counter and the request ID lives in locals that lambdas and callbacks capture, so
 * separate loads never share state through the object.
 */
class ZZS17 : SSP {

    companion object {
        /**
         * Shared instance. The class holds no fields, so every caller of instance gets the same
         * behaviour as a fresh ZZS17, and the load callbacks receive this@ZZS17 from whichever
         * object started the load.
         */
        val instance: ZZS17 = ZZS17()
    }

    /**
     * Copies the native ad's assets into a CrackleNativeAd and keeps the NativeAd itself as the
     * wrapped ad, which showNativeAd and destroyNativeAd later unwrap through ad.ad. Only the
     * first image is copied. With an empty image list, getOrNull(0) gives null for both imageUri
     * and imageDrawable, and a missing icon leaves both icon fields null. hasVideoContent is null
     * when the ad has no media content.
     */
    private fun convertToCrackleNativeAd(nativeAd: NativeAd, context: Context): CrackleNativeAd {
        // A fresh MediaView bound to this context carries the media content, so code that only
        // sees the wrapper can still show the media. showNativeAd builds its own MediaView and
        // does not reuse this one.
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
            imageUri = nativeAd.images.getOrNull(0)?.uri,
            imageDrawable = nativeAd.images.getOrNull(0)?.drawable,
            mediaView = mediaView,
            hasVideoContent = nativeAd.mediaContent?.hasVideoContent()
        )
    }

    /**
     * Converts density-independent pixels to pixels, adding 0.5 before truncating so the result
     * rounds to nearest. At density 2.75, 50dp gives 137.5 + 0.5 = 138.0, which is 138 px, and
     * 320dp gives 880.5, which truncates to 880 px.
     */
    private fun dpToPx(context: Context, dp: Float): Int {
        return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    }

    /**
     * Builds the Ad Manager request that every load path uses. Each group of settings sits in its
     * own try block, so a failure while adding targeting, the content URL, the request agent, the
     * publisher provided ID or the network extras is reported and the later groups are still
     * applied. build() always runs. The collapsible argument defaults to empty, which leaves the
     * collapsible extra out.
     */
    private fun getAdManagerAdRequest(
        floor: Double,
        adRequestExtras: Bundle,
        collapsible: String = ""
    ): AdManagerAdRequest {
        val builder = AdManagerAdRequest.Builder()
        // The floor arrives in currency units and is scaled to cents. In double arithmetic, 0.07
        // becomes 7.000000000000001 cents, which is why the ceil below first subtracts a tiny
        // epsilon.
        val floorCents = floor * 100
        try {
            // floor price in cents, rounded up, sent as custom targeting
            val roundedFloor = ceil(floorCents - 1e-9).toInt()
            // With the epsilon, 7.000000000000001 rounds up to 7 instead of 8, while a real
            // fraction such as 1.5 cents still rounds up to 2. A floor of zero gives ceil(-1e-9),
            // which is 0, so no fp targeting is sent at all.
            if (roundedFloor != 0) {
                builder.addCustomTargeting("fp", roundedFloor.toString())
            }
            // Every other extra becomes custom targeting under its own key. content_url and
            // request_agent are skipped here because they go to dedicated builder setters below.
            // Bundle.getString returns null for values that are not strings, so those extras are
            // dropped rather than converted. Key x is not excluded, so its value is sent as
            // targeting and also as the publisher provided ID.
            for (key in adRequestExtras.keySet()) {
                if (key != "request_agent" && key != "content_url") {
                    val value = adRequestExtras.getString(key)
                    if (value != null) {
                        builder.addCustomTargeting(key, value)
                    }
                }
            }
        } catch (e: Throwable) {
            // The error is reported and swallowed, so a malformed extras bundle still yields a
            // usable request that carries whatever was added before the failure.
            reportError(e)
        }
        try {
            // content_url is read again here, separately from the targeting loop, so that it
            // reaches setContentUrl instead of custom targeting.
            val contentUrl = adRequestExtras.getString("content_url")
            // Null and empty strings are both ignored, which leaves the builder's default content
            // URL in place.
            if (!contentUrl.isNullOrEmpty()) {
                builder.setContentUrl(contentUrl)
            }
        } catch (e: Throwable) {
            reportError(e)
        }
        try {
            // request_agent has the same handling: it is excluded from targeting and is applied
            // through the builder setter only when non-empty.
            val requestAgent = adRequestExtras.getString("request_agent")
            if (!requestAgent.isNullOrEmpty()) {
                builder.setRequestAgent(requestAgent)
            }
        } catch (e: Throwable) {
            reportError(e)
        }
        try {
            // The value stored under key x becomes the publisher provided ID when it is non-empty.
            val publisherProvidedId = adRequestExtras.getString("x")
            if (!publisherProvidedId.isNullOrEmpty()) {
                builder.setPublisherProvidedId(publisherProvidedId)
            }
        } catch (e: Throwable) {
            reportError(e)
        }
        try {
            // Network extras for the AdMob adapter. npa and rdp are the adapter's keys for
            // non-personalized ads and restricted data processing. gdprConsent and
            // doNotTrackStatus are compared with literal false and true, so a null setting adds
            // neither key.
            val networkExtras = Bundle()
            if (CrackleSettings.gdprConsent == false) {
                networkExtras.putString("npa", "1")
            }
            if (CrackleSettings.doNotTrackStatus == true) {
                networkExtras.putInt("rdp", 1)
            }
            // Only the banner and unified loads pass a collapsible value, taken from the p field
            // of certain formats. Every other caller gets the default empty string, which skips
            // the key.
            if (collapsible.isNotEmpty()) {
                networkExtras.putString("collapsible", collapsible)
            }
            // The bundle is attached even when it is empty, so the adapter always receives an
            // extras object.
            builder.addNetworkExtrasBundle(AdMobAdapter::class.java, networkExtras)
        } catch (e: Throwable) {
            reportError(e)
        }
        return builder.build()
    }

    /**
     * The same code -1 error is returned for every internal failure in this class. Listeners
     * therefore cannot tell a thrown exception from an unsupported format or an empty ad unit ID
     * by its code.
     */
    private fun getInternalErrorMsg(): AdsError {
        return AdsError(-1, "Internal Error")
    }

    /**
     * Maps a format to the AdSize values offered to the AdLoader's AdManagerAdView request.
     * loadBannerAd and loadUnifiedAd flatten these lists across all requested formats, so a size
     * that appears for two formats appears twice in the array. Formats with no branch below get
     * the standard banner only.
     */
    private fun AdFormat.toAdManagerAdSize(context: Context): List<AdSize> {
        // Builds the size list for the adaptive formats from their width w and type t. A type
        // equal to inline selects the current-orientation inline adaptive size, and any other type
        // selects the anchored one.
        fun adaptiveSizes(width: Int, type: String): List<AdSize> {
            val sizes = ArrayList<AdSize>()
            if (type == "inline") {
                sizes.add(AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(context, width))
            } else {
                sizes.add(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, width))
            }
            // Fixed sizes are added only when the width can fit them. Width 360 with type inline
            // yields the adaptive size, BANNER, LARGE_BANNER, 300x50, 300x100 and
            // MEDIUM_RECTANGLE. Width 360 with another type yields the same list without
            // MEDIUM_RECTANGLE. Width 300 yields only the adaptive size, whatever the type.
            if (width >= 320) {
                sizes.addAll(
                    listOf(AdSize.BANNER, AdSize.LARGE_BANNER, AdSize(300, 50), AdSize(300, 100))
                )
                if (type == "inline") {
                    sizes.add(AdSize.MEDIUM_RECTANGLE)
                }
            }
            return sizes
        }

        // Each pair of formats shares a list: the first entry is the format's main size and the
        // rest are extra sizes the same request also accepts. CB and CU use their own w and h as a
        // single custom size.
        return when (this) {
            is AdFormat.B, is AdFormat.U -> listOf(AdSize.BANNER, AdSize(300, 50))
            is AdFormat.LB, is AdFormat.LU -> listOf(
                AdSize.LARGE_BANNER, AdSize.BANNER, AdSize(300, 50), AdSize(300, 100)
            )

            AdFormat.RB, AdFormat.RU -> listOf(
                AdSize.MEDIUM_RECTANGLE, AdSize.BANNER, AdSize.LARGE_BANNER,
                AdSize(300, 50), AdSize(300, 100)
            )

            AdFormat.LeB, AdFormat.LeU -> listOf(AdSize.LEADERBOARD)
            is AdFormat.CB -> listOf(AdSize(w, h))
            is AdFormat.CU -> listOf(AdSize(w, h))
            is AdFormat.AB -> adaptiveSizes(w, t)
            is AdFormat.AU -> adaptiveSizes(w, t)
            else -> listOf(AdSize.BANNER)
        }
    }

    /**
     * Does nothing and never calls crackleInAppListener. isBidSupported reports false for this
     * class.
     */
    override fun getBid(
        context: Context,
        adUnitId: String,
        adFormat: AdFormat,
        timeout: Double,
        map: Map<AdFormat, String>,
        reloadBid: Boolean,
        classPath: String,
        crackleInAppListener: BidListener
    ) {
    }

    /**
     * Initializes the SDK from a background task. function runs first, so its work happens before
     * the child-directed tag is applied and before MobileAds.initialize. appKey, classPath,
     * initDelay and crackleId are not read here. A throwable from function, from the configuration
     * or from initialization is reported and swallowed, so the caller receives no failure signal.
     */
    override fun init(
        context: Context,
        appKey: String,
        classPath: String,
        initDelay: Int,
        crackleId: String,
        function: () -> Unit
    ) {
        // The whole sequence runs inside MainThreadRunner.runBackgroundTask, and any error stays
        // inside that task.
        MainThreadRunner.runBackgroundTask {
            try {
                function()
                // The tag is added only when isChildUser is exactly true, so false and null both
                // leave the configuration untouched. toBuilder keeps any settings already in the
                // current configuration, and the new configuration is set before initialize runs.
                if (CrackleSettings.isChildUser == true) {
                    val requestConfiguration =
                        MobileAds.getRequestConfiguration().toBuilder()
                            .setTagForChildDirectedTreatment(
                                RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE
                            )
                            .build()
                    MobileAds.setRequestConfiguration(requestConfiguration)
                }
                // Initialization is started without a completion listener, so nothing here waits
                // for adapters to finish starting.
                MobileAds.initialize(context)
            } catch (e: Throwable) {
                reportError(e)
            }
        }
    }

    /**
     * Loads an interstitial by sending the main Ad Manager interstitial request alongside native
     * requests for the FSN entries of allAdUnitIds. All of these requests share isAdLoaded and
     * adFailedCounter. The native path notifies the listener only if it wins the compareAndSet,
     * and the same flag and counter go to InterstitialLoadCallback. floor is used both as the
     * targeting floor and as the value reported in onAdLoaded. bid and timeout are not read.
     */
    override fun loadInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        function: () -> Unit,
        function1: (Double) -> Unit,
        floor: Double,
        bid: Any,
        allAdUnitIds: Map<AdFormat, String>,
        timeout: Long,
        adRequestExtras: Bundle,
        refreshPosition: Int,
        liveStreamId: String
    ) {
        // Setup runs on the main thread. FSN native loads are moved back onto a background task
        // below.
        MainThreadRunner.runOnMainThread {
            try {
                // Starts false. The first success to flip it is the only one that notifies the
                // listener.
                val isAdLoaded = AtomicBoolean(false)
                // One slot for each request that can fail: the primary load plus one per map
                // entry. With one FSN entry and one unsupported entry, the counter starts at 3.
                // The unsupported entry decrements it to 2 right away, leaving one slot for each
                // of the two real loads.
                val adFailedCounter = AtomicInteger(allAdUnitIds.size + 1)
                // The callback receives the shared flag and counter plus this instance, so the
                // primary load joins the same first-success and all-failed accounting.
                AdManagerInterstitialAd.load(
                    context,
                    adUnitId,
                    getAdManagerAdRequest(floor, adRequestExtras),
                    InterstitialLoadCallback(
                        adFailedCounter,
                        isAdLoaded,
                        crackleAdListener,
                        context,
                        floor,
                        this@ZZS17,
                        refreshPosition,
                        liveStreamId,
                        function1
                    )
                )
                // Only FSN entries trigger extra requests. Every other entry, and any FSN entry
                // with an empty ID, is reported and counted as a failure immediately, so the
                // counter can still reach zero.
                allAdUnitIds.forEach { (adFormat, adUnitIdForThisAdFormat) ->
                    when (adFormat) {
                        is AdFormat.FSN -> {
                            if (adUnitIdForThisAdFormat.isNotEmpty()) {
                                // The native loader for this entry is built and started on a
                                // background task, while the primary interstitial load stays on
                                // the main thread.
                                MainThreadRunner.runBackgroundTask {
                                    interstitialNative(
                                        context,
                                        adUnitIdForThisAdFormat,
                                        floor,
                                        adRequestExtras,
                                        refreshPosition,
                                        liveStreamId,
                                        isAdLoaded,
                                        crackleAdListener,
                                        function1,
                                        adFailedCounter,
                                        function
                                    )
                                }
                            } else {
                                // Reports carry a query-style tag with ssp, core, sv and av keys.
                                // sv is read from MobileAds.getVersion() at report time.
                                ErrorReporter.report(
                                    "ad unit Id empty = $adUnitIdForThisAdFormat for format = " +
                                            "$adFormat in interstitial",
                                    "ssp=s${name}&core=1.2.4&" +
                                            "sv=${MobileAds.getVersion()}&av=1.2.4.3"
                                )
                                // The decrement and the check happen in one step. If every other
                                // request has already failed, this synchronous failure is the one
                                // that notifies the listener. If any request has already loaded,
                                // the failure stays silent.
                                if (adFailedCounter.decrementAndGet() == 0 && !isAdLoaded.get()) {
                                    crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
                                }
                            }
                        }

                        else -> {
                            // A format other than FSN cannot be requested in this flow, so it is
                            // reported with its ID.
                            ErrorReporter.report(
                                "unsupported ad format to call in interstitial, " +
                                        " ad unit Id = $adUnitIdForThisAdFormat ad format = $adFormat",
                                "ssp=s${name}&core=1.2.4&" +
                                        "sv=${MobileAds.getVersion()}&av=1.2.4.3"
                            )
                            // This counts the same way as an empty FSN ID, so an unsupported entry
                            // never leaves the counter stuck above zero.
                            if (adFailedCounter.decrementAndGet() == 0 && !isAdLoaded.get()) {
                                crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
                            }
                        }
                    }
                }
            } catch (e: Throwable) {
                // A throw anywhere during setup reports one failure directly. This does not go
                // through the counter or the loaded flag.
                reportError(e)
                crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
            }
        }
    }

    /**
     * Loads one native ad for an FSN entry of the interstitial flow. On success, the ad is wrapped
     * by convertToCrackleNativeAd and cached under AdFormat.I with an empty request ID and a zero
     * size, and the paid listener is attached. onAdLoaded(floor) fires only if no other request
     * has already won. Failures go to InterstitialNativeAdListener, which receives the shared
     * counter, flag and function.
     */
    private fun interstitialNative(
        context: Context,
        adUnitIdForThisAdFormat: String,
        floor: Double,
        adRequestExtras: Bundle,
        refreshPosition: Int,
        liveStreamId: String,
        isAdLoaded: AtomicBoolean,
        crackleAdListener: CrackleAdListener,
        function1: (Double) -> Unit,
        adFailedCounter: AtomicInteger,
        function: () -> Unit
    ) {
        AdLoader.Builder(context, adUnitIdForThisAdFormat)
            .forNativeAd {
                // responseInfo can be null, and logging is skipped when the SDK provides none.
                if (it.responseInfo != null) {
                    ErrorReporter.logResponse(it.responseInfo.toString(), context)
                }
                // Full-screen native ads are recorded with zero width and height, unlike banner
                // views, which carry real sizes.
                val crackleAd = CrackleAd(floor, 0, 0)
                // Caching happens before the listener is told, and the ad is cached even when
                // another request has already won. A refreshPosition of zero or less is replaced
                // by 55.
                ErrorReporter.cacheAd(
                    context.applicationContext,
                    name,
                    AdFormat.I,
                    convertToCrackleNativeAd(it, context),
                    if (refreshPosition > 0) refreshPosition else 55,
                    liveStreamId,
                    crackleAd,
                    ""
                )
                // Revenue from this ad is converted from micros by reportAdValue and passed to
                // function1.
                it.setOnPaidEventListener { adValue ->
                    reportAdValue(adValue, function1)
                }
                // compareAndSet lets only the first successful request notify the listener. Later
                // successes are still cached but do not notify.
                if (isAdLoaded.compareAndSet(false, true)) {
                    crackleAdListener.onAdLoaded(floor)
                }
            }
            .withAdListener(
                InterstitialNativeAdListener(
                    adFailedCounter,
                    isAdLoaded,
                    crackleAdListener,
                    context,
                    function
                )
            )
            .withNativeAdOptions(NativeAdOptions.Builder().build())
            .build()
            .loadAd(getAdManagerAdRequest(floor, adRequestExtras))
    }

    /**
     * Shows whatever object the cache produced for an interstitial. An AdManagerInterstitialAd
     * gets its full-screen callback and is then shown. A CrackleNativeAd is rendered into the fsn
     * template and passed to ErrorReporter.showFullScreenAd. Any other object is reported and ends
     * in onAdFailedToShow. function1 is not read here.
     */
    override fun showInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        function: () -> Unit,
        function1: (Double) -> Unit,
        refreshPosition: Int
    ) {
        try {
            when (ad) {
                is AdManagerInterstitialAd -> activity.runOnUiThread {
                    // The callback is assigned before show so that events from the start of
                    // presentation reach it. The callback also receives function and this
                    // instance.
                    ad.fullScreenContentCallback =
                        InterstitialFullScreenCallback(
                            crackleAdListener,
                            this@ZZS17,
                            function
                        )
                    ad.show(activity)
                }

                is CrackleNativeAd -> {
                    // The fsn template binds every asset, including media and star rating, but it
                    // sets no options view.
                    val adViewBinder =
                        CrackleNativeAdViewBinder.Builder(R.layout.fsn_layout_template)
                            .setHeadlineTextViewId(R.id.headline_txt)
                            .setBodyTextViewId(R.id.body_txt)
                            .setAdvertiserTextViewId(R.id.secondary_txt)
                            .setIconImageViewId(R.id.ad_icon)
                            .setMediaContentViewGroupId(R.id.ad_media)
                            .setStarRatingContentViewGroupId(R.id.rating_bar_frame)
                            .setCallToActionButtonId(R.id.cta)
                            .build()
                    // The view is built with the application context, not the activity. The
                    // activity is passed separately to showFullScreenAd.
                    val adView =
                        showNativeAd(activity.applicationContext, ad, adViewBinder)
                    // The native full-screen path gets no reward listener, unlike the same branch
                    // in the rewarded show methods.
                    ErrorReporter.showFullScreenAd(
                        activity = activity,
                        sspName = name,
                        nativeAdView = adView,
                        crackleAdListener = crackleAdListener,
                        refreshPosition = refreshPosition,
                        interstitialAd = ad
                    )
                }

                else -> {
                    // The ad's string form is reported so an unexpected cached type can be
                    // identified.
                    ErrorReporter.report(
                        "adInterstitial=$ad",
                        "ssp=s${name}&core=1.2.4&" +
                                "sv=${MobileAds.getVersion()}&av=1.2.4.3"
                    )
                    // Showing fails with the shared internal error, because a show cannot proceed
                    // with an unknown type.
                    crackleAdListener.onAdFailedToShow(
                        getInternalErrorMsg(),
                    )
                }
            }
        } catch (e: Throwable) {
            reportError(e)
            crackleAdListener.onAdFailedToShow(
                getInternalErrorMsg(),
            )
        }
    }

    /**
     * Only native wrappers own resources here, and every other ad object is left alone. Failures
     * are reported under sdkVersion, which reads the same MobileAds version that reportError uses.
     */
    override fun destroyInterstitialAd(ad: Any) {
        try {
            when (ad) {
                is CrackleNativeAd -> destroyNativeAd(ad)
            }
        } catch (e: Throwable) {
            ErrorReporter.report(
                e.stackTraceToString(),
                "ssp=s${name}&core=1.2.4&" +
                        "sv=${sdkVersion}&av=1.2.4.3"
            )
        }
    }

    /**
     * Loads a single native ad with no extra requests, so there is no shared flag or counter.
     * Every native success calls onAdLoaded, and failures go to NativeLoadCallback. The loader is
     * built and started on a background task. bid and timeout are not read.
     */
    override fun loadNativeAd(
        context: Context,
        adUnitId: String,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        function: () -> Unit,
        function1: (Double) -> Unit,
        floor: Double,
        bid: Any,
        timeout: Long,
        adRequestExtras: Bundle,
        refreshPosition: Int,
        liveStreamId: String,
        crackleCreativeId: String
    ) {
        MainThreadRunner.runBackgroundTask {
            try {
                // Ref.ObjectRef gives the success lambda and NativeLoadCallback one shared,
                // mutable request ID, starting from crackleCreativeId.
                val adRequestId = Ref.ObjectRef<String>()
                adRequestId.element = crackleCreativeId
                val adLoader = AdLoader.Builder(context, adUnitId)
                    .forNativeAd {
                        // Each success appends an underscore and the current epoch milliseconds,
                        // so the creative ID abc becomes abc_ followed by the millisecond count.
                        // That suffixed value is what cacheAd records.
                        adRequestId.element = "${adRequestId.element}_${System.currentTimeMillis()}"
                        if (it.responseInfo != null) {
                            ErrorReporter.logResponse(it.responseInfo.toString(), context)
                        }
                        val crackleAd = CrackleAd(floor, 0, 0)
                        // The ad is cached as a CrackleNativeAd wrapper under AdFormat.N, so
                        // rendering is left to whoever later takes it from the cache.
                        ErrorReporter.cacheAd(
                            context.applicationContext,
                            name,
                            AdFormat.N,
                            convertToCrackleNativeAd(
                                it, context
                            ),
                            if (refreshPosition > 0) refreshPosition else 55,
                            liveStreamId,
                            crackleAd,
                            adRequestId.element
                        )
                        // The paid listener is attached after caching, so revenue reporting
                        // applies to the cached ad.
                        it.setOnPaidEventListener { adValue ->
                            reportAdValue(adValue, function1)
                        }
                        // This call has no loaded-flag guard, and it comes only after caching.
                        crackleAdViewAdListener.onAdLoaded(floor)
                    }
                    .withAdListener(
                        NativeLoadCallback(
                            crackleAdViewAdListener,
                            context,
                            adRequestId,
                            function
                        )
                    )
                    .withNativeAdOptions(
                        NativeAdOptions.Builder()
                            .build()
                    )
                    .build()
                // Native requests carry no collapsible value.
                adLoader.loadAd(
                    getAdManagerAdRequest(
                        floor, adRequestExtras,
                    )
                )
            } catch (e: Throwable) {
                // A throw while building or starting the loader is reported and turned into a
                // single failure callback.
                reportError(e)
                crackleAdViewAdListener.onAdFailedToLoad(getInternalErrorMsg())
            }
        }
    }

    /**
     * Renders a CrackleNativeAd into the layout named by the binder and returns a NativeAdView
     * holding it. Each asset is bound in its own runCatching, so a missing or mistyped view loses
     * only that asset and the failure is reported. A binder ID of -1 skips the asset. A null asset
     * hides its view as INVISIBLE, so the layout keeps its space. If the wrapped object is not a
     * NativeAd, or anything else throws, an empty FrameLayout is returned instead of null.
     */
    override fun showNativeAd(
        context: Context,
        ad: CrackleNativeAd,
        crackleNativeAdViewBinder: CrackleNativeAdViewBinder
    ): ViewGroup {
        try {
            // ad.ad holds the object passed in by convertToCrackleNativeAd. Only a NativeAd can be
            // rendered here.
            val nativeAd = ad.ad
            if (nativeAd is NativeAd) {
                // The NativeAdView and the MediaView are created fresh on each call, so every
                // render produces a separate view tree.
                val adView = NativeAdView(context)
                val mediaView = MediaView(context)
                // The layout is inflated with no parent, so it can become the NativeAdView's child
                // at the end.
                val nativeBannerView = LayoutInflater.from(context)
                    .inflate(crackleNativeAdViewBinder.layoutResourceId, null)
                kotlin.runCatching {
                    // Each block follows the same pattern: find the view, fill and register it
                    // when the asset exists, hide it otherwise. If findViewById returns null, the
                    // property access throws inside runCatching, the error is reported, and the
                    // other assets are still bound.
                    if (crackleNativeAdViewBinder.headlineTextViewId != -1) {
                        val headline =
                            nativeBannerView.findViewById<TextView>(crackleNativeAdViewBinder.headlineTextViewId)
                        if (nativeAd.headline != null) {
                            headline.text = nativeAd.headline
                            adView.headlineView = headline
                        } else {
                            headline.visibility = View.INVISIBLE
                        }
                    }
                }.getOrElse {
                    ErrorReporter.report(
                        it.stackTraceToString(),
                        "ssp=s${name}&core=1.2.4&" +
                                "sv=${MobileAds.getVersion()}&av=1.2.4.3"
                    )
                }
                kotlin.runCatching {
                    if (crackleNativeAdViewBinder.callToActionButtonId != -1) {
                        val callToAction =
                            nativeBannerView.findViewById<View>(crackleNativeAdViewBinder.callToActionButtonId)
                        // Any view type can serve as the call to action. A view that is not a
                        // TextView is registered without text, a TextView also receives the label,
                        // and without a label the view is hidden.
                        if (callToAction !is TextView &&
                            nativeAd.callToAction != null
                        ) {
                            adView.callToActionView = callToAction
                        } else if (callToAction is TextView &&
                            nativeAd.callToAction != null
                        ) {
                            callToAction.text = nativeAd.callToAction
                            adView.callToActionView = callToAction
                        } else {
                            callToAction.visibility = View.INVISIBLE
                        }
                    }
                }.getOrElse {
                    ErrorReporter.report(
                        it.stackTraceToString(),
                        "ssp=s${name}&core=1.2.4&" +
                                "sv=${MobileAds.getVersion()}&av=1.2.4.3"
                    )
                }

                // Media is placed inside the binder's container view. When the ad has no media
                // content, the container is hidden instead.
                kotlin.runCatching {
                    if (crackleNativeAdViewBinder.mediaContentViewGroupId != -1) {
                        val mediaContent =
                            nativeBannerView.findViewById<ViewGroup>(crackleNativeAdViewBinder.mediaContentViewGroupId)
                        if (nativeAd.mediaContent != null) {
                            mediaView.mediaContent = nativeAd.mediaContent
                            // The MediaView is added with the safe-call operator, so a missing
                            // container skips the attach, but the MediaView is still registered
                            // with the NativeAdView.
                            mediaContent?.addView(mediaView)
                            adView.mediaView = mediaView
                        } else {
                            mediaContent.visibility = View.INVISIBLE
                        }
                    }
                }.getOrElse {
                    ErrorReporter.report(
                        it.stackTraceToString(),
                        "ssp=s${name}&core=1.2.4&" +
                                "sv=${MobileAds.getVersion()}&av=1.2.4.3"
                    )
                }

                kotlin.runCatching {
                    // The body follows the same pattern as the headline.
                    if (crackleNativeAdViewBinder.bodyTextViewId != -1) {
                        val body =
                            nativeBannerView.findViewById<TextView>(crackleNativeAdViewBinder.bodyTextViewId)
                        if (nativeAd.body != null) {
                            body.text = nativeAd.body
                            adView.bodyView = body
                        } else {
                            body.visibility = View.INVISIBLE
                        }
                    }
                }.getOrElse {
                    ErrorReporter.report(
                        it.stackTraceToString(),
                        "ssp=s${name}&core=1.2.4&" +
                                "sv=${MobileAds.getVersion()}&av=1.2.4.3"
                    )
                }

                kotlin.runCatching {
                    // The icon is drawn from its drawable.
                    if (crackleNativeAdViewBinder.iconImageViewId != -1) {
                        val icon =
                            nativeBannerView.findViewById<ImageView>(crackleNativeAdViewBinder.iconImageViewId)
                        if (nativeAd.icon != null) {
                            icon.setImageDrawable(nativeAd.icon?.drawable)
                            adView.iconView = icon
                        } else {
                            icon.visibility = View.INVISIBLE
                        }
                    }
                }.getOrElse {
                    ErrorReporter.report(
                        it.stackTraceToString(),
                        "ssp=s${name}&core=1.2.4&" +
                                "sv=${MobileAds.getVersion()}&av=1.2.4.3"
                    )
                }
                kotlin.runCatching {
                    if (crackleNativeAdViewBinder.starRatingContentViewGroupId != -1 &&
                        nativeAd.starRating != null
                    ) {
                        // failures while filling the rating view are ignored
                        kotlin.runCatching {
                            val starRating =
                                nativeBannerView.findViewById<ViewGroup>(crackleNativeAdViewBinder.starRatingContentViewGroupId)
                            // Ratings above 4 are drawn as a five-star RatingBar added to the
                            // rating group. A rating of 4.5 shows 4.5 stars, while 4.0 or lower
                            // hides the group. The outer condition already excludes null, so the
                            // ?: 0.0 fallbacks never change the value.
                            if (nativeAd.starRating != null &&
                                (nativeAd.starRating ?: 0.0).toFloat() > 4f
                            ) {
                                starRating.visibility = View.VISIBLE
                                // A new RatingBar is added on each render. The inflated layout is
                                // new each time too, so the bars do not pile up.
                                val ratingBarView = RatingBar(context)
                                ratingBarView.numStars = 5
                                ratingBarView.rating = (nativeAd.starRating ?: 0.0).toFloat()
                                starRating.addView(ratingBarView)
                                adView.starRatingView = starRating
                            } else {
                                starRating.visibility = View.INVISIBLE
                            }
                        }
                    }
                }.getOrElse {
                    ErrorReporter.report(
                        it.stackTraceToString(),
                        "ssp=s${name}&core=1.2.4&" +
                                "sv=${MobileAds.getVersion()}&av=1.2.4.3"
                    )
                }
                kotlin.runCatching {
                    // One text view serves both store and advertiser. A non-empty store wins and
                    // the view is registered as the store view. Otherwise a non-empty advertiser
                    // is shown and the view is registered as the advertiser view. With neither,
                    // the view is hidden.
                    if (crackleNativeAdViewBinder.advertiserTextViewId != -1) {
                        val advertiser_store =
                            nativeBannerView.findViewById<TextView>(crackleNativeAdViewBinder.advertiserTextViewId)
                        if (!nativeAd.store.isNullOrEmpty()) {
                            advertiser_store.text = nativeAd.store
                            adView.storeView = advertiser_store
                        } else if (!nativeAd.advertiser.isNullOrEmpty()) {
                            advertiser_store.text = nativeAd.advertiser
                            adView.advertiserView = advertiser_store
                        } else {
                            advertiser_store.visibility = View.INVISIBLE
                        }
                    }
                }.getOrElse {
                    ErrorReporter.report(
                        it.stackTraceToString(),
                        "ssp=s${name}&core=1.2.4&" +
                                "sv=${MobileAds.getVersion()}&av=1.2.4.3"
                    )
                }
                // setNativeAd runs after all asset views are registered, so the SDK sees the final
                // mapping. removeAllViews then clears any children of the new NativeAdView before
                // the inflated layout, which contains the registered views, becomes its only
                // child.
                adView.setNativeAd(nativeAd)
                adView.removeAllViews()
                adView.addView(nativeBannerView)
                return adView
            }
            // Reached only when the wrapped ad is not a NativeAd. Its string form is reported, and
            // the method falls through to the empty FrameLayout.
            ErrorReporter.report(
                "adNative=$ad",
                "ssp=s${name}&core=1.2.4&" +
                        "sv=${MobileAds.getVersion()}&av=1.2.4.3"
            )
        } catch (e: Throwable) {
            reportError(e)
        }
        // An empty FrameLayout is returned so callers always get a ViewGroup to add, even on
        // failure.
        return FrameLayout(context)
    }

    /**
     * Wraps views supplied by another renderer in a NativeAdView so this SDK can track clicks and
     * impressions. With a mainView, clickableViews must hold at least five views, ordered as icon,
     * headline, advertiser, body and call to action; fewer throws and the empty FrameLayout is
     * returned. Without a mainView, views are matched by Int tag and the container is inserted
     * where mediaView sits. context is used only for the fallback view.
     */
    override fun showMaxNativeAd(
        context: Context,
        ad: CrackleNativeAd,
        mainView: View?,
        container: ViewGroup,
        mediaView: View?,
        clickableViews: List<View>
    ): ViewGroup {
        try {
            val nativeAd = ad.ad
            if (nativeAd is NativeAd) {
                // The container is built from the container argument's context, not the context
                // argument.
                val crackleContainer = NativeAdView(container.context)
                // mainView becomes the container's child, and the five clickable views are
                // registered by position and not by tag.
                if (mainView != null) {
                    crackleContainer.addView(mainView)
                    crackleContainer.iconView = clickableViews[0]
                    crackleContainer.headlineView = clickableViews[1]
                    crackleContainer.advertiserView = clickableViews[2]
                    crackleContainer.bodyView = clickableViews[3]
                    crackleContainer.callToActionView = clickableViews[4]
                    // A MediaView is registered as media and an ImageView as the main image. Any
                    // other type is left unregistered.
                    if (mediaView is MediaView) {
                        crackleContainer.mediaView = mediaView
                    } else if (mediaView is ImageView) {
                        crackleContainer.imageView = mediaView
                    }
                    // The ad is attached only after all registrations, as in showNativeAd.
                    crackleContainer.setNativeAd(nativeAd)
                } else {
                    // each clickable view carries its component type as an Int tag
                    clickableViews.forEach { clickableView ->
                        clickableView.tag?.let { tag ->
                            when (tag as Int) {
                                // Tags 1, 8, 3, 4 and 5 map to headline, advertiser, icon, body
                                // and call to action, and other Int tags are ignored. Untagged
                                // views are skipped. A tag that is not an Int throws
                                // ClassCastException, which leads to the fallback FrameLayout.
                                1 -> crackleContainer.headlineView = clickableView

                                8 -> crackleContainer.advertiserView = clickableView

                                3 -> crackleContainer.iconView = clickableView

                                4 -> crackleContainer.bodyView = clickableView

                                5 -> crackleContainer.callToActionView = clickableView

                                else -> {}
                            }
                        }
                    }
                    // Everything below requires mediaView to have a ViewGroup parent. With a null
                    // mediaView or parent, the container is returned empty and detached, and
                    // setNativeAd is never called.
                    mediaView?.parent?.let {
                        if (it is ViewGroup) {
                            // mediaView is detached from its current parent first, because a view
                            // can have only one parent and it is about to be added to the
                            // container.
                            it.removeView(mediaView)
                            // A RelativeLayout or FrameLayout parent is treated as able to lay out
                            // a MATCH_PARENT child directly. Any other parent gets a container
                            // that is measured by hand below.
                            val isNewActivity =
                                (it is RelativeLayout || it is FrameLayout)
                            var mediaViewX = mediaView
                            // When the parent is some other ViewGroup and the MediaView already
                            // holds video, a PlaceholderView is added in its place, after the
                            // MediaView's content is switched to this ad's media.
                            if (!isNewActivity && mediaViewX is MediaView) {
                                if (mediaViewX.mediaContent?.hasVideoContent() == true) {
                                    val placeholderView = PlaceholderView(container.context)
                                    mediaViewX.mediaContent = nativeAd.mediaContent
                                    mediaViewX = placeholderView
                                }
                            }
                            // The media view, or its placeholder, fills the whole container.
                            crackleContainer.addView(
                                mediaViewX,
                                ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT
                                )
                            )
                            // Registration follows the type of the view that was actually added,
                            // so a placeholder of another type is left unregistered.
                            if (mediaViewX is MediaView) {
                                crackleContainer.mediaView = mediaViewX
                            } else if (mediaViewX is ImageView) {
                                crackleContainer.imageView = mediaViewX
                            }
                            // setNativeAd comes after every registration in this branch.
                            crackleContainer.setNativeAd(nativeAd)
                            val layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )
                            // For the layouts accepted above, the container is added with
                            // MATCH_PARENT and sized by the parent's own layout pass.
                            if (isNewActivity) {
                                it.addView(
                                    crackleContainer,
                                    layoutParams
                                )
                            } else {
                                // The container is measured and laid out at the parent's current
                                // width and height. A parent that has not been laid out yet gives
                                // 0 by 0.
                                crackleContainer.measure(
                                    View.MeasureSpec.makeMeasureSpec(
                                        it.width,
                                        View.MeasureSpec.EXACTLY
                                    ),
                                    View.MeasureSpec.makeMeasureSpec(
                                        it.height,
                                        View.MeasureSpec.EXACTLY
                                    )
                                )
                                crackleContainer.layout(0, 0, it.width, it.height)
                                // The container is added after the manual layout, so it already
                                // has bounds when it joins the parent.
                                it.addView(crackleContainer)
                            }
                        }
                    }
                }
                // The container is returned even when it was also attached to mediaView's former
                // parent.
                return crackleContainer
            }
        } catch (e: Throwable) {
            reportError(e)
        }
        // Reached for a non-NativeAd wrapper or after any throw.
        return FrameLayout(context)
    }

    /**
     * Loads a banner-style ad with one AdLoader that accepts either a native ad or an
     * AdManagerAdView sized from every entry of adFormat, plus an optional second native request
     * from the FSN entry of allAdUnitIds. Both share isAdLoaded and adFailedCounter, so only the
     * first success notifies. Each success caches a ready-to-show view with its floor and size.
     * adFormat[0] picks the request extras and the native template, so an empty list throws and
     * ends in onAdFailedToLoad. isFixedSize, bid and timeout are not read.
     */
    override fun loadBannerAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        function: () -> Unit,
        function1: (Double) -> Unit,
        floor: Double,
        bid: Any,
        allAdUnitIds: Map<AdFormat, String>,
        timeout: Long,
        adRequestExtras: Bundle,
        refreshPosition: Int,
        isFixedSize: Boolean,
        liveStreamId: String,
        crackleCreativeId: String
    ) {
        MainThreadRunner.runBackgroundTask {
            try {
                val isAdLoaded = AtomicBoolean(false)
                // Counts the requests that can fail: 1 for the main loader, or 2 when a non-empty
                // FSN ID adds the second native request. Unlike the full-screen loaders, other map
                // entries are ignored instead of counted.
                val adFailedCounter = AtomicInteger(if (allAdUnitIds[AdFormat.FSN].isNullOrEmpty()) 1 else 2)
                val format: AdFormat = adFormat[0]
                // B, LB and AB pass their p value as the collapsible extra, and every other format
                // gets a plain request. The request is built once and used only by the main
                // loader.
                val request: AdManagerAdRequest = when (format) {
                    is AdFormat.B -> getAdManagerAdRequest(floor, adRequestExtras, format.p)
                    is AdFormat.LB -> getAdManagerAdRequest(floor, adRequestExtras, format.p)
                    is AdFormat.AB -> getAdManagerAdRequest(floor, adRequestExtras, format.p)
                    else -> getAdManagerAdRequest(floor, adRequestExtras)
                }

                // Shared by both loaders' success paths and failure listeners. Each success
                // appends a timestamp suffix before caching.
                val adRequestId = Ref.ObjectRef<String>()
                adRequestId.element = crackleCreativeId
                // A single loader registers both native and AdManagerAdView handlers, so the
                // served response decides which of the two lambdas runs.
                val adLoader = AdLoader.Builder(context, adUnitId)
                    .forNativeAd {
                        adRequestId.element = "${adRequestId.element}_${System.currentTimeMillis()}"
                        // Native banners are wrapped in a RelativeLayout sized to match the
                        // format. It is 320x50 dp by default, 320x100 for LB and 300x250 for RB,
                        // centred by gravity inside a FrameLayout parent.
                        val root = RelativeLayout(context)
                        val param = FrameLayout.LayoutParams(
                            dpToPx(context, 320f),
                            dpToPx(context, 50f)
                        )
                        param.gravity = Gravity.CENTER
                        root.layoutParams = param
                        // The CrackleAd width and height are dp values that match the root's size,
                        // and they are updated with it below.
                        val crackleAd = CrackleAd(floor, 320, 50)
                        var adViewBinder =
                            CrackleNativeAdViewBinder.Builder(R.layout.native_banner_layout_template)
                                .setHeadlineTextViewId(R.id.headline_txt)
                                .setAdvertiserTextViewId(R.id.secondary_txt)
                                .setIconImageViewId(R.id.ad_icon)
                                .setOptionsContentViewGroupId(R.id.options_view)
                                .setCallToActionButtonId(R.id.cta)
                                .build()
                        // LB is matched by type and RB by equality. Any other first format keeps
                        // the small banner template, including the adaptive and custom formats.
                        val bannerFormat = adFormat[0]
                        if (bannerFormat is AdFormat.LB) {
                            val largeParam = FrameLayout.LayoutParams(
                                dpToPx(context, 320f),
                                dpToPx(context, 100f)
                            )
                            largeParam.gravity = Gravity.CENTER
                            root.layoutParams = largeParam
                            crackleAd.height = 100
                            adViewBinder =
                                CrackleNativeAdViewBinder.Builder(R.layout.native_large_layout_template)
                                    .setHeadlineTextViewId(R.id.headline_txt)
                                    .setBodyTextViewId(R.id.body_txt)
                                    .setAdvertiserTextViewId(R.id.secondary_txt)
                                    .setIconImageViewId(R.id.ad_icon)
                                    .setStarRatingContentViewGroupId(R.id.rating_bar_frame)
                                    .setOptionsContentViewGroupId(R.id.options_view)
                                    .setCallToActionButtonId(R.id.cta)
                                    .build()
                        } else if (bannerFormat == AdFormat.RB) {
                            val rectangleParam = FrameLayout.LayoutParams(
                                dpToPx(context, 300f),
                                dpToPx(context, 250f)
                            )
                            rectangleParam.gravity = Gravity.CENTER
                            root.layoutParams = rectangleParam
                            crackleAd.width = 300
                            crackleAd.height = 250
                            adViewBinder =
                                CrackleNativeAdViewBinder.Builder(R.layout.native_rectangle_layout_template)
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
                        // The root holds only the rendered NativeAdView. The whole root is cached,
                        // not the NativeAd, so the cached view keeps the size and gravity set
                        // above.
                        root.removeAllViews()
                        root.addView(
                            showNativeAd(
                                context,
                                convertToCrackleNativeAd(
                                    it, context
                                ),
                                adViewBinder
                            )
                        )
                        if (it.responseInfo != null) {
                            ErrorReporter.logResponse(it.responseInfo.toString(), context)
                        }
                        // Cached as a one-element list of views under adFormat[0], with the
                        // suffixed request ID.
                        ErrorReporter.cacheAd(
                            context.applicationContext,
                            name,
                            adFormat[0],
                            listOf(root),
                            if (refreshPosition > 0) refreshPosition else 55,
                            liveStreamId,
                            crackleAd,
                            adRequestId.element
                        )

                        // The paid listener is attached to the NativeAd itself, so revenue is
                        // reported wherever the cached root is shown.
                        it.setOnPaidEventListener { adValue ->
                            reportAdValue(adValue, function1)
                        }
                        // Only the first success across both loaders notifies.
                        if (isAdLoaded.compareAndSet(false, true)) crackleAdViewAdListener.onAdLoaded(
                            floor
                        )
                    }
                    .forAdManagerAdView(
                        { nativeAdView: AdManagerAdView ->
                            adRequestId.element = "${adRequestId.element}_${System.currentTimeMillis()}"

                            (nativeAdView.parent as? ViewGroup)?.removeAllViews()

                            // The line above clears the served view's previous parent, if it has
                            // one, so the view can be attached elsewhere later. If the served view
                            // reports no size, 320 by 250 is recorded.
                            val crackleAd = CrackleAd(
                                floor,
                                nativeAdView.adSize?.width ?: 320,
                                nativeAdView.adSize?.height ?: 250
                            )
                            if (nativeAdView.responseInfo != null) {
                                // The response is logged before caching, as on the native path.
                                ErrorReporter.logResponse(nativeAdView.responseInfo.toString(), context)
                            }
                            ErrorReporter.cacheAd(
                                context.applicationContext,
                                name,
                                adFormat[0],
                                listOf(nativeAdView),
                                if (refreshPosition > 0) refreshPosition else 55,
                                liveStreamId,
                                crackleAd,
                                adRequestId.element
                            )

                            nativeAdView.setOnPaidEventListener { adValue ->
                                reportAdValue(adValue, function1)
                            }
                            // Shares the same flag as the native handlers, so a native success and
                            // a view success cannot both notify.
                            if (isAdLoaded.compareAndSet(false, true)) crackleAdViewAdListener.onAdLoaded(
                                floor
                            )
                        },
                        *adFormat.flatMap { it.toAdManagerAdSize(context) }.toTypedArray()
                    )
                    .withAdListener(
                        BannerLoadCallback(
                            adFailedCounter,
                            isAdLoaded,
                            crackleAdViewAdListener,
                            context,
                            adRequestId,
                            function,
                        )
                    )
                    .withNativeAdOptions(
                        NativeAdOptions.Builder()
                            .build()
                    )
                    .build()
                // The main request goes out first. The FSN request, if any, follows immediately
                // without waiting for a result.
                adLoader.loadAd(request)
                // Only the FSN entry of the map is read here.
                val adUnitIdForThisAdFormat = allAdUnitIds[AdFormat.FSN]
                if (!adUnitIdForThisAdFormat.isNullOrEmpty()) {
                    // A second native request for the FSN ID. On success it calls
                    // bannerNativeLoaded, which renders with the same templates. Failures go to
                    // BannerNativeFailedListener, which receives the same flag, counter and
                    // request ID.
                    val fsnAdLoader = AdLoader.Builder(context, adUnitIdForThisAdFormat)
                        .forNativeAd {
                            bannerNativeLoaded(
                                adRequestId,
                                context,
                                it,
                                floor,
                                adFormat,
                                refreshPosition,
                                liveStreamId,
                                isAdLoaded,
                                crackleAdViewAdListener,
                                function1,
                            )
                        }
                        .withAdListener(
                            BannerNativeFailedListener(
                                adFailedCounter,
                                isAdLoaded,
                                crackleAdViewAdListener,
                                context,
                                adRequestId,
                                function,
                            )
                        )
                        .withNativeAdOptions(
                            NativeAdOptions.Builder()
                                .build()
                        )
                        .build()
                    // The FSN request carries no collapsible extra.
                    fsnAdLoader.loadAd(getAdManagerAdRequest(floor, adRequestExtras))
                }
            } catch (e: Throwable) {
                // Setup failures send one failure directly, without going through the counter.
                reportError(e)
                crackleAdViewAdListener.onAdFailedToLoad(getInternalErrorMsg())
            }
        }
    }

    /**
     * Renders and caches a native ad from the FSN request of loadBannerAd the same way the main
     * loader's native path does: the same timestamp suffix on adRequestId, the same root sizes and
     * templates chosen by adFormat[0], the same cache entry and the same first-success
     * notification.
     */
    private fun bannerNativeLoaded(
        adRequestId: Ref.ObjectRef<String>,
        context: Context,
        nativeAd: NativeAd,
        floor: Double,
        adFormat: List<AdFormat>,
        refreshPosition: Int,
        liveStreamId: String,
        isAdLoaded: AtomicBoolean,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        function1: (Double) -> Unit
    ) {
        adRequestId.element = "${adRequestId.element}_${System.currentTimeMillis()}"
        // Same sizing as the main loader's native path: 320x50 dp unless LB or RB below changes
        // it.
        val root = RelativeLayout(context)
        val param = FrameLayout.LayoutParams(
            dpToPx(context, 320f),
            dpToPx(context, 50f)
        )
        param.gravity = Gravity.CENTER
        root.layoutParams = param
        val crackleAd = CrackleAd(floor, 320, 50)
        var adViewBinder =
            CrackleNativeAdViewBinder.Builder(R.layout.native_banner_layout_template)
                .setHeadlineTextViewId(R.id.headline_txt)
                .setAdvertiserTextViewId(R.id.secondary_txt)
                .setIconImageViewId(R.id.ad_icon)
                .setOptionsContentViewGroupId(R.id.options_view)
                .setCallToActionButtonId(R.id.cta)
                .build()
        val bannerFormat = adFormat[0]
        if (bannerFormat is AdFormat.LB) {
            val largeParam = FrameLayout.LayoutParams(
                dpToPx(context, 320f),
                dpToPx(context, 100f)
            )
            largeParam.gravity = Gravity.CENTER
            root.layoutParams = largeParam
            crackleAd.height = 100
            adViewBinder =
                CrackleNativeAdViewBinder.Builder(R.layout.native_large_layout_template)
                    .setHeadlineTextViewId(R.id.headline_txt)
                    .setBodyTextViewId(R.id.body_txt)
                    .setAdvertiserTextViewId(R.id.secondary_txt)
                    .setIconImageViewId(R.id.ad_icon)
                    .setStarRatingContentViewGroupId(R.id.rating_bar_frame)
                    .setOptionsContentViewGroupId(R.id.options_view)
                    .setCallToActionButtonId(R.id.cta)
                    .build()
        } else if (bannerFormat == AdFormat.RB) {
            val rectangleParam = FrameLayout.LayoutParams(
                dpToPx(context, 300f),
                dpToPx(context, 250f)
            )
            rectangleParam.gravity = Gravity.CENTER
            root.layoutParams = rectangleParam
            crackleAd.width = 300
            crackleAd.height = 250
            adViewBinder =
                CrackleNativeAdViewBinder.Builder(R.layout.native_rectangle_layout_template)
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
        root.removeAllViews()
        // The NativeAd is wrapped before rendering because showNativeAd takes a CrackleNativeAd.
        root.addView(showNativeAd(context, convertToCrackleNativeAd(nativeAd, context), adViewBinder))
        if (nativeAd.responseInfo != null) {
            ErrorReporter.logResponse(nativeAd.responseInfo.toString(), context)
        }
        ErrorReporter.cacheAd(
            context.applicationContext,
            name,
            adFormat[0],
            listOf(root),
            if (refreshPosition > 0) refreshPosition else 55,
            liveStreamId,
            crackleAd,
            adRequestId.element
        )
        // Revenue is reported through the same function1 as the main loader.
        nativeAd.setOnPaidEventListener { adValue ->
            reportAdValue(adValue, function1)
        }
        if (isAdLoaded.compareAndSet(false, true)) {
            crackleAdViewAdListener.onAdLoaded(floor)
        }
    }

    override fun loadRewardedAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        function: () -> Unit,
        function1: (Double) -> Unit,
        floor: Double,
        bid: Any,
        allAdUnitIds: Map<AdFormat, String>,
        timeout: Long,
        adRequestExtras: Bundle,
        refreshPosition: Int,
        liveStreamId: String
    ) {
        MainThreadRunner.runOnMainThread {
            try {
                val isAdLoaded = AtomicBoolean(false)
                // For example, a map with I, FSN and RI entries gives 4 slots: the main rewarded
                // request plus three extras.
                val adFailedCounter = AtomicInteger(allAdUnitIds.size + 1)
                // The primary rewarded request goes to RewardedLoadCallback with the shared flag
                // and counter.
                RewardedAd.load(
                    context, adUnitId,
                    getAdManagerAdRequest(floor, adRequestExtras),
                    RewardedLoadCallback(
                        adFailedCounter,
                        isAdLoaded,
                        crackleAdListener,
                        context,
                        floor,
                        this@ZZS17,
                        refreshPosition,
                        liveStreamId,
                        function1
                    )
                )

                allAdUnitIds.forEach { (adFormat, adUnitIdForThisAdFormat) ->
                    when (adFormat) {
                        is AdFormat.I -> {
                            if (adUnitIdForThisAdFormat.isNotEmpty()) {
                                // The interstitial goes to
                                // RewardedInterstitialFromRewardedCallback. showRewardedAd later
                                // pairs an AdManagerInterstitialAd with a callback that also
                                // receives the reward listener.
                                AdManagerInterstitialAd.load(
                                    context,
                                    adUnitIdForThisAdFormat,
                                    getAdManagerAdRequest(floor, adRequestExtras),
                                    RewardedInterstitialFromRewardedCallback(
                                        adFailedCounter,
                                        isAdLoaded,
                                        crackleAdListener,
                                        context,
                                        floor,
                                        this@ZZS17,
                                        refreshPosition,
                                        liveStreamId,
                                        function1
                                    )
                                )
                            } else {
                                ErrorReporter.report(
                                    "ad unit Id empty = $adUnitIdForThisAdFormat for format = " +
                                            "$adFormat in rewarded",
                                    "ssp=s${name}&core=1.2.4&" +
                                            "sv=${MobileAds.getVersion()}&av=1.2.4.3"
                                )
                                // An empty I ID consumes its slot immediately and may be the
                                // failure that completes the count.
                                if (adFailedCounter.decrementAndGet() == 0 && !isAdLoaded.get()) {
                                    crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
                                }
                            }
                        }

                        is AdFormat.FSN -> {
                            if (adUnitIdForThisAdFormat.isNotEmpty()) {
                                // Native loads start from a background task, while the other loads
                                // in this block run on the main thread, where the block was
                                // posted.
                                MainThreadRunner.runBackgroundTask {
                                    rewardedNative(
                                        context,
                                        adUnitIdForThisAdFormat,
                                        floor,
                                        adRequestExtras,
                                        refreshPosition,
                                        liveStreamId,
                                        isAdLoaded,
                                        crackleAdListener,
                                        function1,
                                        adFailedCounter,
                                        function
                                    )
                                }
                            } else {
                                ErrorReporter.report(
                                    "ad unit Id empty = $adUnitIdForThisAdFormat for format = " +
                                            "$adFormat in rewarded",
                                    "ssp=s${name}&core=1.2.4&" +
                                            "sv=${MobileAds.getVersion()}&av=1.2.4.3"
                                )
                                if (adFailedCounter.decrementAndGet() == 0 && !isAdLoaded.get()) {
                                    crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
                                }
                            }
                        }

                        is AdFormat.RI -> {
                            if (adUnitIdForThisAdFormat.isNotEmpty()) {
                                val request: AdManagerAdRequest =
                                    getAdManagerAdRequest(floor, adRequestExtras)
                                // The rewarded interstitial goes to
                                // RewardedInterstitialLoadCallback, which receives the same shared
                                // state.
                                RewardedInterstitialAd.load(
                                    context,
                                    adUnitIdForThisAdFormat,
                                    request,
                                    RewardedInterstitialLoadCallback(
                                        adFailedCounter,
                                        isAdLoaded,
                                        crackleAdListener,
                                        context,
                                        floor,
                                        this@ZZS17,
                                        refreshPosition,
                                        liveStreamId,
                                        function1
                                    )
                                )
                            } else {
                                ErrorReporter.report(
                                    "ad unit Id empty = $adUnitIdForThisAdFormat for format = " +
                                            "$adFormat in rewarded",
                                    "ssp=s${name}&core=1.2.4&" +
                                            "sv=${MobileAds.getVersion()}&av=1.2.4.3"
                                )
                                if (adFailedCounter.decrementAndGet() == 0 && !isAdLoaded.get()) {
                                    crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
                                }
                            }
                        }

                        else -> {
                            // Any format other than I, FSN and RI cannot be requested in this
                            // flow.
                            ErrorReporter.report(
                                "unsupported ad format to call in rewarded, " +
                                        " ad unit Id = $adUnitIdForThisAdFormat ad format = $adFormat",
                                "ssp=s${name}&core=1.2.4&" +
                                        "sv=${MobileAds.getVersion()}&av=1.2.4.3"
                            )
                            if (adFailedCounter.decrementAndGet() == 0 && !isAdLoaded.get()) {
                                crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
                            }
                        }
                    }
                }
            } catch (e: Throwable) {
                reportError(e)
                crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
            }
        }
    }

    /**
     * Same flow as interstitialNative, except that the ad is cached under AdFormat.R and failures
     * go to RewardedNativeAdListener.
     */
    private fun rewardedNative(
        context: Context,
        adUnitIdForThisAdFormat: String,
        floor: Double,
        adRequestExtras: Bundle,
        refreshPosition: Int,
        liveStreamId: String,
        isAdLoaded: AtomicBoolean,
        crackleAdListener: CrackleAdListener,
        function1: (Double) -> Unit,
        adFailedCounter: AtomicInteger,
        function: () -> Unit
    ) {
        AdLoader.Builder(context, adUnitIdForThisAdFormat)
            .forNativeAd {
                if (it.responseInfo != null) {
                    ErrorReporter.logResponse(it.responseInfo.toString(), context)
                }
                val crackleAd = CrackleAd(floor, 0, 0)
                ErrorReporter.cacheAd(
                    context.applicationContext,
                    name,
                    AdFormat.R,
                    convertToCrackleNativeAd(it, context),
                    if (refreshPosition > 0) refreshPosition else 55,
                    liveStreamId,
                    crackleAd,
                    ""
                )
                it.setOnPaidEventListener { adValue ->
                    reportAdValue(adValue, function1)
                }
                if (isAdLoaded.compareAndSet(false, true)) {
                    crackleAdListener.onAdLoaded(floor)
                }
            }
            .withAdListener(
                RewardedNativeAdListener(
                    adFailedCounter,
                    isAdLoaded,
                    crackleAdListener,
                    context,
                    function
                )
            )
            .withNativeAdOptions(NativeAdOptions.Builder().build())
            .build()
            .loadAd(getAdManagerAdRequest(floor, adRequestExtras))
    }

    /**
     * Shows a rewarded-flow ad according to its runtime type. RewardedAd and
     * RewardedInterstitialAd forward their SDK reward as a CrackleReward with the same amount and
     * type. An AdManagerInterstitialAd has no SDK reward, so its full-screen callback receives the
     * reward listener. A CrackleNativeAd is shown through ErrorReporter.showFullScreenAd along
     * with the reward listener. Any other object fails to show.
     */
    override fun showRewardedAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        function: () -> Unit,
        function1: (Double) -> Unit,
        refreshPosition: Int
    ) {
        try {
            when (ad) {
                is RewardedAd -> activity.runOnUiThread {
                    // The callback is set before show, as in the interstitial path.
                    ad.fullScreenContentCallback =
                        RewardedFullScreenCallback(
                            crackleAdListener,
                            this@ZZS17,
                            function
                        )
                    ad.show(
                        activity,
                    ) {
                        // it is the SDK's reward item. Its amount and type are copied into a
                        // CrackleReward unchanged.
                        crackleUserRewardListener.onUserRewarded(
                            CrackleReward(it.amount, it.type)
                        )
                    }
                }

                is AdManagerInterstitialAd -> activity.runOnUiThread {
                    // The reward listener goes into this callback, because an interstitial shown
                    // in the rewarded flow has no reward callback of its own.
                    ad.fullScreenContentCallback =
                        AdManagerRewardedFullScreenCallback(
                            crackleAdListener,
                            crackleUserRewardListener,
                            this@ZZS17,
                            function
                        )
                    ad.show(activity)
                }

                is CrackleNativeAd -> {
                    // Same fsn template as the interstitial path.
                    val adViewBinder =
                        CrackleNativeAdViewBinder.Builder(R.layout.fsn_layout_template)
                            .setHeadlineTextViewId(R.id.headline_txt)
                            .setBodyTextViewId(R.id.body_txt)
                            .setAdvertiserTextViewId(R.id.secondary_txt)
                            .setIconImageViewId(R.id.ad_icon)
                            .setMediaContentViewGroupId(R.id.ad_media)
                            .setStarRatingContentViewGroupId(R.id.rating_bar_frame)
                            .setCallToActionButtonId(R.id.cta)
                            .build()
                    val adView =
                        showNativeAd(activity.applicationContext, ad, adViewBinder)

                    // Unlike the interstitial path, the reward listener is passed along here.
                    ErrorReporter.showFullScreenAd(
                        activity = activity,
                        sspName = name,
                        nativeAdView = adView,
                        crackleAdListener = crackleAdListener,
                        refreshPosition = refreshPosition,
                        interstitialAd = ad,
                        crackleUserRewardListener = crackleUserRewardListener
                    )
                }

                is RewardedInterstitialAd -> activity.runOnUiThread {
                    // A rewarded interstitial that won the rewarded flow gets
                    // RewardedInterstitialFullScreenCallback, which differs from the callback used
                    // by showRewardedInterstitialAd.
                    ad.fullScreenContentCallback =
                        RewardedInterstitialFullScreenCallback(
                            crackleAdListener,
                            this@ZZS17,
                            function
                        )
                    ad.show(
                        activity,
                    ) {
                        crackleUserRewardListener.onUserRewarded(
                            CrackleReward(
                                it.amount,
                                it.type
                            )
                        )
                    }
                }

                else -> {
                    // Unknown types are reported under the adRewarded label.
                    ErrorReporter.report(
                        "adRewarded=$ad",
                        "ssp=s${name}&core=1.2.4&" +
                                "sv=${MobileAds.getVersion()}&av=1.2.4.3"
                    )
                    crackleAdListener.onAdFailedToShow(getInternalErrorMsg())
                }
            }
        } catch (e: Throwable) {
            reportError(e)
            crackleAdListener.onAdFailedToShow(getInternalErrorMsg())
        }
    }

    /**
     * Behaves like destroyInterstitialAd: only native wrappers are destroyed.
     */
    override fun destroyRewardedAd(ad: Any) {
        try {
            when (ad) {
                is CrackleNativeAd -> destroyNativeAd(ad)
            }
        } catch (e: Throwable) {
            ErrorReporter.report(
                e.stackTraceToString(),
                "ssp=s${name}&core=1.2.4&" +
                        "sv=${sdkVersion}&av=1.2.4.3"
            )
        }
    }

    override fun loadRewardedInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        function: () -> Unit,
        function1: (Double) -> Unit,
        floor: Double,
        bid: Any,
        allAdUnitIds: Map<AdFormat, String>,
        timeout: Long,
        adRequestExtras: Bundle,
        refreshPosition: Int,
        liveStreamId: String
    ) {
        MainThreadRunner.runOnMainThread {
            try {
                val isAdLoaded = AtomicBoolean(false)
                val adFailedCounter = AtomicInteger(allAdUnitIds.size + 1)
                // The primary request goes to RewardedInterstitialFailureCallback with the shared
                // state.
                RewardedInterstitialAd.load(
                    context, adUnitId,
                    getAdManagerAdRequest(floor, adRequestExtras),
                    RewardedInterstitialFailureCallback(
                        adFailedCounter,
                        isAdLoaded,
                        crackleAdListener,
                        context,
                        floor,
                        this@ZZS17,
                        refreshPosition,
                        liveStreamId,
                        function1,
                    )
                )
                // The map is walked the same way as in the other full-screen loaders, and each
                // entry either starts a request or uses up its slot.
                allAdUnitIds.forEach { (adFormat, adUnitIdForThisAdFormat) ->
                    when (adFormat) {
                        is AdFormat.I -> {
                            if (adUnitIdForThisAdFormat.isNotEmpty()) {
                                // Extra interstitials here go to
                                // RewardedInterstitialInterstitialCallback, so they are handled
                                // separately from the rewarded flow's interstitials.
                                AdManagerInterstitialAd.load(
                                    context,
                                    adUnitIdForThisAdFormat,
                                    getAdManagerAdRequest(floor, adRequestExtras),
                                    RewardedInterstitialInterstitialCallback(
                                        adFailedCounter,
                                        isAdLoaded,
                                        crackleAdListener,
                                        context,
                                        floor,
                                        this@ZZS17,
                                        refreshPosition,
                                        liveStreamId,
                                        function1
                                    )
                                )
                            } else {
                                ErrorReporter.report(
                                    "ad unit Id empty = $adUnitIdForThisAdFormat for format = " +
                                            "$adFormat in rewarded interstitial",
                                    "ssp=s${name}&core=1.2.4" +
                                            "&sv=${MobileAds.getVersion()}&av=1.2.4.3"
                                )
                                if (adFailedCounter.decrementAndGet() == 0 && !isAdLoaded.get()) {
                                    crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
                                }
                            }
                        }

                        is AdFormat.FSN -> {
                            if (adUnitIdForThisAdFormat.isNotEmpty()) {
                                // As in the other flows, the native load for this entry runs on a
                                // background task.
                                MainThreadRunner.runBackgroundTask {
                                    rewardedInterstitialNative(
                                        context,
                                        adUnitIdForThisAdFormat,
                                        floor,
                                        adRequestExtras,
                                        refreshPosition,
                                        liveStreamId,
                                        isAdLoaded,
                                        crackleAdListener,
                                        function1,
                                        adFailedCounter,
                                        function
                                    )
                                }
                            } else {
                                ErrorReporter.report(
                                    "ad unit Id empty = $adUnitIdForThisAdFormat for format = " +
                                            "$adFormat in rewarded interstitial",
                                    "ssp=s${name}&core=1.2.4&" +
                                            "sv=${MobileAds.getVersion()}&av=1.2.4.3"
                                )
                                if (adFailedCounter.decrementAndGet() == 0 && !isAdLoaded.get()) {
                                    crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
                                }
                            }
                        }

                        else -> {
                            ErrorReporter.report(
                                "unsupported ad format to call in rewarded interstitial, " +
                                        " ad unit Id = $adUnitIdForThisAdFormat ad format = $adFormat",
                                "ssp=s${name}&core=1.2.4&" +
                                        "sv=${MobileAds.getVersion()}&av=1.2.4.3"
                            )
                            if (adFailedCounter.decrementAndGet() == 0 && !isAdLoaded.get()) {
                                crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
                            }
                        }
                    }
                }
            } catch (e: Throwable) {
                reportError(e)
                crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
            }
        }
    }

    /**
     * Same as interstitialNative, except that the ad is cached under AdFormat.RI and failures go
     * to RewardedInterstitialNativeAdListener.
     */
    private fun rewardedInterstitialNative(
        context: Context,
        adUnitIdForThisAdFormat: String,
        floor: Double,
        adRequestExtras: Bundle,
        refreshPosition: Int,
        liveStreamId: String,
        isAdLoaded: AtomicBoolean,
        crackleAdListener: CrackleAdListener,
        function1: (Double) -> Unit,
        adFailedCounter: AtomicInteger,
        function: () -> Unit
    ) {
        AdLoader.Builder(context, adUnitIdForThisAdFormat)
            .forNativeAd {
                if (it.responseInfo != null) {
                    ErrorReporter.logResponse(it.responseInfo.toString(), context)
                }
                val crackleAd = CrackleAd(floor, 0, 0)
                ErrorReporter.cacheAd(
                    context.applicationContext,
                    name,
                    AdFormat.RI,
                    convertToCrackleNativeAd(it, context),
                    if (refreshPosition > 0) refreshPosition else 55,
                    liveStreamId,
                    crackleAd,
                    ""
                )
                it.setOnPaidEventListener { adValue ->
                    reportAdValue(adValue, function1)
                }
                if (isAdLoaded.compareAndSet(false, true)) {
                    crackleAdListener.onAdLoaded(floor)
                }
            }
            .withAdListener(
                RewardedInterstitialNativeAdListener(
                    adFailedCounter,
                    isAdLoaded,
                    crackleAdListener,
                    context,
                    function
                )
            )
            .withNativeAdOptions(NativeAdOptions.Builder().build())
            .build()
            .loadAd(getAdManagerAdRequest(floor, adRequestExtras))
    }

    /**
     * Shows a rewarded interstitial according to its runtime type. RewardedInterstitialAd forwards
     * its SDK reward, AdManagerInterstitialAd passes the reward listener into its full-screen
     * callback, and CrackleNativeAd goes through ErrorReporter.showFullScreenAd with the reward
     * listener. A RewardedAd is not handled here and fails to show.
     */
    override fun showRewardedInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        function: () -> Unit,
        function1: (Double) -> Unit,
        refreshPosition: Int
    ) {
        try {
            when (ad) {
                is RewardedInterstitialAd -> activity.runOnUiThread {
                    // Uses RewardedInterstitialOnlyFullScreenCallback, which is distinct from the
                    // callback that showRewardedAd gives the same ad type.
                    ad.fullScreenContentCallback =
                        RewardedInterstitialOnlyFullScreenCallback(
                            crackleAdListener,
                            this@ZZS17,
                            function
                        )
                    ad.show(activity,
                    ) {
                        crackleUserRewardListener.onUserRewarded(
                            CrackleReward(
                                it.amount,
                                it.type
                            )
                        )
                    }
                }

                is AdManagerInterstitialAd -> activity.runOnUiThread {
                    // The reward listener goes into the callback, because the interstitial itself
                    // reports no reward.
                    ad.fullScreenContentCallback =
                        AdManagerRewardedInterstitialFullScreenCallback(
                            crackleAdListener,
                            crackleUserRewardListener,
                            this@ZZS17,
                            function
                        )
                    ad.show(activity)
                }

                is CrackleNativeAd -> {
                    val adViewBinder =
                        CrackleNativeAdViewBinder.Builder(R.layout.fsn_layout_template)
                            .setHeadlineTextViewId(R.id.headline_txt)
                            .setBodyTextViewId(R.id.body_txt)
                            .setAdvertiserTextViewId(R.id.secondary_txt)
                            .setIconImageViewId(R.id.ad_icon)
                            .setMediaContentViewGroupId(R.id.ad_media)
                            .setStarRatingContentViewGroupId(R.id.rating_bar_frame)
                            .setCallToActionButtonId(R.id.cta)
                            .build()
                    val adView = showNativeAd(
                        activity.applicationContext,
                        ad,
                        adViewBinder
                    )

                    // The reward listener is forwarded so the native full-screen view can report
                    // the reward.
                    ErrorReporter.showFullScreenAd(
                        activity = activity,
                        sspName = name,
                        nativeAdView = adView,
                        crackleAdListener = crackleAdListener,
                        refreshPosition = refreshPosition,
                        interstitialAd = ad,
                        crackleUserRewardListener = crackleUserRewardListener
                    )
                }

                else -> {
                    // Unknown types are reported under the adRewardedInterstitial label.
                    ErrorReporter.report(
                        "adRewardedInterstitial=$ad",
                        "ssp=s${name}&core=1.2.4&" +
                                "sv=${MobileAds.getVersion()}&av=1.2.4.3"
                    )
                    crackleAdListener.onAdFailedToShow(
                        getInternalErrorMsg(),
                    )
                }
            }
        } catch (e: Throwable) {
            reportError(e)
            crackleAdListener.onAdFailedToShow(getInternalErrorMsg())
        }
    }

    /**
     * Only native wrappers are destroyed, as in the other full-screen destroy methods.
     */
    override fun destroyRewardedInterstitialAd(ad: Any) {
        try {
            when (ad) {
                is CrackleNativeAd -> destroyNativeAd(ad)
            }
        } catch (e: Throwable) {
            ErrorReporter.report(
                e.stackTraceToString(),
                "ssp=s${name}&core=1.2.4&" +
                        "sv=${sdkVersion}&av=1.2.4.3"
            )
        }
    }

    /**
     * Loads an app open ad from the main ID, with FSN entries of allAdUnitIds as extra native
     * requests sharing the loaded flag and the failure counter. Every non-FSN entry, and any FSN
     * entry with an empty ID, counts as an immediate failure. bid and timeout are not read.
     */
    override fun loadAppOpenAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        function: () -> Unit,
        function1: (Double) -> Unit,
        floor: Double,
        bid: Any,
        allAdUnitIds: Map<AdFormat, String>,
        timeout: Long,
        adRequestExtras: Bundle,
        refreshPosition: Int,
        liveStreamId: String
    ) {
        MainThreadRunner.runOnMainThread {
            try {
                val isAdLoaded = AtomicBoolean(false)
                val adFailedCounter = AtomicInteger(allAdUnitIds.size + 1)
                // AppOpenLoadCallback receives the same shared flag and counter as the other
                // primary callbacks, and also this instance.
                AppOpenAd.load(
                    context,
                    adUnitId,
                    getAdManagerAdRequest(floor, adRequestExtras),
                    AppOpenLoadCallback(
                        context,
                        floor,
                        this@ZZS17,
                        refreshPosition,
                        liveStreamId,
                        isAdLoaded,
                        crackleAdListener,
                        function1,
                        adFailedCounter,
                    )
                )
                // Only FSN entries start requests in this flow.
                allAdUnitIds.forEach { (adFormat, adUnitIdForThisAdFormat) ->
                    when (adFormat) {
                        is AdFormat.FSN -> {
                            if (adUnitIdForThisAdFormat.isNotEmpty()) {
                                MainThreadRunner.runBackgroundTask {
                                    loadAppOpenNative(
                                        context,
                                        adUnitIdForThisAdFormat,
                                        floor,
                                        adRequestExtras,
                                        refreshPosition,
                                        liveStreamId,
                                        isAdLoaded,
                                        crackleAdListener,
                                        function1,
                                        adFailedCounter,
                                        function
                                    )
                                }
                            } else {
                                ErrorReporter.report(
                                    "ad unit Id empty = $adUnitIdForThisAdFormat for format = " +
                                            "$adFormat in app open",
                                    "ssp=s${name}&core=1.2.4&" +
                                            "sv=${MobileAds.getVersion()}&av=1.2.4.3"
                                )
                                if (adFailedCounter.decrementAndGet() == 0 && !isAdLoaded.get()) {
                                    crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
                                }
                            }
                        }

                        else -> {
                            ErrorReporter.report(
                                "unsupported ad format to call in app open, " +
                                        " ad unit Id = $adUnitIdForThisAdFormat ad format = $adFormat",
                                "ssp=s${name}&core=1.2.4&" +
                                        "sv=${MobileAds.getVersion()}&av=1.2.4.3"
                            )
                            if (adFailedCounter.decrementAndGet() == 0 && !isAdLoaded.get()) {
                                crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
                            }
                        }
                    }
                }
            } catch (e: Throwable) {
                reportError(e)
                crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
            }
        }
    }

    /**
     * Same as interstitialNative, except that the ad is cached under AdFormat.AO and failures go
     * to AppOpenNativeAdListener.
     */
    private fun loadAppOpenNative(
        context: Context,
        adUnitIdForThisAdFormat: String,
        floor: Double,
        adRequestExtras: Bundle,
        refreshPosition: Int,
        liveStreamId: String,
        isAdLoaded: AtomicBoolean,
        crackleAdListener: CrackleAdListener,
        function1: (Double) -> Unit,
        adFailedCounter: AtomicInteger,
        function: () -> Unit
    ) {
        AdLoader.Builder(context, adUnitIdForThisAdFormat)
            .forNativeAd {
                if (it.responseInfo != null) {
                    ErrorReporter.logResponse(it.responseInfo.toString(), context)
                }
                val crackleAd = CrackleAd(floor, 0, 0)
                ErrorReporter.cacheAd(
                    context.applicationContext,
                    name,
                    AdFormat.AO,
                    convertToCrackleNativeAd(it, context),
                    if (refreshPosition > 0) refreshPosition else 55,
                    liveStreamId,
                    crackleAd,
                    ""
                )
                it.setOnPaidEventListener { adValue ->
                    reportAdValue(adValue, function1)
                }
                if (isAdLoaded.compareAndSet(false, true)) {
                    crackleAdListener.onAdLoaded(floor)
                }
            }
            .withAdListener(
                AppOpenNativeAdListener(
                    adFailedCounter,
                    isAdLoaded,
                    crackleAdListener,
                    context,
                    function
                )
            )
            .withNativeAdOptions(NativeAdOptions.Builder().build())
            .build()
            .loadAd(getAdManagerAdRequest(floor, adRequestExtras))
    }

    /**
     * Shows an AppOpenAd with its full-screen callback, or shows a native wrapper through the fsn
     * template. Any other object fails to show. function1 is not read here.
     */
    override fun showAppOpenAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        function: () -> Unit,
        function1: (Double) -> Unit,
        refreshPosition: Int
    ) {
        try {
            when (ad) {
                is AppOpenAd -> activity.runOnUiThread {
                    // The callback is set before show so that presentation events reach it.
                    ad.fullScreenContentCallback =
                        AppOpenFullScreenCallback(
                            crackleAdListener,
                            this@ZZS17,
                            function
                        )
                    ad.show(activity)
                }

                is CrackleNativeAd -> {
                    val adViewBinder =
                        CrackleNativeAdViewBinder.Builder(R.layout.fsn_layout_template)
                            .setHeadlineTextViewId(R.id.headline_txt)
                            .setBodyTextViewId(R.id.body_txt)
                            .setAdvertiserTextViewId(R.id.secondary_txt)
                            .setIconImageViewId(R.id.ad_icon)
                            .setMediaContentViewGroupId(R.id.ad_media)
                            .setStarRatingContentViewGroupId(R.id.rating_bar_frame)
                            .setCallToActionButtonId(R.id.cta)
                            .build()
                    val adView =
                        showNativeAd(activity.applicationContext, ad, adViewBinder)

                    // No reward listener is passed, as in the interstitial path.
                    ErrorReporter.showFullScreenAd(
                        activity = activity,
                        sspName = name,
                        nativeAdView = adView,
                        crackleAdListener = crackleAdListener,
                        refreshPosition = refreshPosition,
                        interstitialAd = ad
                    )
                }

                else -> {
                    // Unknown types are reported under the adAppOpen label.
                    ErrorReporter.report(
                        "adAppOpen=$ad",
                        "ssp=s${name}&core=1.2.4&" +
                                "sv=${MobileAds.getVersion()}&av=1.2.4.3"
                    )
                    crackleAdListener.onAdFailedToShow(
                        getInternalErrorMsg(),
                    )
                }
            }
        } catch (e: Throwable) {
            reportError(e)
            crackleAdListener.onAdFailedToShow(getInternalErrorMsg())
        }
    }

    /**
     * Only native wrappers are destroyed.
     */
    override fun destroyAppOpenAd(ad: Any) {
        try {
            when (ad) {
                is CrackleNativeAd -> destroyNativeAd(ad)
            }
        } catch (e: Throwable) {
            ErrorReporter.report(
                e.stackTraceToString(),
                "ssp=s${name}&core=1.2.4&" +
                        "sv=${sdkVersion}&av=1.2.4.3"
            )
        }
    }

    /**
     * Loads a unified ad from a single ID, accepting either a native ad or an AdManagerAdView
     * sized from every format in adFormat. There are no extra requests and no shared flag, so
     * every success calls onAdLoaded. The native path caches the CrackleNativeAd wrapper with a
     * zero size, while loadBannerAd caches a rendered view. The view path caches the
     * AdManagerAdView itself. customData, isFixedSize, allAdUnitIds, bid and timeout are not read.
     */
    override fun loadUnifiedAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        function: () -> Unit,
        function1: (Double) -> Unit,
        floor: Double,
        bid: Any,
        allAdUnitIds: Map<AdFormat, String>,
        timeout: Long,
        adRequestExtras: Bundle,
        refreshPosition: Int,
        isFixedSize: Boolean,
        liveStreamId: String,
        customData: String,
        crackleCreativeId: String
    ) {
        // The loader is built and started on a background task, like loadBannerAd.
        MainThreadRunner.runBackgroundTask {
            try {
                val format: AdFormat = adFormat[0]
                // U, LU and AU pass their p value as the collapsible extra, and every other format
                // gets a plain request. An empty adFormat list throws here and ends in
                // onAdFailedToLoad.
                val request: AdManagerAdRequest = when (format) {
                    is AdFormat.U -> getAdManagerAdRequest(floor, adRequestExtras, format.p)
                    is AdFormat.LU -> getAdManagerAdRequest(floor, adRequestExtras, format.p)
                    is AdFormat.AU -> getAdManagerAdRequest(floor, adRequestExtras, format.p)
                    else -> getAdManagerAdRequest(floor, adRequestExtras)
                }

                val adRequestId = Ref.ObjectRef<String>()
                adRequestId.element = crackleCreativeId
                val adLoader = AdLoader.Builder(context, adUnitId)
                    .forNativeAd {
                        // The same timestamp suffix as in the other loaders, so the cached entry's
                        // ID differs from crackleCreativeId.
                        adRequestId.element = "${adRequestId.element}_${System.currentTimeMillis()}"
                        if (it.responseInfo != null) {
                            ErrorReporter.logResponse(it.responseInfo.toString(), context)
                        }
                        val crackleAd = CrackleAd(floor, 0, 0)
                        ErrorReporter.cacheAd(
                            context.applicationContext,
                            name,
                            adFormat[0],
                            convertToCrackleNativeAd(
                                it, context
                            ),
                            if (refreshPosition > 0) refreshPosition else 55,
                            liveStreamId,
                            crackleAd,
                            adRequestId.element
                        )
                        it.setOnPaidEventListener { adValue ->
                            reportAdValue(adValue, function1)
                        }
                        // Not guarded by any flag, since only one request is in flight.
                        crackleAdViewAdListener.onAdLoaded(floor)
                    }
                    .forAdManagerAdView(
                        { nativeAdView: AdManagerAdView ->
                            adRequestId.element = "${adRequestId.element}_${System.currentTimeMillis()}"
                            if (nativeAdView.responseInfo != null) {
                                ErrorReporter.logResponse(nativeAdView.responseInfo.toString(), context)
                            }
                            (nativeAdView.parent as? ViewGroup)?.removeAllViews()
                            // The size falls back to 320 by 250 when the served view reports none.
                            val crackleAd = CrackleAd(
                                floor,
                                nativeAdView.adSize?.width ?: 320,
                                nativeAdView.adSize?.height ?: 250
                            )
                            ErrorReporter.cacheAd(
                                context.applicationContext,
                                name,
                                adFormat[0],
                                listOf(nativeAdView),
                                if (refreshPosition > 0) refreshPosition else 55,
                                liveStreamId,
                                crackleAd,
                                adRequestId.element
                            )
                            nativeAdView.setOnPaidEventListener { adValue ->
                                reportAdValue(adValue, function1)
                            }
                            // Notifies after caching, as on the native path.
                            crackleAdViewAdListener.onAdLoaded(floor)
                        },
                        *adFormat.flatMap { it.toAdManagerAdSize(context) }.toTypedArray()
                    )
                    .withAdListener(
                        UnifiedLoadCallback(
                            crackleAdViewAdListener,
                            context,
                            adRequestId,
                            function,
                        )
                    )
                    .withNativeAdOptions(
                        NativeAdOptions.Builder()
                            .build()
                    )
                    .build()
                // The request with the chosen collapsible extra goes out once.
                adLoader.loadAd(request)
            } catch (e: Throwable) {
                reportError(e)
                crackleAdViewAdListener.onAdFailedToLoad(getInternalErrorMsg())
            }
        }
    }

    /**
     * Destroys the wrapped NativeAd, which releases its resources. Wrappers around any other
     * object are ignored.
     */
    override fun destroyNativeAd(ad: CrackleNativeAd) {
        try {
            if (ad.ad is NativeAd) {
                (ad.ad as? NativeAd)?.destroy()
            }
        } catch (e: Throwable) {
            reportError(e)
        }
    }


    /**
     * Destroys a banner that was cached as a view, on the main thread. It checks both the first
     * child of the given group, which covers a root wrapping a NativeAdView or AdManagerAdView,
     * and the group itself, which covers a cached AdManagerAdView. Objects that are not ViewGroups
     * are ignored.
     */
    override fun destroyBannerAd(any: Any) {
        MainThreadRunner.runOnMainThread {
            try {
                if (any is ViewGroup) {
                    // getChildAt(0) returns null for an empty group, so neither type check below
                    // passes for it.
                    val view = any.getChildAt(0)
                    if (view is AdManagerAdView) {
                        view.destroy()
                    }
                    if (view is NativeAdView) {
                        view.destroy()
                    }
                    if (any is AdManagerAdView) {
                        any.destroy()
                    }
                    if (any is NativeAdView) {
                        any.destroy()
                    }
                }
            } catch (e: Throwable) {
                reportError(e)
            }
        }
    }

    /**
     * Passes the WebView straight to MobileAds.registerWebView with no error handling, so any
     * exception reaches the caller.
     */
    override fun registerWebView(webView: WebView) {
        MobileAds.registerWebView(webView)
    }

    /**
     * Sends the full stack trace to ErrorReporter with a query-style tag built from name and the
     * SDK version, so every report from this class is labelled s17.
     */
    private fun reportError(error: Throwable) {
        ErrorReporter.report(
            error.stackTraceToString(),
            "ssp=s${name}&core=1.2.4&" +
                    "sv=${MobileAds.getVersion()}&av=1.2.4.3"
        )
    }

    /**
     * For example, 1,500 micros becomes 0.0015 and 2,000,000 micros becomes 2.0 before reaching
     * the callback.
     */
    private fun reportAdValue(
        adValue: AdValue,
        function1: (Double) -> Unit
    ) {
        // Paid values arrive in micros
        function1(adValue.valueMicros / 1000000.0)
    }

    /**
     * volumeLevel is narrowed to Float for the SDK. Failures are swallowed without being reported,
     * and context is not read.
     */
    override fun setAppVolume(context: Context, volumeLevel: Double) {
        kotlin.runCatching {
            MobileAds.setAppVolume(volumeLevel.toFloat())
        }
    }

    /**
     * "17" appears as "s17" in reports and is also passed to cacheAd and showFullScreenAd.
     */
    override val name: String
        get() {
            return "17"
        }

    override val sdkVersion: String
        get() {
            // Reads the SDK's version each time and returns its string form.
            return MobileAds.getVersion().toString()
        }

    /**
     * A fixed string, the same value as the av key in error reports.
     */
    override val adapterVersion
        get() = "1.2.4.3"

    override fun canPassKeyValueInReporting() = 2

    /**
     * The capability flags below are constants. The only per-format checks are
     * isBannerAdSupported, which accepts every format, and isAddOnAdUnitIdSupported.
     */
    override val isAppOpenSupported: Boolean
        get() {
            return true
        }

    override fun isBannerAdSupported(adFormat: AdFormat): Boolean {
        return true
    }

    override val isNativeAdSupported: Boolean
        get() {
            return true
        }

    override val isInterstitialSupported: Boolean
        get() {
            return true
        }

    override val isRewardedSupported: Boolean
        get() {
            return true
        }

    override val isRewardedInterstitialSupported: Boolean
        get() {
            return true
        }

    /**
     * true because floors are sent as fp targeting by getAdManagerAdRequest.
     */
    override fun canSetFloorPriceProgrammatically(): Boolean {
        return true
    }

    /**
     * false, matching getBid, which does nothing.
     */
    override val isBidSupported: Boolean
        get() {
            return false
        }

    /**
     * Lists the formats for which extra ad unit IDs are accepted. FSN, N, U, LU, RU, LeU, CU, AU
     * and any format not named here return false.
     */
    override fun isAddOnAdUnitIdSupported(adFormat: AdFormat): Boolean {
        return when (adFormat) {
            is AdFormat.B, is AdFormat.LB,
            is AdFormat.RB, is AdFormat.LeB,
            is AdFormat.CB, is AdFormat.AB,
            is AdFormat.I, is AdFormat.R,
            is AdFormat.RI, is AdFormat.AO -> true

            else -> false
        }
    }

    override val isAdAttributionEnabled: Boolean
        get() {
            return false
        }

    override val isCachingSupported: Boolean
        get() {
            return true
        }

    override val isInitRequired: Boolean
        get() {
            return false
        }

    /**
     * Versions 23.3.0 and older return false, while 23.3.1, 23.4.0 and 24.0.0 return true.
     */
    override val isCompatibleWithPublisher: Boolean
        get() {
            val versionInfo = MobileAds.getVersion()
            // requires Google Mobile Ads SDK newer than 23.3.0
            return !(versionInfo.majorVersion < 23 ||
                    versionInfo.majorVersion == 23 &&
                    versionInfo.minorVersion < 3 ||
                    versionInfo.majorVersion == 23 &&
                    versionInfo.minorVersion == 3 &&
                    versionInfo.microVersion <= 0)
        }

}
