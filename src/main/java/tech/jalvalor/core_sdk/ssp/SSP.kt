/*
 * Declares the contract each ad network adapter fulfils for the core: capability flags, one init,
 * bidding through getBid, a load and a show per format, and a destroy per format. Flags such as
 * isBidSupported steer the core's choices; SspUnits reads that one to pick the add-on format. The
 * ad object a load hands back is what the matching show and destroy calls take.
 */
package tech.jalvalor.core_sdk.ssp

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.BidListener
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

/**
 * One ad network adapter, registered in the core's SSP map under [name].
 *
 * Load calls take: the SSP ad unit id, the listener, an impression callback, a paid-event callback
 * (revenue), the price (floor or bid), the bid payload `data` (a token String, or a list of token
 * and AdFormat for an add-on format), the add-on ad unit ids per format, the timeout in ms, the
 * request extras, the cache lifetime in minutes and a tag. Show calls take the ad object returned
 * at load time and the show option (seconds on the full-screen timer).
 */
interface SSP {
    /**
     * The key under which the core's SSP map holds this adapter. It is also the name matched
     * against each unit's SSP settings and against the FSN entry's enabled list.
     */
    val name: String
    val sdkVersion: String
    val adapterVersion: String
    /**
     * SspUnits gives bidders their add-on as AO beside full-screen units, and gives other SSPs
     * their add-on as FSN.
     */
    val isBidSupported: Boolean
    val isCachingSupported: Boolean
    val isInterstitialSupported: Boolean
    val isNativeAdSupported: Boolean
    val isRewardedSupported: Boolean
    val isRewardedInterstitialSupported: Boolean
    val isAppOpenSupported: Boolean
    val isAdAttributionEnabled: Boolean
    val isInitRequired: Boolean
    val isCompatibleWithPublisher: Boolean

    fun canSetFloorPriceProgrammatically(): Boolean

    /** 0: none, 1: key-values reach reporting, 2: through the network's own field. */
    fun canPassKeyValueInReporting(): Int

    /**
     * Asked per format, so an adapter can accept some banner formats and not others.
     */
    fun isBannerAdSupported(adFormat: AdFormat): Boolean

    /**
     * Per-format check that goes with the add-on unit ids the load calls receive in adUnitIds.
     */
    fun isAddOnAdUnitIdSupported(adFormat: AdFormat): Boolean

    fun setAppVolume(context: Context, volume: Double)

    fun registerWebView(webView: WebView)

    /**
     * One-time setup. The listener takes no arguments, so completion carries no success flag or
     * error.
     */
    fun init(
        context: Context,
        appKey: String,
        classPath: String,
        initDelay: Int,
        crackleId: String,
        listener: () -> Unit
    )

    /**
     * The bid outcome arrives through the BidListener, not a return value. adUnitIds holds the
     * add-on ids per format, as SspUnits.addOnAdUnitIds builds them.
     */
    fun getBid(
        context: Context,
        adUnitId: String,
        adFormat: AdFormat,
        priceFloor: Double,
        adUnitIds: Map<AdFormat, String>,
        withFullScreenNative: Boolean,
        tag: String,
        listener: BidListener
    )

    /**
     * The four full-screen loads share this parameter list; only the format differs.
     */
    fun loadAppOpenAd(
        context: Context, adUnitId: String, listener: CrackleAdListener, onImpression: () -> Unit,
        onPaidEvent: (Double) -> Unit, price: Double, data: Any, adUnitIds: Map<AdFormat, String>,
        timeout: Long, extras: Bundle, cacheMinutes: Int, tag: String
    )

    fun loadInterstitialAd(
        context: Context, adUnitId: String, listener: CrackleAdListener, onImpression: () -> Unit,
        onPaidEvent: (Double) -> Unit, price: Double, data: Any, adUnitIds: Map<AdFormat, String>,
        timeout: Long, extras: Bundle, cacheMinutes: Int, tag: String
    )

    fun loadRewardedAd(
        context: Context, adUnitId: String, listener: CrackleAdListener, onImpression: () -> Unit,
        onPaidEvent: (Double) -> Unit, price: Double, data: Any, adUnitIds: Map<AdFormat, String>,
        timeout: Long, extras: Bundle, cacheMinutes: Int, tag: String
    )

