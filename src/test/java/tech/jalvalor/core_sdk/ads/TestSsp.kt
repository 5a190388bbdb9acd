package tech.jalvalor.core_sdk.ads

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.BidListener
import tech.jalvalor.core_sdk.core.ErrorReporter
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.core_sdk.ssp.SSP

/**
 * A test-only ad network for the full-screen formats. A load answers on the main looper: the ad
 * goes into the core's cache worth the floor sent plus [margin], then onAdLoaded; with [noFill] set
 * it fails instead. A show reports displayed, the impression, a paid event, the reward and dismissed.
 */
class TestSsp(override val name: String, private val margin: Double = 0.5) : SSP {
    var noFill = false
    val loadedUnitIds = mutableListOf<String>()

    private val main = Handler(Looper.getMainLooper())

    override val sdkVersion = "1"
    override val adapterVersion = "1"
    override val isBidSupported = false
    override val isCachingSupported = true
    override val isInterstitialSupported = true
    override val isNativeAdSupported = false
    override val isRewardedSupported = true
    override val isRewardedInterstitialSupported = true
    override val isAppOpenSupported = true
    override val isAdAttributionEnabled = false
    override val isInitRequired = false
    override val isCompatibleWithPublisher = true

    override fun canSetFloorPriceProgrammatically() = true
    override fun canPassKeyValueInReporting() = 0
    override fun isBannerAdSupported(adFormat: AdFormat) = false
    override fun isAddOnAdUnitIdSupported(adFormat: AdFormat) = false
    override fun setAppVolume(context: Context, volume: Double) {}
    override fun registerWebView(webView: WebView) {}

    override fun init(context: Context, appKey: String, classPath: String, initDelay: Int, crackleId: String, listener: () -> Unit) =
        listener()

    override fun getBid(
        context: Context, adUnitId: String, adFormat: AdFormat, priceFloor: Double, adUnitIds: Map<AdFormat, String>,
        withFullScreenNative: Boolean, tag: String, listener: BidListener
    ) = listener.onBidFailed(AdsError(-1, "no bids"))

    private fun load(context: Context, format: AdFormat, adUnitId: String, listener: CrackleAdListener, price: Double, cacheMinutes: Int, tag: String) {
        main.post {
            if (noFill) {
                listener.onAdFailedToLoad(AdsError(3, "no fill"))
            } else {
                loadedUnitIds.add(adUnitId)
                val value = price + margin
                ErrorReporter.cacheAd(context, name, format, "$name:$adUnitId", if (cacheMinutes > 0) cacheMinutes else 55, tag, CrackleAd(value, 0, 0), "")
                listener.onAdLoaded(value)
            }
        }
    }

    private fun show(listener: CrackleAdListener, reward: CrackleUserRewardListener?, onShown: () -> Unit, onPaidEvent: (Double) -> Unit) {
        main.post {
            listener.onAdDisplayed()
            onShown()
            onPaidEvent(0.002)
            reward?.onUserRewarded(CrackleReward(5, "coins"))
            listener.onAdDismissed()
        }
    }

    override fun loadAppOpenAd(context: Context, adUnitId: String, listener: CrackleAdListener, onImpression: () -> Unit, onPaidEvent: (Double) -> Unit, price: Double, data: Any, adUnitIds: Map<AdFormat, String>, timeout: Long, extras: Bundle, cacheMinutes: Int, tag: String) =
        load(context, AdFormat.AO, adUnitId, listener, price, cacheMinutes, tag)

    override fun loadInterstitialAd(context: Context, adUnitId: String, listener: CrackleAdListener, onImpression: () -> Unit, onPaidEvent: (Double) -> Unit, price: Double, data: Any, adUnitIds: Map<AdFormat, String>, timeout: Long, extras: Bundle, cacheMinutes: Int, tag: String) =
        load(context, AdFormat.I, adUnitId, listener, price, cacheMinutes, tag)

