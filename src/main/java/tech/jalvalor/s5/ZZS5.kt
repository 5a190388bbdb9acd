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
import com.mbridge.msdk.MBridgeSDK
import com.mbridge.msdk.foundation.same.net.Aa
import com.mbridge.msdk.mbbid.out.BannerBidRequestParams
import com.mbridge.msdk.mbbid.out.BidManager
import com.mbridge.msdk.nativex.view.MBMediaView
import com.mbridge.msdk.newinterstitial.out.MBBidNewInterstitialHandler
import com.mbridge.msdk.out.BannerSize
import com.mbridge.msdk.out.Campaign
import com.mbridge.msdk.out.MBBannerView
import com.mbridge.msdk.out.MBBidNativeHandler
import com.mbridge.msdk.out.MBBidRewardVideoHandler
import com.mbridge.msdk.out.MBConfiguration
import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.out.MBSplashLoadListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.mbridge.msdk.out.SDKInitStatusListener
import com.mbridge.msdk.widget.MBAdChoice
import java.net.URL
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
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
import tech.jalvalor.mintegral.AppOpenInterstitialShowAction
import tech.jalvalor.mintegral.AppOpenRewardedInterstitialShowAction
import tech.jalvalor.mintegral.AppOpenRewardedShowAction
import tech.jalvalor.mintegral.AppOpenShowListener
import tech.jalvalor.mintegral.BannerLoadListener
import tech.jalvalor.mintegral.BannerNativeListener
import tech.jalvalor.mintegral.BidEntryResponseListener
import tech.jalvalor.mintegral.BidResponseListener
import tech.jalvalor.mintegral.EcpmReporter
import tech.jalvalor.mintegral.InterstitialListener
import tech.jalvalor.mintegral.InterstitialShowListener
import tech.jalvalor.mintegral.NativeLoadListener
import tech.jalvalor.mintegral.RewardedIntShowListener
import tech.jalvalor.mintegral.RewardedShowListener
import tech.jalvalor.mintegral.RewardedUserListener
import tech.jalvalor.mintegral.RewardedUserRewardAction
import tech.jalvalor.mintegral.SplashLoadListener
import tech.jalvalor.mintegral.SplashAddOnLoadListener
import tech.jalvalor.mintegral.setRewardVideoListener

/**
 * Each private listener ignores the network's reported eCPM and reports the price it was
 * constructed with, both to the caller and to the price callback.
 */
class ZZS5 : MintegralSsp {
    override val name: String get() = "5"
    override val adapterVersion: String get() = "1.2.4.1"
    override val isAppOpenSupported get() = !isAppOpenAdCalled.get()
    override val isInterstitialSupported get() = !isInterstitialAdCalled.get() || !isAppOpenAdCalled.get()
    override val isRewardedSupported get() = !isRewardedAdCalled.get() || !isAppOpenAdCalled.get()
    override val isRewardedInterstitialSupported get() = !isRewardedAdCalled.get() || !isAppOpenAdCalled.get()
    override val isBidSupported get() = true
    override val isCachingSupported get() = true
    override val sdkVersion get() = try {
        MBConfiguration::class.java.getDeclaredField("SDK_VERSION").run {
            isAccessible = true
            get(null) as String
        }
    } catch (_: Throwable) {
        "MAL_17.0.91"
    }

    override fun isBannerAdSupported(adFormat: AdFormat) = true
    override val isNativeAdSupported: Boolean get() = true
    override val isAdAttributionEnabled: Boolean get() = true
    override val isInitRequired: Boolean get() = true
    override val isCompatibleWithPublisher: Boolean get() = true
    override fun canSetFloorPriceProgrammatically(): Boolean = true
    override fun isAddOnAdUnitIdSupported(adFormat: AdFormat): Boolean = (adFormat is AdFormat.B || adFormat is AdFormat.LB || adFormat is AdFormat.RB || adFormat is AdFormat.LeB || adFormat is AdFormat.AB || adFormat is AdFormat.I || adFormat is AdFormat.R || adFormat is AdFormat.RI)
    override fun canPassKeyValueInReporting(): Int = 0
    override fun destroyInterstitialAd(ad: Any) {
        try {
            when {
                ad is MBBidNewInterstitialHandler -> {
                    isInterstitialAdCalled.set(false)
                    ad.clearVideoCache()
                }
                ad is List<*> && ad.size == 2 && ad[0] is MBSplashHandler && ad[1] is String -> {
                    isAppOpenAdCalled.set(false)
                    (ad[0] as MBSplashHandler).onDestroy()
                }
                else -> Unit
            }
        } catch (th: Throwable) {
            ErrorReporter.report(
                th.stackTraceToString(),
                "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
            )
        }
    }
    override fun destroyRewardedAd(ad: Any) {
        try {
            when {
                ad is MBBidRewardVideoHandler -> {
                    isRewardedAdCalled.set(false)
                    ad.clearVideoCache()
                }
                ad is List<*> && ad.size == 2 && ad[0] is MBSplashHandler && ad[1] is String -> {
                    isAppOpenAdCalled.set(false)
                    (ad[0] as MBSplashHandler).onDestroy()
                }
                else -> Unit
            }
        } catch (th: Throwable) {
            ErrorReporter.report(
                th.stackTraceToString(),
                "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
            )
        }
    }
    override fun destroyRewardedInterstitialAd(ad: Any) {
        try {
            when {
                ad is MBBidRewardVideoHandler -> {
                    isRewardedAdCalled.set(false)
                    ad.clearVideoCache()
                }
                ad is List<*> && ad.size == 2 && ad[0] is MBSplashHandler && ad[1] is String -> {
                    isAppOpenAdCalled.set(false)
                    (ad[0] as MBSplashHandler).onDestroy()
                }
                else -> Unit
            }
        } catch (th: Throwable) {
            ErrorReporter.report(
                th.stackTraceToString(),
                "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
            )
        }
    }
    override fun destroyAppOpenAd(ad: Any) {
        try {
            if (ad is MBSplashHandler) {
                isAppOpenAdCalled.set(false)
                ad.onDestroy()
            } else if (ad is List<*> && ad.size == 2 && ad[0] is MBSplashHandler) {
                isAppOpenAdCalled.set(false)
                (ad[0] as MBSplashHandler).onDestroy()
            }
        } catch (th: Throwable) {
            ErrorReporter.report(
                th.stackTraceToString(),
                "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
            )
        }
    }

    override fun getInternalErrorMsg(): AdsError = AdsError(-1, "Internal Error")

    override fun dpToPx(context: Context, dp: Float): Int {
        val density: Float = context.resources.displayMetrics.density
        return (dp * density + 0.5f).toInt()
    }

    fun convertToCrackleNativeAd(campaign: Campaign, nativeAd: MBBidNativeHandler, context: Context): CrackleNativeAd = with(campaign) {
        val mediaView: View?
        if (videoLength != 0) {
            mediaView = MBMediaView(context)
            mediaView.setNativeAd(this)
        } else if (imageUrl.isNotEmpty()) {
            val imageView = ImageView(context)
            getImageBitmap(imageView, imageUrl)
            mediaView = imageView
        } else if (bigDrawable != null) {
            val imageView = ImageView(context)
            imageView.setImageDrawable(bigDrawable)
            mediaView = imageView
        } else {
            mediaView = null
        }

        CrackleNativeAd(
            this,
            this@ZZS5.name,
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
            mediaView,
            isVideoAd = videoLength != 0
        )
    }

