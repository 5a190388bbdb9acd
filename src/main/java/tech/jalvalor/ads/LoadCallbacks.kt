/*
 * Adapts the Mobile Ads SDK's full-screen load callbacks to the core's listener. Every callback
 * class builds one FullScreenLoad and forwards its onAdLoaded and onAdFailedToLoad to it.
 * Callbacks started together for one slot share an AtomicInteger of loads still outstanding and an
 * AtomicBoolean set by the first success. Because of that, the listener hears one onAdLoaded and
 * at most one failure for the whole group. The concrete classes differ only in the SDK callback
 * they extend and the AdFormat they cache under, and several different ad kinds cache under
 * AdFormat.R.
 */
package tech.jalvalor.ads

import android.content.Context
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.ErrorReporter
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.ssp.SSP
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * What every full-screen load callback does, as AppOpenLoadCallback does for app open: the
 * loaded ad is cached under the slot [format] for [cacheMinutes] (55 when not above 0), its paid
 * events go to [onPaidEvent], and the first load of the shared group notifies the listener. A
 * failure is reported once every load of the group has failed and none has loaded.
 */
internal class FullScreenLoad(
    private val format: AdFormat,
    private val counter: AtomicInteger,
    private val loaded: AtomicBoolean,
    private val listener: CrackleAdListener,
    private val context: Context,
    private val price: Double,
    private val owner: SSP,
    private val cacheMinutes: Int,
    private val adUnitId: String,
    private val onPaidEvent: (Double) -> Unit,
) {
    /**
     * The response is logged first, then the ad is cached, then the paid listener is attached, and
     * only after that is the group flag claimed. So the ad is already in the cache when onAdLoaded
     * reaches the listener. A paid event of 2_500_000 micros is passed on as 2.5.
     */
    fun loaded(ad: Any, responseInfo: ResponseInfo?, setPaidListener: (OnPaidEventListener) -> Unit) {
        responseInfo?.let { ErrorReporter.logResponse(it.toString(), context) }
        // A cacheMinutes of 0 or below falls back to 55: 30 caches for 30 minutes, while 0 or -1
        // caches for 55. The CrackleAd carries price as eCPM, with width and height 0.
        ErrorReporter.cacheAd(
            context.applicationContext, owner.name, format, ad,
            if (cacheMinutes > 0) cacheMinutes else 55, adUnitId, CrackleAd(price, 0, 0), ""
        )
        // Paid values arrive in micros
        setPaidListener(OnPaidEventListener { onPaidEvent(it.valueMicros / 1000000.0) })
        // Only the first successful load of the group wins compareAndSet. A later success in the
        // same group still caches its ad, but it does not call onAdLoaded a second time.
        if (loaded.compareAndSet(false, true)) {
            listener.onAdLoaded(price)
        }
    }

    /**
     * A failure never touches loaded; it only counts down the shared counter.
     */
    fun failed(error: LoadAdError) {
        error.responseInfo?.let { ErrorReporter.logResponse(it.toString(), context) }
        // The counter must start at the number of loads sharing it. If it starts higher, the
        // failure is never reported; if lower, it is reported while loads are still running. With
        // a counter of 3, the first two failures are silent and the third reports, unless some
        // load has already set loaded.
        if (counter.decrementAndGet() == 0 && !loaded.get()) {
            listener.onAdFailedToLoad(AdsError(error.code, error.message))
        }
    }
}

/** An AdManagerInterstitialAd loaded for the slot [format]. */
internal open class ManagerInterstitialLoad(
    format: AdFormat, counter: AtomicInteger, loaded: AtomicBoolean, listener: CrackleAdListener, context: Context,
    price: Double, owner: SSP, cacheMinutes: Int, adUnitId: String, onPaidEvent: (Double) -> Unit,
) : AdManagerInterstitialAdLoadCallback() {
    /**
     * Each callback owns its own FullScreenLoad; the group's state lives only in the counter and
     * flag passed in.
     */
    private val load = FullScreenLoad(
        format, counter, loaded, listener, context, price, owner, cacheMinutes, adUnitId, onPaidEvent
    )

    /**
     * The ad's setOnPaidEventListener is passed as a function reference, so FullScreenLoad can
     * attach the paid listener without knowing the ad type.
     */
    override fun onAdLoaded(ad: AdManagerInterstitialAd) = load.loaded(ad, ad.responseInfo, ad::setOnPaidEventListener)

    override fun onAdFailedToLoad(error: LoadAdError) = load.failed(error)
}