    override fun loadRewardedAd(context: Context, adUnitId: String, listener: CrackleAdListener, onImpression: () -> Unit, onPaidEvent: (Double) -> Unit, price: Double, data: Any, adUnitIds: Map<AdFormat, String>, timeout: Long, extras: Bundle, cacheMinutes: Int, tag: String) =
        load(context, AdFormat.R, adUnitId, listener, price, cacheMinutes, tag)

    override fun loadRewardedInterstitialAd(context: Context, adUnitId: String, listener: CrackleAdListener, onImpression: () -> Unit, onPaidEvent: (Double) -> Unit, price: Double, data: Any, adUnitIds: Map<AdFormat, String>, timeout: Long, extras: Bundle, cacheMinutes: Int, tag: String) =
        load(context, AdFormat.RI, adUnitId, listener, price, cacheMinutes, tag)

    override fun showAppOpenAd(activity: Activity, ad: Any, listener: CrackleAdListener, onShown: () -> Unit, onPaidEvent: (Double) -> Unit, showOption: Int) =
        show(listener, null, onShown, onPaidEvent)

    override fun showInterstitialAd(activity: Activity, ad: Any, listener: CrackleAdListener, onShown: () -> Unit, onPaidEvent: (Double) -> Unit, showOption: Int) =
        show(listener, null, onShown, onPaidEvent)

    override fun showRewardedAd(activity: Activity, ad: Any, listener: CrackleAdListener, rewardListener: CrackleUserRewardListener, onShown: () -> Unit, onPaidEvent: (Double) -> Unit, showOption: Int) =
        show(listener, rewardListener, onShown, onPaidEvent)

    override fun showRewardedInterstitialAd(activity: Activity, ad: Any, listener: CrackleAdListener, rewardListener: CrackleUserRewardListener, onShown: () -> Unit, onPaidEvent: (Double) -> Unit, showOption: Int) =
        show(listener, rewardListener, onShown, onPaidEvent)

    override fun loadNativeAd(context: Context, adUnitId: String, listener: CrackleAdViewAdListener, onImpression: () -> Unit, onPaidEvent: (Double) -> Unit, price: Double, data: Any, timeout: Long, extras: Bundle, cacheMinutes: Int, tag: String, requestId: String) =
        throw UnsupportedOperationException()

    override fun loadBannerAd(context: Context, adUnitId: String, formats: List<AdFormat>, listener: CrackleAdViewAdListener, onImpression: () -> Unit, onPaidEvent: (Double) -> Unit, price: Double, data: Any, adUnitIds: Map<AdFormat, String>, timeout: Long, extras: Bundle, cacheMinutes: Int, isCache: Boolean, tag: String, requestId: String) =
        throw UnsupportedOperationException()

    override fun loadUnifiedAd(context: Context, adUnitId: String, formats: List<AdFormat>, listener: CrackleAdViewAdListener, onImpression: () -> Unit, onPaidEvent: (Double) -> Unit, price: Double, data: Any, adUnitIds: Map<AdFormat, String>, timeout: Long, extras: Bundle, cacheMinutes: Int, isCache: Boolean, tag: String, extraId: String, requestId: String) =
        throw UnsupportedOperationException()

    override fun showNativeAd(context: Context, ad: CrackleNativeAd, binder: CrackleNativeAdViewBinder): ViewGroup =
        throw UnsupportedOperationException()

    override fun showMaxNativeAd(context: Context, ad: CrackleNativeAd, mainView: View?, container: ViewGroup, mediaView: View?, clickableViews: List<View>): ViewGroup =
        throw UnsupportedOperationException()

    override fun destroyAppOpenAd(ad: Any) {}
    override fun destroyBannerAd(ad: Any) {}
    override fun destroyInterstitialAd(ad: Any) {}
    override fun destroyRewardedAd(ad: Any) {}
    override fun destroyRewardedInterstitialAd(ad: Any) {}
    override fun destroyNativeAd(ad: CrackleNativeAd) {}
}