    private fun getMintegralBannerSize(adFormat: AdFormat): BannerSize {
        return when (adFormat) {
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
    }

    private fun getImageBitmap(imageView: ImageView, url: String) {
        MainThreadRunner.runBackgroundTask {
            try {
                val bitmap = BitmapFactory.decodeStream(URL(url).openStream())
                MainThreadRunner.runOnMainThread {
                    try {
                        imageView.setImageBitmap(bitmap)
                    } catch (th: Throwable) {
                        ErrorReporter.report(
                            th.stackTraceToString(),
                            "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
                        )
                    }
                }
            } catch (th: Throwable) {
                ErrorReporter.report(
                    th.stackTraceToString(),
                    "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
                )
            }
        }
    }

    private fun getAdFormatCalled(adFormat: AdFormat): Boolean = when (adFormat) {
        is AdFormat.I -> isInterstitialAdCalled.get()
        is AdFormat.R -> isRewardedAdCalled.get()
        is AdFormat.AO -> isAppOpenAdCalled.get()
        else -> false
    }

    private fun getAndUpdateAdFormatCalled(adFormat: AdFormat): Boolean = when (adFormat) {
        is AdFormat.I -> isInterstitialAdCalled.getAndSet(true)
        is AdFormat.R -> isRewardedAdCalled.getAndSet(true)
        is AdFormat.AO -> isAppOpenAdCalled.getAndSet(true)
        else -> false
    }

    override fun updateAdFormatCalled(adFormat: AdFormat) {
        when (adFormat) {
            is AdFormat.I -> isInterstitialAdCalled.set(false)
            is AdFormat.R -> isRewardedAdCalled.set(false)
            is AdFormat.AO -> isAppOpenAdCalled.set(false)
            else -> Unit
        }
    }

    private fun updateGdprConsent(context: Context, mBridgeSDK: MBridgeSDK) {
        try {
            val gdprConsent = CrackleSettings.gdprConsent
            if (gdprConsent != null) {
                mBridgeSDK.setConsentStatus(
                    context,
                    if (gdprConsent) 1 else 0
                )
            } else {
                mBridgeSDK.setConsentStatus(context)
            }
        } catch (_: Throwable) {
        }
    }

    private fun updateMediationInfo() {
        try {
            ErrorReporter.getMediationInfo(name)?.let { mediationInfo ->
                (mediationInfo.mediationName)?.let { mediationName ->
                    // Hands the mediation value to the MBridge SDK through its internal method
                    Aa::class.java.getDeclaredMethod("b", String::class.java).run {
                        isAccessible = true
                        invoke(Aa::class.java, mediationName)
                    }
                }
            }
        } catch (_: Throwable) {
        }
    }

    private fun updateDoNotTrackStatus(context: Context, mBridgeSDK: MBridgeSDK) {
        try {
            CrackleSettings.doNotTrackStatus?.let { doNotTrack ->
                if (doNotTrack) mBridgeSDK.setDoNotTrackStatus(context, true)
            }
        } catch (_: Throwable) {
        }
    }

    private fun updateMuteState() {
        try {
            CrackleSettings.isVideoMuted?.let { isVideoMuted ->
                AdConfig.muted.set(isVideoMuted)
            }
        } catch (_: Throwable) {
        }
    }

    fun retryInit(context: Context, appKey: String) {
        val isSspInitialized = AtomicBoolean(false)
        MainThreadRunner.runRepeatingTaskUntil(
            0L,
            10L,
            TimeUnit.SECONDS,
            6,
            { isSspInitialized.get() },
            { attempt ->
                try {
                    MainThreadRunner.runOnMainThread {
                        val mBridgeSDK = MBridgeSDKFactory.getMBridgeSDK()

                        updateGdprConsent(context, mBridgeSDK)

                        updateDoNotTrackStatus(
                            context,
                            mBridgeSDK
                        )

                        mBridgeSDK.init(
                            mBridgeSDK.getMBConfigurationMap(
                                appKey,
                                "YOUR_MINTEGRAL_APP_KEY"
                            ), context, SdkInitListener(isSspInitialized, attempt, appKey, this@ZZS5)
                        )

                        if (CrackleSettings.isChildUser == true) {
                            mBridgeSDK.setCoppaStatus(context, true)
                        }
                    }
                } catch (th: Throwable) {
                    ErrorReporter.report(
                        th.stackTraceToString(),
                        "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
                    )
                }
            },
            null
        )
    }

    override fun init(
        context: Context,
        appKey: String,
        classPath: String,
        initDelay: Int,
        crackleId: String,
        initCallback: () -> Unit
    ) {
        if (appKey.isNotEmpty()) {
            AdConfig.run {
                setAppKey(appKey)
                val classPathParts = classPath.split("\$\$\$")
                setClassPath(classPathParts[0])

                if (classPathParts.size == 2) {
                    try {
                        delay = classPathParts[1].trim().toLong()
                    } catch (_: Throwable) {
                    }
                }

                initCallbacks.add(initCallback)
                if (!initStarted.getAndSet(true)) {
                    updateUserInfo()

                    MainThreadRunner.runOnMainThread {
                        MainThreadRunner.runRepeatingTaskUntil(
                            0L,
                            1L,
                            TimeUnit.SECONDS,
                            initDelay + 1,
                            { false },
                            { _ -> MbridgeCompat.acquireSession(context) },
                            { retryInit(context, appKey) }
                        )
                    }
                }
            }
        }
    }

    internal fun updateUserInfo() {
        updateMediationInfo()
        updateMuteState()
    }

    override fun destroyBannerAd(any: Any) {
        MainThreadRunner.runOnMainThread {
            try {
                when (any) {
                    is ViewGroup -> {
                        (any.getChildAt(0) as? MBBannerView)?.release()

                        (any as? MBBannerView)?.release()
                    }
                    is MBBidNativeHandler -> any.bidRelease()
                    else -> ErrorReporter.report(
                        "anyDestroyBanner=$any",
                        "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
                    )
                }
            } catch (th: Throwable) {
                ErrorReporter.report(
                    th.stackTraceToString(),
                    "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
                )
            }
        }
    }

    override fun destroyNativeAd(ad: CrackleNativeAd) {
        try {
            when (val adLoader = ad.adLoader) {
                is MBBidNativeHandler -> adLoader.bidRelease()
                else -> ErrorReporter.report(
                    "adDestroyNative=$ad",
                    "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
                )
            }
        } catch (th: Throwable) {
            ErrorReporter.report(
                th.stackTraceToString(),
                "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
            )
        }
    }

    override fun loadUnifiedAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        onImpression: () -> Unit,
        onPaidEvent: (Double) -> Unit,
        priceFloor: Double,
        bidResponse: Any,
        adUnitIds: Map<AdFormat, String>,
        timeLimit: Long,
        params: Bundle,
        cacheMinutes: Int,
        useSameAdUnitEnabled: Boolean,
        tag: String,
        nativeUnitId: String,
        requestId: String
    ) {
        if (nativeUnitId.isNotEmpty()) {
            loadNativeAd(
                context,
                nativeUnitId,
                adFormat[0],
                crackleAdViewAdListener,
                onImpression,
                onPaidEvent,
                priceFloor,
                bidResponse,
                cacheMinutes,
                tag,
                requestId
            )
        } else {
            loadBannerAd(
                context,
                adUnitId,
                if (useSameAdUnitEnabled) AdFormat.U() else adFormat[0],
                crackleAdViewAdListener,
                onImpression,
                onPaidEvent,
                priceFloor,
                bidResponse,
                cacheMinutes,
                tag,
                requestId
            )
        }
    }

    override fun loadNativeAd(
        context: Context,
        adUnitId: String,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        onImpression: () -> Unit,
        onPaidEvent: (Double) -> Unit,
        priceFloor: Double,
        bidResponse: Any,
        timeLimit: Long,
        params: Bundle,
        cacheMinutes: Int,
        tag: String,
        requestId: String
    ) = loadNativeAd(
        context,
        adUnitId,
        AdFormat.N,
        crackleAdViewAdListener,
        onImpression,
        onPaidEvent,
        priceFloor,
        bidResponse,
        cacheMinutes,
        tag,
        requestId
    )