    fun loadRewardedInterstitialAd(
        context: Context, adUnitId: String, listener: CrackleAdListener, onImpression: () -> Unit,
        onPaidEvent: (Double) -> Unit, price: Double, data: Any, adUnitIds: Map<AdFormat, String>,
        timeout: Long, extras: Bundle, cacheMinutes: Int, tag: String
    )

    /**
     * Native loads take no add-on ids but carry a requestId, which the full-screen loads do not.
     */
    fun loadNativeAd(
        context: Context, adUnitId: String, listener: CrackleAdViewAdListener, onImpression: () -> Unit,
        onPaidEvent: (Double) -> Unit, price: Double, data: Any, timeout: Long, extras: Bundle,
        cacheMinutes: Int, tag: String, requestId: String
    )

    /**
     * Unlike native loads, banner loads also take a list of accepted formats, add-on ids and
     * isCache.
     */
    fun loadBannerAd(
        context: Context, adUnitId: String, formats: List<AdFormat>, listener: CrackleAdViewAdListener,
        onImpression: () -> Unit, onPaidEvent: (Double) -> Unit, price: Double, data: Any,
        adUnitIds: Map<AdFormat, String>, timeout: Long, extras: Bundle, cacheMinutes: Int,
        isCache: Boolean, tag: String, requestId: String
    )

    /** A banner or native ad (whichever fills) for the formats given; [extraId] is the SSP's extra unit id. */
    fun loadUnifiedAd(
        context: Context, adUnitId: String, formats: List<AdFormat>, listener: CrackleAdViewAdListener,
        onImpression: () -> Unit, onPaidEvent: (Double) -> Unit, price: Double, data: Any,
        adUnitIds: Map<AdFormat, String>, timeout: Long, extras: Bundle, cacheMinutes: Int,
        isCache: Boolean, tag: String, extraId: String, requestId: String
    )

    /**
     * Each show takes the ad object from its format's load. onShown and onPaidEvent are hooks
     * beside the publisher's listener.
     */
    fun showAppOpenAd(
        activity: Activity, ad: Any, listener: CrackleAdListener, onShown: () -> Unit,
        onPaidEvent: (Double) -> Unit, showOption: Int
    )

    fun showInterstitialAd(
        activity: Activity, ad: Any, listener: CrackleAdListener, onShown: () -> Unit,
        onPaidEvent: (Double) -> Unit, showOption: Int
    )

    /**
     * Rewarded shows add a CrackleUserRewardListener for the earned reward.
     */
    fun showRewardedAd(
        activity: Activity, ad: Any, listener: CrackleAdListener, rewardListener: CrackleUserRewardListener,
        onShown: () -> Unit, onPaidEvent: (Double) -> Unit, showOption: Int
    )

    fun showRewardedInterstitialAd(
        activity: Activity, ad: Any, listener: CrackleAdListener, rewardListener: CrackleUserRewardListener,
        onShown: () -> Unit, onPaidEvent: (Double) -> Unit, showOption: Int
    )

    /**
     * Returns the ViewGroup holding the rendered native ad, laid out through the binder.
     */
    fun showNativeAd(context: Context, ad: CrackleNativeAd, binder: CrackleNativeAdViewBinder): ViewGroup

    /**
     * Variant built on the publisher's own views. mainView and mediaView may be null, and
     * clickableViews lists the views meant to take clicks.
     */
    fun showMaxNativeAd(
        context: Context, ad: CrackleNativeAd, mainView: View?, container: ViewGroup, mediaView: View?,
        clickableViews: List<View>
    ): ViewGroup

    /**
     * Each destroy takes the object its format's load produced; native ads pass their
     * CrackleNativeAd.
     */
    fun destroyAppOpenAd(ad: Any)
    fun destroyBannerAd(ad: Any)
    fun destroyInterstitialAd(ad: Any)
    fun destroyRewardedAd(ad: Any)
    fun destroyRewardedInterstitialAd(ad: Any)
    fun destroyNativeAd(ad: CrackleNativeAd)
}