/** A RewardedInterstitialAd loaded for the slot [format]. */
internal open class RewardedInterstitialLoad(
    format: AdFormat, counter: AtomicInteger, loaded: AtomicBoolean, listener: CrackleAdListener, context: Context,
    price: Double, owner: SSP, cacheMinutes: Int, adUnitId: String, onPaidEvent: (Double) -> Unit,
) : RewardedInterstitialAdLoadCallback() {
    private val load = FullScreenLoad(
        format, counter, loaded, listener, context, price, owner, cacheMinutes, adUnitId, onPaidEvent
    )

    override fun onAdLoaded(ad: RewardedInterstitialAd) = load.loaded(ad, ad.responseInfo, ad::setOnPaidEventListener)

    override fun onAdFailedToLoad(error: LoadAdError) = load.failed(error)
}

/**
 * Caches RewardedAd loads under AdFormat.R. Unlike the open base classes, it extends the SDK
 * callback directly.
 */
internal class RewardedLoadCallback(
    counter: AtomicInteger, loaded: AtomicBoolean, listener: CrackleAdListener, context: Context,
    price: Double, owner: SSP, cacheMinutes: Int, adUnitId: String, onPaidEvent: (Double) -> Unit,
) : RewardedAdLoadCallback() {
    private val load = FullScreenLoad(
        AdFormat.R, counter, loaded, listener, context, price, owner, cacheMinutes, adUnitId, onPaidEvent
    )

    override fun onAdLoaded(ad: RewardedAd) = load.loaded(ad, ad.responseInfo, ad::setOnPaidEventListener)

    override fun onAdFailedToLoad(error: LoadAdError) = load.failed(error)
}

/**
 * Loads through the ad manager interstitial callback and caches under AdFormat.I.
 */
internal class InterstitialLoadCallback(
    counter: AtomicInteger, loaded: AtomicBoolean, listener: CrackleAdListener, context: Context,
    price: Double, owner: SSP, cacheMinutes: Int, adUnitId: String, onPaidEvent: (Double) -> Unit,
) : ManagerInterstitialLoad(AdFormat.I, counter, loaded, listener, context, price, owner, cacheMinutes, adUnitId, onPaidEvent)

/** The interstitial add-on of a rewarded slot. */
internal class AdManagerRewardedLoadCallback(
    counter: AtomicInteger, loaded: AtomicBoolean, listener: CrackleAdListener, context: Context,
    price: Double, owner: SSP, cacheMinutes: Int, adUnitId: String, onPaidEvent: (Double) -> Unit,
) : ManagerInterstitialLoad(AdFormat.R, counter, loaded, listener, context, price, owner, cacheMinutes, adUnitId, onPaidEvent)

/** The interstitial add-on of a rewarded interstitial slot. */
internal class RewardedInterstitialAdManagerCallback(
    counter: AtomicInteger, loaded: AtomicBoolean, listener: CrackleAdListener, context: Context,
    price: Double, owner: SSP, cacheMinutes: Int, adUnitId: String, onPaidEvent: (Double) -> Unit,
) : ManagerInterstitialLoad(AdFormat.RI, counter, loaded, listener, context, price, owner, cacheMinutes, adUnitId, onPaidEvent)

/** The rewarded interstitial add-on of a rewarded slot. */
internal class RewardedInterstitialLoadCallback(
    counter: AtomicInteger, loaded: AtomicBoolean, listener: CrackleAdListener, context: Context,
    price: Double, owner: SSP, cacheMinutes: Int, adUnitId: String, onPaidEvent: (Double) -> Unit,
) : RewardedInterstitialLoad(AdFormat.R, counter, loaded, listener, context, price, owner, cacheMinutes, adUnitId, onPaidEvent)

/** The primary load of a rewarded interstitial slot. */
internal class RewardedInterstitialManagerLoadCallback(
    counter: AtomicInteger, loaded: AtomicBoolean, listener: CrackleAdListener, context: Context,
    price: Double, owner: SSP, cacheMinutes: Int, adUnitId: String, onPaidEvent: (Double) -> Unit,
) : RewardedInterstitialLoad(AdFormat.RI, counter, loaded, listener, context, price, owner, cacheMinutes, adUnitId, onPaidEvent)