    override fun loadBannerAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        onImpression: () -> Unit,
        onPaidEvent: (Double) -> Unit,
        priceFloor: Double,
        bidResponse: Any,
        adUnitIds: Map<AdFormat, String>,
        timeLimit: Long,
        params: Bundle,
        cacheMinutes: Int,
        useSameAdUnitEnabled: Boolean,
        tag: String,
        requestId: String
    ) = loadBannerAd(
        context,
        adUnitId,
        if (useSameAdUnitEnabled) AdFormat.B() else adFormat[0],
        crackleAdViewAdListener,
        onImpression,
        onPaidEvent,
        priceFloor,
        bidResponse,
        cacheMinutes,
        tag,
        requestId
    )

    override fun loadInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        onImpression: () -> Unit,
        onPaidEvent: (Double) -> Unit,
        priceFloor: Double,
        bidResponse: Any,
        adUnitIds: Map<AdFormat, String>,
        timeLimit: Long,
        params: Bundle,
        cacheMinutes: Int,
        tag: String
    ) {
        MbridgeCompat.acquireSession(context)

        updateUserInfo()

        MainThreadRunner.runOnMainThread {
            val split = adUnitId.split("~")

            if (split.size == 2) {
                if (bidResponse is String) {
                    try {
                        val interstitialAd = MBBidNewInterstitialHandler(context, split[0], split[1])

                        interstitialAd.setInterstitialVideoListener(
                            InterstitialListener(
                                priceFloor,
                                interstitialAd,
                                context,
                                this@ZZS5,
                                cacheMinutes,
                                tag,
                                onPaidEvent,
                                crackleAdListener
                            )
                        )

                        AdConfig.muted.let { isMuted ->
                            if (isMuted.get()) {
                                interstitialAd.playVideoMute(1)
                            }
                        }

                        interstitialAd.loadFromBid(bidResponse)

                        MainThreadRunner.runBackgroundTaskWithDelay(
                            Runnable {
                                MbridgeCompat.releaseSession(
                                    context
                                )
                            },
                            AdConfig.delay
                        )

                        return@runOnMainThread
                    } catch (th: Throwable) {
                        isInterstitialAdCalled.set(false)

                        ErrorReporter.report(
                            th.stackTraceToString(),
                            "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
                        )
                    }
                } else if (bidResponse is List<*> && bidResponse.size == 2 && bidResponse[0] is String && bidResponse[1] is AdFormat) {
                    val bidToken = bidResponse[0] as String

                    if (bidResponse[1] is AdFormat.AO) {
                        try {
                            val splash = MBSplashHandler(split[0], split[1])

                            splash.setSplashLoadListener(
                                SplashAddOnLoadListener(
                                    priceFloor,
                                    splash,
                                    bidToken,
                                    context,
                                    this@ZZS5,
                                    cacheMinutes,
                                    tag,
                                    onPaidEvent,
                                    crackleAdListener
                                )
                            )

                            splash.preLoadByToken(bidToken)

                            MainThreadRunner.runBackgroundTaskWithDelay(
                                Runnable {
                                    MbridgeCompat.releaseSession(
                                        context
                                    )
                                },
                                AdConfig.delay
                            )

                            return@runOnMainThread
                        } catch (th: Throwable) {
                            isAppOpenAdCalled.set(false)

                            ErrorReporter.report(
                                th.stackTraceToString(),
                                "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
                            )
                        }
                    } else {
                        ErrorReporter.report(
                            "UnsupportedLoadInInt?" + bidResponse[1] + "&adUnitAddOn=" + adUnitId + "&d=" + bidResponse,
                            "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
                        )
                    }
                } else {
                    ErrorReporter.report(
                        "UnsupportedBidInInt=" + adUnitId + "&d=" + bidResponse,
                        "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
                    )
                }
            } else {
                ErrorReporter.report(
                    "InvalidAdUnitIdInt=" + adUnitId + "&d=" + bidResponse,
                    "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
                )
            }

            crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())

            MainThreadRunner.runBackgroundTaskWithDelay(
                Runnable {
                    MbridgeCompat.releaseSession(
                        context
                    )
                },
                AdConfig.delay
            )
        }
    }

    override fun loadRewardedAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        onImpression: () -> Unit,
        onPaidEvent: (Double) -> Unit,
        priceFloor: Double,
        bidResponse: Any,
        adUnitIds: Map<AdFormat, String>,
        timeLimit: Long,
        params: Bundle,
        cacheMinutes: Int,
        tag: String
    ) {
        MbridgeCompat.acquireSession(context)

        updateUserInfo()

        MainThreadRunner.runOnMainThread {
            val split = adUnitId.split("~")

            if (split.size == 2) {
                if (bidResponse is String) {
                    try {
                        val rewardedVideo = MBBidRewardVideoHandler(context, split[0], split[1])

                        rewardedVideo.setRewardVideoListener(
                            listener = RewardedAdListener(
                            rewardedVideo, crackleAdListener, priceFloor, context, this@ZZS5, cacheMinutes, tag, onPaidEvent
                        ), rewardEvent = RewardedUserListener())

                        AdConfig.muted.let { isMuted ->
                            if (isMuted.get()) {
                                rewardedVideo.playVideoMute(1)
                            }
                        }

                        rewardedVideo.loadFromBid(bidResponse)

                        MainThreadRunner.runBackgroundTaskWithDelay(
                            Runnable {
                                MbridgeCompat.releaseSession(
                                    context
                                )
                            },
                            AdConfig.delay
                        )

                        return@runOnMainThread
                    } catch (th: Throwable) {
                        isRewardedAdCalled.set(false)

                        ErrorReporter.report(
                            th.stackTraceToString(),
                            "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
                        )
                    }
                } else if (bidResponse is List<*> && bidResponse.size == 2 && bidResponse[0] is String && bidResponse[1] is AdFormat) {
                    val bidToken = bidResponse[0] as String

                    if (bidResponse[1] is AdFormat.AO) {
                        try {
                            val splash = MBSplashHandler(split[0], split[1])

                            splash.setSplashLoadListener(
                                SplashAdListener(
                                    priceFloor, splash, bidToken, context, this@ZZS5, cacheMinutes, tag, onPaidEvent, crackleAdListener
                                )
                            )

                            splash.preLoadByToken(bidToken)

                            MainThreadRunner.runBackgroundTaskWithDelay(
                                Runnable {
                                    MbridgeCompat.releaseSession(
                                        context
                                    )
                                },
                                AdConfig.delay
                            )

                            return@runOnMainThread
                        } catch (th: Throwable) {
                            isAppOpenAdCalled.set(false)

                            ErrorReporter.report(
                                th.stackTraceToString(),
                                "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
                            )
                        }
                    } else {
                        ErrorReporter.report(
                            "UnsupportedLoadInRwd?" + bidResponse[1] + "&adUnitAddOn=" + adUnitId + "&d=" + bidResponse,
                            "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
                        )
                    }
                } else {
                    ErrorReporter.report(
                        "UnsupportedBidInRwd=" + adUnitId + "&d=" + bidResponse,
                        "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
                    )
                }
            } else {
                ErrorReporter.report(
                    "InvalidAdUnitIdRwd=" + adUnitId + "&d=" + bidResponse,
                    "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
                )
            }

            crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())

            MainThreadRunner.runBackgroundTaskWithDelay(
                Runnable {
                    MbridgeCompat.releaseSession(
                        context
                    )
                },
                AdConfig.delay
            )
        }
    }

    override fun loadRewardedInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        onImpression: () -> Unit,
        onPaidEvent: (Double) -> Unit,
        priceFloor: Double,
        bidResponse: Any,
        adUnitIds: Map<AdFormat, String>,
        timeLimit: Long,
        params: Bundle,
        cacheMinutes: Int,
        tag: String
    ) {
        MbridgeCompat.acquireSession(context)

        updateUserInfo()

        MainThreadRunner.runOnMainThread {
            val split = adUnitId.split("~")

            if (split.size == 2) {
                if (bidResponse is String) {
                    try {
                        val rewardedVideo = MBBidRewardVideoHandler(context, split[0], split[1])

                        rewardedVideo.setRewardVideoListener(
                            listener = BidRewardedAdListener(
                            rewardedVideo, crackleAdListener, priceFloor, context, this@ZZS5, cacheMinutes, tag, onPaidEvent
                        ), rewardEvent = RewardedUserListener())

                        AdConfig.muted.let { isMuted ->
                            if (isMuted.get()) {
                                rewardedVideo.playVideoMute(1)
                            }
                        }

                        rewardedVideo.loadFromBid(bidResponse)

                        MainThreadRunner.runBackgroundTaskWithDelay(
                            Runnable {
                                MbridgeCompat.releaseSession(
                                    context
                                )
                            },
                            AdConfig.delay
                        )

                        return@runOnMainThread
                    } catch (th: Throwable) {
                        isRewardedAdCalled.set(false)

                        ErrorReporter.report(
                            th.stackTraceToString(),
                            "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
                        )
                    }
                } else if (bidResponse is List<*> && bidResponse.size == 2 && bidResponse[0] is String && bidResponse[1] is AdFormat) {
                    val bidToken = bidResponse[0] as String

                    if (bidResponse[1] is AdFormat.AO) {
                        try {
                            val splash = MBSplashHandler(split[0], split[1])

                            splash.setSplashLoadListener(
                                SplashListAdListener(
                                    priceFloor,
                                    splash,
                                    bidToken,
                                    context,
                                    this@ZZS5,
                                    cacheMinutes,
                                    tag,
                                    onPaidEvent,
                                    crackleAdListener
                                )
                            )

                            splash.preLoadByToken(bidToken)

                            MainThreadRunner.runBackgroundTaskWithDelay(
                                Runnable {
                                    MbridgeCompat.releaseSession(
                                        context
                                    )
                                },
                                AdConfig.delay
                            )

                            return@runOnMainThread
                        } catch (th: Throwable) {
                            isAppOpenAdCalled.set(false)

                            ErrorReporter.report(
                                th.stackTraceToString(),
                                "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
                            )
                        }
                    } else {
                        ErrorReporter.report(
                            "UnsupportedLoadInRwdInt?" + bidResponse[1] + "&adUnitAddOn=" + adUnitId + "&d=" + bidResponse,
                            "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
                        )
                    }
                } else {
                    ErrorReporter.report(
                        "UnsupportedBidInRwdInt=" + adUnitId + "&d=" + bidResponse,
                        "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
                    )
                }
            } else {
                ErrorReporter.report(
                    "InvalidAdUnitIdRwdInt=" + adUnitId + "&d=" + bidResponse,
                    "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
                )
            }

            crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())

            MainThreadRunner.runBackgroundTaskWithDelay(
                Runnable {
                    MbridgeCompat.releaseSession(
                        context
                    )
                },
                AdConfig.delay
            )
        }
    }

    override fun loadAppOpenAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        onImpression: () -> Unit,
        onPaidEvent: (Double) -> Unit,
        priceFloor: Double,
        bidResponse: Any,
        adUnitIds: Map<AdFormat, String>,
        timeLimit: Long,
        params: Bundle,
        cacheMinutes: Int,
        tag: String
    ) {
        MbridgeCompat.acquireSession(context)

        updateUserInfo()

        MainThreadRunner.runOnMainThread {
            try {
                val split = adUnitId.split("~")

                if (split.size == 2 && bidResponse is String) {
                    val splash = MBSplashHandler(split[0], split[1])

                    splash.setSplashLoadListener(
                        SplashLoadListener(
                            priceFloor,
                            splash,
                            bidResponse,
                            context,
                            this@ZZS5,
                            cacheMinutes,
                            tag,
                            onPaidEvent,
                            crackleAdListener
                        )
                    )

                    splash.preLoadByToken(bidResponse)

                    MainThreadRunner.runBackgroundTaskWithDelay(
                        Runnable {
                            MbridgeCompat.releaseSession(
                                context
                            )
                        },
                        AdConfig.delay
                    )

                    return@runOnMainThread
                } else {
                    ErrorReporter.report(
                        "InvalidAdUnitIdAO=" + adUnitId + "&d=" + bidResponse,
                        "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
                    )
                }
            } catch (th: Throwable) {
                ErrorReporter.report(
                    th.stackTraceToString(),
                    "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
                )
            }

            isAppOpenAdCalled.set(false)

            crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())

            MainThreadRunner.runBackgroundTaskWithDelay(
                Runnable {
                    MbridgeCompat.releaseSession(
                        context
                    )
                },
                AdConfig.delay
            )
        }
    }

    private fun loadNativeAd(
        context: Context,
        adUnitId: String,
        adFormat: AdFormat,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        onImpression: () -> Unit,
        onPaidEvent: (Double) -> Unit,
        priceFloor: Double,
        bidResponse: Any,
        cacheMinutes: Int,
        tag: String,
        requestId: String
    ) {
        MbridgeCompat.acquireSession(context)

        updateUserInfo()

        MainThreadRunner.runOnMainThread {
            try {
                val requestIdRef = Ref.ObjectRef<String>().apply { element = requestId }

                val split = adUnitId.split("~")

                if (split.size == 2 && bidResponse is String) {
                    val nativeProperties =
                        MBBidNativeHandler.getNativeProperties(split[0], split[1])

                    val mBBidNativeHandler = MBBidNativeHandler(nativeProperties, context)

                    mBBidNativeHandler.setAdListener(
                        NativeLoadListener(
                            crackleAdViewAdListener,
                            mBBidNativeHandler,
                            requestIdRef,
                            priceFloor,
                            context,
                            this@ZZS5,
                            adFormat,
                            cacheMinutes,
                            tag,
                            onPaidEvent,
                            onImpression
                        )
                    )

                    mBBidNativeHandler.bidLoad(bidResponse)

                    MainThreadRunner.runBackgroundTaskWithDelay(
                        Runnable {
                            MbridgeCompat.releaseSession(
                                context
                            )
                        },
                        AdConfig.delay
                    )

                    return@runOnMainThread
                } else {
                    ErrorReporter.report(
                        "adUnitNative=" + adUnitId + "&d=" + bidResponse,
                        "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
                    )
                }
            } catch (th: Throwable) {
                ErrorReporter.report(
                    th.stackTraceToString(),
                    "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
                )
            }

            crackleAdViewAdListener.onAdFailedToLoad(getInternalErrorMsg())

            MainThreadRunner.runBackgroundTaskWithDelay(
                Runnable {
                    MbridgeCompat.releaseSession(
                        context
                    )
                },
                AdConfig.delay
            )
        }
    }

    private fun loadBannerAd(
        context: Context,
        adUnitId: String,
        adFormat: AdFormat,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        onImpression: () -> Unit,
        onPaidEvent: (Double) -> Unit,
        priceFloor: Double,
        bidResponse: Any,
        cacheMinutes: Int,
        tag: String,
        requestId: String
    ) {
        MbridgeCompat.acquireSession(context)

        updateUserInfo()

        MainThreadRunner.runOnMainThread {
            val requestIdRef = Ref.ObjectRef<String>().apply { element = requestId }

            val split = adUnitId.split("~")

            if (split.size == 2) {
                if (bidResponse is String) {
                    try {
                        val bidHandler = MBBannerView(context)

                        val bannerSize = getMintegralBannerSize(adFormat)

                        bidHandler.setRefreshTime(0)
                        bidHandler.init(
                            bannerSize,
                            split[0],
                            split[1]
                        )
                        bidHandler.setBannerAdListener(
                            BannerLoadListener(
                                bidHandler,
                                crackleAdViewAdListener,
                                requestIdRef,
                                context,
                                priceFloor,
                                bannerSize,
                                this@ZZS5,
                                adFormat,
                                cacheMinutes,
                                tag,
                                onPaidEvent,
                                onImpression
                            )
                        )

                        bidHandler.loadFromBid(bidResponse)

                        MainThreadRunner.runBackgroundTaskWithDelay(
                            Runnable {
                                MbridgeCompat.releaseSession(
                                    context
                                )
                            },
                            AdConfig.delay
                        )

                        return@runOnMainThread
                    } catch (th: Throwable) {
                        ErrorReporter.report(
                            th.stackTraceToString(),
                            "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
                        )
                    }
                } else if (bidResponse is List<*> && bidResponse.size == 2 && bidResponse[0] is String && bidResponse[1] is AdFormat.N) {
                    try {
                        val nativeProperties =
                            MBBidNativeHandler.getNativeProperties(split[0], split[1])

                        val bidToken = bidResponse[0] as String

                        val mBBidNativeHandler = MBBidNativeHandler(nativeProperties, context)

                        mBBidNativeHandler.setAdListener(
                            BannerNativeListener(
                                crackleAdViewAdListener,
                                mBBidNativeHandler,
                                requestIdRef,
                                context,
                                priceFloor,
                                adFormat,
                                this@ZZS5,
                                cacheMinutes,
                                tag,
                                onPaidEvent,
                                onImpression
                            )
                        )

                        mBBidNativeHandler.bidLoad(bidToken)

                        MainThreadRunner.runBackgroundTaskWithDelay(
                            Runnable {
                                MbridgeCompat.releaseSession(
                                    context
                                )
                            },
                            AdConfig.delay
                        )

                        return@runOnMainThread
                    } catch (th: Throwable) {
                        ErrorReporter.report(
                            th.stackTraceToString(),
                            "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
                        )
                    }
                } else {
                    ErrorReporter.report(
                        "BidTokenNotSupportedInBanner=" + adUnitId + "&d=" + bidResponse,
                        "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
                    )
                }
            } else {
                ErrorReporter.report(
                    "adUnitBanner=" + adUnitId + "&d=" + bidResponse,
                    "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
                )
            }

            crackleAdViewAdListener.onAdFailedToLoad(getInternalErrorMsg())

            MainThreadRunner.runBackgroundTaskWithDelay(
                Runnable {
                    MbridgeCompat.releaseSession(
                        context
                    )
                },
                AdConfig.delay
            )
        }
    }

    override fun setAppVolume(context: Context, volume: Double) {
        if (volume.toFloat().toDouble() == 0.0) {
            try {
                AdConfig.muted.set(true)
            } catch (_: Throwable) {
            }
        }
    }

    override fun registerWebView(webView: WebView) {
    }

    override fun getBid(
        context: Context,
        adUnitId: String,
        adFormat: AdFormat,
        priceFloor: Double,
        priceFloors: Map<AdFormat, String>,
        isAddOn: Boolean,
        mediation: String,
        crackleInAppListener: BidListener
    ) {
        if (getAdFormatCalled(adFormat) && priceFloors.isEmpty()) {
            crackleInAppListener.onBidFailed(AdsError(-2, "Has no bid"))
            return
        }

        MbridgeCompat.acquireSession(context)

        MainThreadRunner.runBackgroundTask {
            try {
                val split = adUnitId.split("~")

                if (!getAndUpdateAdFormatCalled(adFormat)) {
                    if (split.size == 2) {
                        var bidManager =
                            BidManager(split[0], split[1], priceFloor.toString())

                        if (adFormat is AdFormat.B ||
                            adFormat is AdFormat.U || adFormat is AdFormat.LB ||
                            adFormat is AdFormat.LU || adFormat == AdFormat.RB ||
                            adFormat == AdFormat.RU || adFormat == AdFormat.LeB ||
                            adFormat == AdFormat.LeU || adFormat is AdFormat.CB ||
                            adFormat is AdFormat.CU || adFormat is AdFormat.AB ||
                            adFormat is AdFormat.AU
                        ) {
                            val tempAdFormat = if (isAddOn) {
                                AdFormat.B()
                            } else {
                                adFormat
                            }

                            val bannerSize = getMintegralBannerSize(tempAdFormat)

                            bidManager = BidManager(
                                BannerBidRequestParams(
                                    split[0],
                                    split[1],
                                    priceFloor.toString(),
                                    bannerSize.width,
                                    bannerSize.height
                                )
                            )
                        }

                        bidManager.setBidListener(
                            BidResponseListener(
                                this@ZZS5,
                                adFormat,
                                crackleInAppListener,
                                priceFloor,
                                context,
                                mediation,
                                adUnitId
                            )
                        )

                        bidManager.bid()
                    } else {
                        crackleInAppListener.onBidFailed(AdsError(-1, "Has no bid"))

                        updateAdFormatCalled(adFormat)
                    }
                } else {
                    crackleInAppListener.onBidFailed(AdsError(-1, "Has no bid"))
                }

                priceFloors.forEach { floorEntry ->
                    val subAdFormat = floorEntry.key

                    val subSplit = floorEntry.value.split("~")

                    if (!getAndUpdateAdFormatCalled(subAdFormat)) {
                        if (subSplit.size == 2) {
                            val bidManager =
                                BidManager(subSplit[0], subSplit[1], priceFloor.toString())

                            bidManager.setBidListener(
                                BidEntryResponseListener(
                                    this@ZZS5,
                                    subAdFormat,
                                    crackleInAppListener,
                                    priceFloor,
                                    context,
                                    mediation,
                                    floorEntry
                                )
                            )

                            bidManager.bid()
                        } else {
                            crackleInAppListener.onBidFailed(AdsError(-1, "Has no bid"))

                            updateAdFormatCalled(subAdFormat)
                        }
                    } else {
                        crackleInAppListener.onBidFailed(AdsError(-1, "Has no bid"))
                    }
                }
            } catch (th: Throwable) {
                ErrorReporter.report(
                    th.stackTraceToString(),
                    "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
                )

                crackleInAppListener.onBidFailed(getInternalErrorMsg())

                updateAdFormatCalled(adFormat)
            }

            MainThreadRunner.runBackgroundTaskWithDelay(Runnable {
                MbridgeCompat.releaseSession(
                    context
                )
            }, AdConfig.delay)
        }
    }

    override fun showMaxNativeAd(
        context: Context,
        ad: CrackleNativeAd,
        mainView: View?,
        container: ViewGroup,
        mediaView: View?,
        clickableViews: List<View>
    ): ViewGroup {
        try {
            val campaign = ad.ad
            val adLoader = ad.adLoader
            if (campaign is Campaign && adLoader is MBBidNativeHandler) {
                adLoader.registerView(
                    container,
                    clickableViews,
                    campaign
                )
            } else {
                ErrorReporter.report(
                    "adMaxNative=$ad",
                    "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
                )
            }
        } catch (th: Throwable) {
            ErrorReporter.report(
                th.stackTraceToString(),
                "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
            )
        }

        return FrameLayout(context)
    }

    override fun showAppOpenAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        onAdShown: () -> Unit,
        onPaidEvent: (Double) -> Unit,
        showOption: Int
    ) {
        MainThreadRunner.runOnMainThread {
            try {
                if (ad is List<*> && ad.size == 2 && ad[0] is MBSplashHandler && ad[1] is String) {
                    val splashHandler = ad[0] as MBSplashHandler

                    val bidToken = ad[1] as String

                    if (splashHandler.isReady(bidToken)) {
                        val layout =
                            RelativeLayout(activity.applicationContext)

                        val contentView: ViewGroup = activity.window.decorView
                            .findViewById(android.R.id.content)

                        contentView.addView(
                            layout
                        )

                        splashHandler.setSplashShowListener(
                            AppOpenShowListener(
                                onAdShown = onAdShown,
                                adListener = crackleAdListener,
                                container = layout,
                                handler = splashHandler,
                                sspAdapter = this@ZZS5
                            )
                        )

                        splashHandler.show(layout, bidToken)

                        return@runOnMainThread
                    }

                    splashHandler.onDestroy()

                    ErrorReporter.report(
                        "AOAdNotReadyInAO?$splashHandler&ad=$ad",
                        "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
                    )
                } else {
                    ErrorReporter.report(
                        "ErrorShowInAO?$ad",
                        "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
                    )
                }
            } catch (th: Throwable) {
                ErrorReporter.report(
                    th.stackTraceToString(),
                    "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
                )
            }

            isAppOpenAdCalled.set(false)

            crackleAdListener.onAdFailedToShow(getInternalErrorMsg())
        }
    }

    override fun showInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        onAdShown: () -> Unit,
        onPaidEvent: (Double) -> Unit,
        showOption: Int
    ) {
        MainThreadRunner.runOnMainThread {
            try {
                when {
                    ad is MBBidNewInterstitialHandler -> {
                        try {
                            if (ad.isBidReady) {
                                ad.setInterstitialVideoListener(
                                    InterstitialShowListener(
                                        onAdShown = onAdShown,
                                        adListener = crackleAdListener,
                                        handler = ad,
                                        sspAdapter = this@ZZS5
                                    )
                                )

                                ad.showFromBid()

                                return@runOnMainThread
                            } else {
                                isInterstitialAdCalled.set(false)

                                ad.clearVideoCache()

                                ErrorReporter.report(
                                    "IntAdNotReadyInInt?" + ad.isBidReady + "&ad=" + ad,
                                    "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
                                )
                            }
                        } catch (thr: Throwable) {
                            isInterstitialAdCalled.set(false)

                            ErrorReporter.report(
                                thr.stackTraceToString(),
                                "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
                            )
                        }
                    }
                    ad is List<*> -> {
                        try {
                            if (ad.size == 2 && ad[0] is MBSplashHandler && ad[1] is String) {
                                val splash = ad[0] as MBSplashHandler

                                val bidToken = ad[1] as String

                                if (splash.isReady(bidToken)) {
                                    ErrorReporter.showFullScreenAd(
                                        activity, name,
                                        null,
                                        AppOpenInterstitialShowAction(
                                            handler = splash,
                                            bidToken = bidToken,
                                            onAdShown = onAdShown,
                                            adListener = crackleAdListener,
                                            sspAdapter = this@ZZS5
                                        )
                                    )

                                    return@runOnMainThread
                                } else {
                                    isAppOpenAdCalled.set(false)

                                    splash.onDestroy()

                                    ErrorReporter.report(
                                        "AOAdNotReadyInInt?" + splash + "&ad=" + ad,
                                        "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
                                    )
                                }
                            } else {
                                ErrorReporter.report(
                                    "UnsupportedShowInInt?$ad",
                                    "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
                                )
                            }
                        } catch (thr: Throwable) {
                            isAppOpenAdCalled.set(false)

                            ErrorReporter.report(
                                thr.stackTraceToString(),
                                "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
                            )
                        }
                    }
                    else -> {
                        ErrorReporter.report(
                            "UnsupportedShowInInt?$ad",
                            "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
                        )
                    }
                }
            } catch (th: Throwable) {
                ErrorReporter.report(
                    th.stackTraceToString(),
                    "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
                )
            }

            crackleAdListener.onAdFailedToShow(getInternalErrorMsg())
        }
    }

    override fun showRewardedAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        onAdShown: () -> Unit,
        onPaidEvent: (Double) -> Unit,
        showOption: Int
    ) {
        MainThreadRunner.runOnMainThread {
            try {
                when {
                    ad is MBBidRewardVideoHandler -> {
                        try {
                            if (ad.isBidReady) {
                                ad.setRewardVideoListener(
                                    listener = RewardedShowListener(
                                    adListener = crackleAdListener, handler = ad, onAdShown = onAdShown, sspAdapter = this@ZZS5
                                ), rewardEvent = RewardedUserRewardAction(
                                    rewardListener = crackleUserRewardListener
                                ))

                                ad.showFromBid()

                                return@runOnMainThread
                            } else {
                                isRewardedAdCalled.set(false)

                                ad.clearVideoCache()

                                ErrorReporter.report(
                                    "RwdAdNotReadyInRwd?" + ad.isBidReady + "&ad=" + ad,
                                    "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
                                )
                            }
                        } catch (thr: Throwable) {
                            isRewardedAdCalled.set(false)

                            ErrorReporter.report(
                                thr.stackTraceToString(),
                                "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
                            )
                        }
                    }
                    ad is List<*> -> {
                        try {
                            if (ad.size == 2 && ad[0] is MBSplashHandler && ad[1] is String) {
                                val splash = ad[0] as MBSplashHandler

                                val bidToken = ad[1] as String

                                if (splash.isReady(bidToken)) {
                                    ErrorReporter.showFullScreenAd(
                                        activity, name,
                                        null,
                                        AppOpenRewardedShowAction(
                                            handler = splash,
                                            bidToken = bidToken,
                                            onAdShown = onAdShown,
                                            adListener = crackleAdListener,
                                            sspAdapter = this@ZZS5,
                                            rewardedAdListener = crackleUserRewardListener
                                        )
                                    )

                                    return@runOnMainThread
                                } else {
                                    isAppOpenAdCalled.set(false)

                                    splash.onDestroy()

                                    ErrorReporter.report(
                                        "AOAdNotReadyInRwd?" + splash + "&ad=" + ad,
                                        "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
                                    )
                                }
                            } else {
                                ErrorReporter.report(
                                    "UnsupportedShowInRwd?$ad",
                                    "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
                                )
                            }
                        } catch (thr: Throwable) {
                            isAppOpenAdCalled.set(false)

                            ErrorReporter.report(
                                thr.stackTraceToString(),
                                "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
                            )
                        }
                    }
                    else -> {
                        ErrorReporter.report(
                            "UnsupportedShowInRwd?$ad",
                            "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
                        )
                    }
                }
            } catch (th: Throwable) {
                ErrorReporter.report(
                    th.stackTraceToString(),
                    "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
                )
            }

            crackleAdListener.onAdFailedToShow(getInternalErrorMsg())
        }
    }

    override fun showRewardedInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        onAdShown: () -> Unit,
        onPaidEvent: (Double) -> Unit,
        showOption: Int
    ) {
        MainThreadRunner.runOnMainThread {
            try {
                when {
                    ad is MBBidRewardVideoHandler -> {
                        try {
                            if (ad.isBidReady) {
                                ad.setRewardVideoListener(
                                    listener = RewardedIntShowListener(
                                    adListener = crackleAdListener, handler = ad, onAdShown = onAdShown, sspAdapter = this@ZZS5
                                ), rewardEvent = RewardedUserRewardAction(
                                    rewardListener = crackleUserRewardListener
                                ))

                                ad.showFromBid()

                                return@runOnMainThread
                            } else {
                                isRewardedAdCalled.set(false)

                                ad.clearVideoCache()

                                ErrorReporter.report(
                                    "RwdAdNotReadyInRwdInt?" + ad.isBidReady + "&ad=" + ad,
                                    "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
                                )
                            }
                        } catch (thr: Throwable) {
                            isRewardedAdCalled.set(false)

                            ErrorReporter.report(
                                thr.stackTraceToString(),
                                "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
                            )
                        }
                    }
                    ad is List<*> -> {
                        try {
                            if (ad.size == 2 && ad[0] is MBSplashHandler && ad[1] is String) {
                                val splash = ad[0] as MBSplashHandler

                                val bidToken = ad[1] as String

                                if (splash.isReady(bidToken)) {
                                    ErrorReporter.showFullScreenAd(
                                        activity, name,
                                        null,
                                        AppOpenRewardedInterstitialShowAction(
                                            handler = splash,
                                            bidToken = bidToken,
                                            onAdShown = onAdShown,
                                            adListener = crackleAdListener,
                                            sspAdapter = this@ZZS5,
                                            rewardedAdListener = crackleUserRewardListener
                                        )
                                    )

                                    return@runOnMainThread
                                } else {
                                    isAppOpenAdCalled.set(false)

                                    splash.onDestroy()

                                    ErrorReporter.report(
                                        "AOAdNotReadyInRwdInt?" + splash + "&ad=" + ad,
                                        "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
                                    )
                                }
                            } else {
                                ErrorReporter.report(
                                    "UnsupportedShowInRwdInt?$ad",
                                    "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
                                )
                            }
                        } catch (thr: Throwable) {
                            isAppOpenAdCalled.set(false)

                            ErrorReporter.report(
                                thr.stackTraceToString(),
                                "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
                            )
                        }
                    }
                    else -> {
                        ErrorReporter.report(
                            "UnsupportedShowInRwdInt?$ad",
                            "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
                        )
                    }
                }
            } catch (th: Throwable) {
                ErrorReporter.report(
                    th.stackTraceToString(),
                    "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
                )
            }

            crackleAdListener.onAdFailedToShow(getInternalErrorMsg())
        }
    }

    override fun showNativeAd(
        context: Context,
        ad: CrackleNativeAd,
        crackleNativeAdViewBinder: CrackleNativeAdViewBinder
    ): ViewGroup {
        try {
            val campaign = ad.ad
            val adLoader = ad.adLoader as MBBidNativeHandler

            if (campaign is Campaign) {
                val container = FrameLayout(context).apply {
                    layoutParams = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                }

                val mainView = LayoutInflater.from(context).inflate(crackleNativeAdViewBinder.layoutResourceId, null)

                val adChoice = MBAdChoice(context).apply {
                    setCampaign(campaign)

                    layoutParams = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        gravity = Gravity.TOP or Gravity.END
                    }
                }

                if (crackleNativeAdViewBinder.mediaContentViewGroupId != -1) {
                    try {
                        val adViewContainer: FrameLayout? = mainView.findViewById(crackleNativeAdViewBinder.mediaContentViewGroupId)

                        val mediaView: View?
                        if (campaign.videoLength != 0) {
                            mediaView = MBMediaView(context)
                            mediaView.setNativeAd(campaign)

                            adViewContainer?.removeAllViews()
                            adViewContainer?.addView(mediaView)
                        } else if (campaign.imageUrl.isNotEmpty()) {
                            val imageView = ImageView(context)
                            getImageBitmap(imageView, campaign.imageUrl)

                            adViewContainer!!.removeAllViews()
                            adViewContainer.addView(imageView)
                        } else if (campaign.bigDrawable != null) {
                            val imageView = ImageView(context)
                            imageView.setImageDrawable(campaign.bigDrawable)

                            adViewContainer!!.removeAllViews()
                            adViewContainer.addView(imageView)
                        }

                        adLoader.registerView(
                            adViewContainer,
                            campaign
                        )
                    } catch (th: Throwable) {
                        ErrorReporter.report(
                            th.stackTraceToString(),
                            "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
                        )
                    }
                }

                if (crackleNativeAdViewBinder.iconImageViewId != -1) {
                    try {
                        val imageView: ImageView = mainView.findViewById(crackleNativeAdViewBinder.iconImageViewId)

                        if (campaign.iconUrl.isNotEmpty()) {
                            getImageBitmap(imageView, campaign.iconUrl)

                            adLoader.registerView(container, campaign)
                        } else if (campaign.iconDrawable != null) {
                            imageView.setImageDrawable(campaign.iconDrawable)

                            adLoader.registerView(container, campaign)
                        } else {
                            imageView.visibility = View.GONE
                        }
                    } catch (th: Throwable) {
                        ErrorReporter.report(
                            th.stackTraceToString(),
                            "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
                        )
                    }
                }

                if (crackleNativeAdViewBinder.starRatingContentViewGroupId != -1) {
                    try {
                        val placeholderView: ViewGroup = mainView.findViewById(crackleNativeAdViewBinder.starRatingContentViewGroupId)

                        if (campaign.rating.toFloat() in 3f..5f) {
                            val ratingBar = RatingBar(context, null, android.R.attr.ratingBarStyleSmall)
                            ratingBar.numStars = 5
                            ratingBar.rating = campaign.rating.toFloat()

                            placeholderView.removeAllViews()
                            placeholderView.addView(ratingBar)

                            adLoader.registerView(placeholderView, campaign)
                        } else {
                            placeholderView.visibility = View.INVISIBLE
                        }
                    } catch (th: Throwable) {
                        ErrorReporter.report(
                            th.stackTraceToString(),
                            "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
                        )
                    }
                }

                if (crackleNativeAdViewBinder.headlineTextViewId != -1) {
                    try {
                        val textView: TextView = mainView.findViewById(crackleNativeAdViewBinder.headlineTextViewId)

                        if (campaign.appName.isEmpty()) {
                            textView.visibility = View.INVISIBLE
                        } else {
                            textView.text = campaign.appName

                            adLoader.registerView(textView, campaign)
                        }
                    } catch (th: Throwable) {
                        ErrorReporter.report(
                            th.stackTraceToString(),
                            "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
                        )
                    }
                }

                if (crackleNativeAdViewBinder.bodyTextViewId != -1) {
                    try {
                        val textView: TextView = mainView.findViewById(crackleNativeAdViewBinder.bodyTextViewId)

                        if (campaign.appDesc.isEmpty()) {
                            textView.visibility = View.INVISIBLE
                        } else {
                            textView.text = campaign.appDesc

                            adLoader.registerView(textView, campaign)
                        }
                    } catch (th: Throwable) {
                        ErrorReporter.report(
                            th.stackTraceToString(),
                            "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
                        )
                    }
                }

                if (crackleNativeAdViewBinder.callToActionButtonId != -1) {
                    try {
                        val actionButton: View? = mainView.findViewById(crackleNativeAdViewBinder.callToActionButtonId)

                        if (actionButton !is TextView && !campaign.adCall.isNullOrEmpty()) {
                            adLoader.registerView(actionButton, campaign)
                        } else {
                            if (actionButton is TextView) {
                                if (!campaign.adCall.isNullOrEmpty()) {
                                    actionButton.text = campaign.adCall

                                    adLoader.registerView(actionButton, campaign)
                                } else {
                                    actionButton.visibility = View.INVISIBLE
                                }
                            } else {
                                actionButton!!.visibility = View.INVISIBLE
                            }
                        }
                    } catch (th: Throwable) {
                        ErrorReporter.report(
                            th.stackTraceToString(),
                            "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
                        )
                    }
                }

                if (crackleNativeAdViewBinder.advertiserTextViewId != -1) {
                    try {
                        val textView: TextView = mainView.findViewById(crackleNativeAdViewBinder.advertiserTextViewId)

                        textView.visibility = View.INVISIBLE
                    } catch (th: Throwable) {
                        ErrorReporter.report(
                            th.stackTraceToString(),
                            "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
                        )
                    }
                }

                container.run {
                    removeAllViews()

                    addView(mainView)

                    addView(adChoice)
                }

                adChoice.bringToFront()

                return container
            }
        } catch (th: Throwable) {
            ErrorReporter.report(
                th.stackTraceToString(),
                "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.1"
            )
        }

        return FrameLayout(context)
    }


    /**
     * Rewarded listener that caches under AdFormat.R; apart from the format it matches
     * BidRewardedAdListener.
     */
    private class RewardedAdListener(
        private val handler: MBBidRewardVideoHandler,
        private val listener: CrackleAdListener,
        private val price: Double,
        private val context: Context,
        private val adapter: ZZS5,
        private val timeout: Int,
        private val extra: String,
        private val priceCallback: (Double) -> Unit
    ) : CrackleAdListener {

        override fun onAdLoaded(eCPM: Double) {
            // Only the price is carried on the cached ad; the two integer fields are always zero
            // here.
            val crackleAd = CrackleAd(price, 0, 0)
            // Loaded but not yet ready: wait for the handler before reporting the load
            if (ErrorReporter.isReadyCheckEnabled() && !handler.isBidReady) {
                // The outer listener is not called directly on this path; whether it hears a load
                // or a failure is left to the lambdas handed to awaitReady.
                ErrorReporter.awaitReady(
                    "ssp=s${adapter.name}&core=1.2.4&sv=${adapter.sdkVersion}&av=1.2.4.1",
                    timeout.takeIf { it > 0 } ?: 55,
                    { handler.isBidReady },
                    {
                        // On this path the cache timeout is the fixed 55, not the configured
                        // timeout.
                        ErrorReporter.cacheAd(
                            context.applicationContext,
                            adapter.name,
                            AdFormat.R,
                            handler,
                            55,
                            extra,
                            crackleAd,
                            ""
                        )
                        // Runs after the ad is cached, so the price callback never fires for an ad
                        // that was not stored.
                        EcpmReporter.report(price, 1000.0, priceCallback)
                    },
                    {
                        listener.onAdFailedToLoad(adapter.getInternalErrorMsg())
                    },
                    {
                        listener.onAdLoaded(price)
                    },
                    {
                        handler.clearVideoCache()
                    }
                )
            } else{
                // A timeout of zero or less falls back to 55; for example, 0 gives 55 and 30 stays
                // 30.
                ErrorReporter.cacheAd(
                    context.applicationContext,
                    adapter.name,
                    AdFormat.R,
                    handler,
                    timeout.takeIf { it > 0 } ?: 55,
                    extra,
                    crackleAd,
                    ""
                )
                EcpmReporter.report(price, 1000.0, priceCallback)
                // The load is reported last, so by the time the caller hears of it the ad is
                // already in the cache and its price has been processed.
                listener.onAdLoaded(price)
            }
        }

        /**
         * Clears the shared request flag and the handler's video cache before reporting, so a
         * retry from inside the caller's failure callback starts from a cleared state.
         */
        override fun onAdFailedToLoad(adsError: AdsError) {
            ZZS5.isRewardedAdCalled.set(false)
            handler.clearVideoCache()
            listener.onAdFailedToLoad(adsError)
        }

        /**
         * Display, show-failure, dismiss and click events are ignored by this listener.
         */
        override fun onAdDisplayed() {}

        override fun onAdFailedToShow(adsError: AdsError) {}

        override fun onAdDismissed() {}

        override fun onAdClicked() {}
    }

    /**
     * Same flow as RewardedAdListener, but the ad is cached under AdFormat.RI.
     */
    private class BidRewardedAdListener(
        private val handler: MBBidRewardVideoHandler,
        private val listener: CrackleAdListener,
        private val price: Double,
        private val context: Context,
        private val adapter: ZZS5,
        private val timeout: Int,
        private val extra: String,
        private val priceCallback: (Double) -> Unit
    ) : CrackleAdListener {

        override fun onAdLoaded(eCPM: Double) {
            val crackleAd = CrackleAd(price, 0, 0)
            // Loaded but not yet ready: wait for the handler before reporting the load
            if (ErrorReporter.isReadyCheckEnabled() && !handler.isBidReady) {
                ErrorReporter.awaitReady(
                    "ssp=s${adapter.name}&core=1.2.4&sv=${adapter.sdkVersion}&av=1.2.4.1",
                    timeout.takeIf { it > 0 } ?: 55,
                    { handler.isBidReady },
                    {
                        ErrorReporter.cacheAd(
                            context.applicationContext,
                            adapter.name,
                            AdFormat.RI,
                            handler,
                            55,
                            extra,
                            crackleAd,
                            ""
                        )
                        EcpmReporter.report(price, 1000.0, priceCallback)
                    },
                    {
                        listener.onAdFailedToLoad(adapter.getInternalErrorMsg())
                    },
                    {
                        listener.onAdLoaded(price)
                    },
                    {
                        handler.clearVideoCache()
                    }
                )
            } else{
                ErrorReporter.cacheAd(
                    context.applicationContext,
                    adapter.name,
                    AdFormat.RI,
                    handler,
                    timeout.takeIf { it > 0 } ?: 55,
                    extra,
                    crackleAd,
                    ""
                )
                EcpmReporter.report(price, 1000.0, priceCallback)
                listener.onAdLoaded(price)
            }
        }

        override fun onAdFailedToLoad(adsError: AdsError) {
            ZZS5.isRewardedAdCalled.set(false)
            handler.clearVideoCache()
            listener.onAdFailedToLoad(adsError)
        }

        override fun onAdDisplayed() {}

        override fun onAdFailedToShow(adsError: AdsError) {}

        override fun onAdDismissed() {}

        override fun onAdClicked() {}
    }

    /**
     * Splash load listener; the handler and placement id are cached together as a list, because
     * readiness is checked per placement.
     */
    private class SplashAdListener(
        private val price: Double,
        private val handler: MBSplashHandler,
        private val placementId: String,
        private val context: Context,
        private val adapter: ZZS5,
        private val timeout: Int,
        private val extra: String,
        private val priceCallback: (Double) -> Unit,
        private val listener: CrackleAdListener
    ) : MBSplashLoadListener {

        override fun isSupportZoomOut(ids: MBridgeIds?, isSupport: Boolean) {}

        /**
         * A null error message becomes an empty string, so AdsError always gets a non-null
         * message; the handler is destroyed before the failure is passed on.
         */
        override fun onLoadFailed(ids: MBridgeIds?, errorMsg: String?, errorCode: Int) {
            ZZS5.isAppOpenAdCalled.set(false)
            handler.onDestroy()
            listener.onAdFailedToLoad(AdsError(errorCode, errorMsg ?: ""))
        }

        override fun onLoadSuccessed(ids: MBridgeIds?, status: Int) {
            // Same cache, price and notify order as the rewarded listeners, with
            // isReady(placementId) as the readiness check.
            val crackleAd = CrackleAd(price, 0, 0)
            // Loaded but not yet ready: wait for the handler before reporting the load
            if (ErrorReporter.isReadyCheckEnabled() && !handler.isReady(placementId)) {
                ErrorReporter.awaitReady(
                    "ssp=s${adapter.name}&core=1.2.4&sv=${adapter.sdkVersion}&av=1.2.4.1",
                    timeout.takeIf { it > 0 } ?: 55,
                    { handler.isReady(placementId) },
                    {
                        ErrorReporter.cacheAd(
                            context.applicationContext,
                            adapter.name,
                            AdFormat.R,
                            listOf(handler, placementId),
                            55,
                            extra,
                            crackleAd,
                            ""
                        )
                        EcpmReporter.report(price, 1000.0, priceCallback)
                    },
                    {
                        listener.onAdFailedToLoad(adapter.getInternalErrorMsg())
                    },
                    {
                        listener.onAdLoaded(price)
                    },
                    {
                        handler.onDestroy()
                    }
                )
            } else{
                ErrorReporter.cacheAd(
                    context.applicationContext,
                    adapter.name,
                    AdFormat.R,
                    listOf(handler, placementId),
                    timeout.takeIf { it > 0 } ?: 55,
                    extra,
                    crackleAd,
                    ""
                )
                EcpmReporter.report(price, 1000.0, priceCallback)
                listener.onAdLoaded(price)
            }
        }
    }

    /**
     * Same as SplashAdListener except the ad is cached under AdFormat.RI.
     */
    private class SplashListAdListener(
        private val price: Double,
        private val handler: MBSplashHandler,
        private val placementId: String,
        private val context: Context,
        private val adapter: ZZS5,
        private val timeout: Int,
        private val extra: String,
        private val priceCallback: (Double) -> Unit,
        private val listener: CrackleAdListener
    ) : MBSplashLoadListener {

        override fun isSupportZoomOut(ids: MBridgeIds?, isSupport: Boolean) {}

        override fun onLoadFailed(ids: MBridgeIds?, errorMsg: String?, errorCode: Int) {
            ZZS5.isAppOpenAdCalled.set(false)
            handler.onDestroy()
            listener.onAdFailedToLoad(AdsError(errorCode, errorMsg ?: ""))
        }

        override fun onLoadSuccessed(ids: MBridgeIds?, status: Int) {
            val crackleAd = CrackleAd(price, 0, 0)
            // Loaded but not yet ready: wait for the handler before reporting the load
            if (ErrorReporter.isReadyCheckEnabled() && !handler.isReady(placementId)) {
                ErrorReporter.awaitReady(
                    "ssp=s${adapter.name}&core=1.2.4&sv=${adapter.sdkVersion}&av=1.2.4.1",
                    timeout.takeIf { it > 0 } ?: 55,
                    { handler.isReady(placementId) },
                    {
                        ErrorReporter.cacheAd(
                            context.applicationContext,
                            adapter.name,
                            AdFormat.RI,
                            listOf(handler, placementId),
                            55,
                            extra,
                            crackleAd,
                            ""
                        )
                        EcpmReporter.report(price, 1000.0, priceCallback)
                    },
                    {
                        listener.onAdFailedToLoad(adapter.getInternalErrorMsg())
                    },
                    {
                        listener.onAdLoaded(price)
                    },
                    {
                        handler.onDestroy()
                    }
                )
            } else{
                ErrorReporter.cacheAd(
                    context.applicationContext,
                    adapter.name,
                    AdFormat.RI,
                    listOf(handler, placementId),
                    timeout.takeIf { it > 0 } ?: 55,
                    extra,
                    crackleAd,
                    ""
                )
                EcpmReporter.report(price, 1000.0, priceCallback)
                listener.onAdLoaded(price)
            }
        }
    }

    /**
     * Receives the result of one SDK init attempt; retryAttempt says which attempt this is.
     */
    class SdkInitListener(
        private val isInitialized: AtomicBoolean,
        private val retryAttempt: Int,
        private val sdkKey: String,
        private val adapter: ZZS5
    ) : SDKInitStatusListener {

        override fun onInitSuccess() {
            // The flag is set before the callbacks run, so a callback that reads it already sees
            // true.
            isInitialized.set(true)
            // map is used only to run each callback in order; the resulting list is discarded.
            AdConfig.initCallbacks.map {
                it()
            }
        }

        override fun onInitFail(errorMsg: String) {
            // Failures before the fifth attempt are not reported; from attempt 5 on, each failure
            // is reported with its message, the app key and the server API key.
            if (retryAttempt >= 5) {
                val errorReporter = ErrorReporter
                val errorMessage =
                    "init:errorMessage=$errorMsg&appKey=${sdkKey}&pubKey=${AdConfig.serverAPIKey}&retryAttempt=$retryAttempt"
                errorReporter.report(errorMessage, "ssp=s${adapter.name}&core=1.2.4&sv=${adapter.sdkVersion}&av=1.2.4.1")
            }
        }
    }

    /**
     * Reads the flag each time it is invoked, so callers see the current value rather than one
     * captured when this object was created.
     */
    class FlagGetter(private val flag: AtomicBoolean): () -> Boolean {
        override fun invoke(): Boolean {
            return flag.get()
        }

    }

    companion object {
        val instance: ZZS5 = ZZS5()
        internal val isInterstitialAdCalled = AtomicBoolean(false)
        internal val isRewardedAdCalled = AtomicBoolean(false)
        internal val isAppOpenAdCalled = AtomicBoolean(false)
    }
}
