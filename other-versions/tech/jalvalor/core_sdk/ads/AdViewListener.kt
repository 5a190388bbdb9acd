/*
 * Receives load and click outcomes for an ad view request and turns them into cache cleanup, event
 * tracking, app callbacks and further loads through CrackleAdView. Every request parameter is
 * captured at construction, so a failure can start another load with the same arguments.
 * loadedFlag is shared with the code that started the request. onAdLoaded sets it, and
 * onAdFailedToLoad also sets it when adInfo.loadMode is 1. Only the click is forwarded to the app
 * listener, and that happens on the main thread.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context

import java.util.concurrent.atomic.AtomicBoolean

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.AdCacheRegistry
import tech.jalvalor.core_sdk.core.AdConfig
import tech.jalvalor.core_sdk.core.InHouseAd
import tech.jalvalor.core_sdk.core.AdEventTracker
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdLoadEventLogger
import tech.jalvalor.core_sdk.core.AdResponse
import tech.jalvalor.core_sdk.core.MainThreadRunner
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

internal class AdViewListener(
    private val adId: String,
    private val adSettings: AdResponse,
    private val placement: String,
    private val invokeOnLoad: Boolean,
    private val onLoadCallback: () -> Unit,
    private val loadedFlag: AtomicBoolean,
    private val adInfo: AdConfig,
    private val loadStartTime: Long,
    private val context: Context,
    private val adViews: List<AdFormat>,
    private val listener: CrackleAdViewAdListener?,
    private val price: Double,
    private val cacheFlag: AtomicBoolean,
    private val onDismissed: () -> Unit,
    private val timeoutSeconds: Int,
    private val retryLimit: Int,
    private val refreshSeconds: Int,
    private val showImmediately: Boolean,
    private val mediationKey: String,
    private val requestIndex: Int,
    private val loadOptions: InHouseAd
) : CrackleAdViewAdListener {

    override fun onAdLoaded(d: Double) {
        // The entry for adId is removed from AdCacheRegistry first, before logging or running the
        // callback below.
        AdCacheRegistry.remove(adId)
        AdLoadEventLogger.onAdLoaded(
            adSettings = adSettings,
            placement = placement
        )

        // onLoadCallback runs only when invokeOnLoad is true. It runs before loadedFlag is set, so
        // the callback still sees the flag's earlier value.
        if (invokeOnLoad) {
            onLoadCallback.invoke()
        }
        loadedFlag.set(true)
        AdEventTracker.trackAdLoadSuccess(
            loadStartTime = loadStartTime,
            invokeOnLoad = invokeOnLoad,
            lineItemId = adInfo.lineItemId,
            placement = placement
        )
    }

    override fun onAdFailedToLoad(adsError: AdsError) {
        // Placement "13" restarts CrackleAdView.loadAd with the same captured arguments. Neither
        // placement nor loadedFlag is among them.
        if (placement == "13") {
            CrackleAdView.loadAd(
                this.context,
                this.adViews,
                this.adInfo,
                this.adId,
                this.listener,
                this.price,
                this.invokeOnLoad,
                this.cacheFlag,
                this.onLoadCallback,
                this.onDismissed,
                this.timeoutSeconds,
                this.retryLimit,
                this.refreshSeconds,
                this.adSettings,
                this.showImmediately,
                this.mediationKey,
                this.requestIndex,
                this.loadOptions,

            )
        } else {
            // With loadMode 1, tryLoadOnce runs first and receives loadedFlag and placement before
            // the flag is set below. loadAfterSequenceCheck then runs for every placement other
            // than "13".
            if (adInfo.loadMode == 1) {
                CrackleAdView.tryLoadOnce(
                    this.loadedFlag,
                    this.placement,
                    this.context,
                    this.adViews,
                    this.adInfo,
                    this.adId,
                    this.listener,
                    this.price,
                    this.invokeOnLoad,
                    this.cacheFlag,
                    this.onLoadCallback,
                    this.onDismissed,
                    this.timeoutSeconds,
                    this.retryLimit,
                    this.refreshSeconds,
                    this.adSettings,
                    this.showImmediately,
                    this.mediationKey,
                    this.requestIndex,
                    this.loadOptions,
                )
            }
            CrackleAdView.loadAfterSequenceCheck(
                this.context,
                this.adViews,
                this.adInfo,
                this.adId,
                this.listener,
                this.price,
                this.invokeOnLoad,
                this.cacheFlag,
                this.onLoadCallback,
                this.onDismissed,
                this.timeoutSeconds,
                this.retryLimit,
                this.refreshSeconds,
                this.adSettings,
                this.showImmediately,
                this.mediationKey,
                this.requestIndex,
                this.loadOptions,

                )
        }
        // This runs after either branch, including the placement "13" restart. With loadMode 1,
        // the flag therefore ends up true even though nothing loaded.
        if (adInfo.loadMode == 1) {
            loadedFlag.set(true)
        }
        // The failure is tracked on every path, with lineItemId passed as adSystem.
        AdEventTracker.trackAdLoadFailure(
            loadStartTime = loadStartTime,
            adSystem = adInfo.lineItemId,
            placement = placement
        )
    }

    override fun onAdClicked() {
        // The app listener may be null and is called on the main thread. The click is tracked
        // through AdEventTracker whether or not a listener exists.
        MainThreadRunner.runOnMainThread {
            listener?.onAdClicked()
        }
        AdEventTracker.trackAdClick(
            context = context,
            placement = placement,
            loadOptions = loadOptions
        )

    }
}
