package tech.jalvalor.core_sdk.ads

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.AdConfig
import tech.jalvalor.core_sdk.core.InHouseAd
import tech.jalvalor.core_sdk.core.AdEventTracker
import tech.jalvalor.core_sdk.core.AdRequest
import tech.jalvalor.core_sdk.core.AdResponse
import tech.jalvalor.core_sdk.core.MainThreadRunner
import tech.jalvalor.core_sdk.core.RequestRegistry
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

/**
 * A class implementing the CrackleAdListener interface to handle the events of a rewarded ad.
 *
 * Events are forwarded to [adListener] on the main thread and reported to the trackers.
 * A failed load is passed on to the loading logic of [CrackleRewardedAd].
 *
 * @property callbackOnLoad Whether [onLoadCallback] is invoked when the ad is loaded.
 * @property onLoadCallback Function executed when the ad is loaded and [callbackOnLoad] is set.
 * @property loadedFlag Set to true when the ad has loaded, and after a failed load when the provider type is 1.
 * @property startTime Start time of the ad request, reported with the load result.
 * @property context Android Context used for loading and tracking.
 * @property adListener Listener that receives the ad event callbacks.
 * @property rewardListener Listener that receives the user reward callbacks.
 */
internal class RewardedAdListener(
    private val adUnitId: String,
    private val requestConfig: AdResponse,
    private val placementId: String,
    private val callbackOnLoad: Boolean,
    private val onLoadCallback: () -> Unit,
    private val loadedFlag: AtomicBoolean,
    private val adInfo: AdConfig,
    private val startTime: Long,
    private val context: Context,
    private val adListener: CrackleAdListener?,
    private val rewardListener: CrackleUserRewardListener?,
    private val bidPrice: Double,
    private val attemptCount: Int,
    private val maxAttempts: Int,
    private val batchSize: Int,
    private val isCached: Boolean,
    private val requestId: String,
    private val adIndex: Int,
    private val inHouseAd: InHouseAd?
) : CrackleAdListener {

    /**
     * Called when the ad failed to show due to an error; delegates to the listener if available.
     * @param adsError Error indicating why the ad failed to show.
     */
    override fun onAdFailedToShow(adsError: AdsError) {
        // Request a new ad when the ad config asks for a reload
        if (AdRequest.isCacheEnabled(adInfo)) {
            // The reload request is made before the listener hears of the failure. The listener
            // call is posted to the main thread, so the new request does not wait for it.
            CrackleRewardedAd.requestAd(context, adInfo, adUnitId, adListener, rewardListener, bidPrice)
        }
        MainThreadRunner.runOnMainThread {
            adListener?.onAdFailedToShow(adsError)
        }
    }

    /**
     * Called when the ad failed to load; passes the request on to the loading logic.
     * @param adsError Error indicating why the ad failed to load.
     */
    override fun onAdFailedToLoad(adsError: AdsError) {
        // If the placement is "13", load using the fallback mechanism
        if (placementId == "13") {
            // Placement "13" takes only the fallback path. Neither retryWithNextSsp nor
            // checkAndLoadAd runs for it, but the flag update and failure tracking below still do.
            CrackleRewardedAd.requestAdInternal(
                context,
                adInfo,
                adUnitId,
                adListener,
                rewardListener,
                bidPrice,
                callbackOnLoad,
                onLoadCallback,
                attemptCount,
                maxAttempts,
                batchSize,
                requestConfig,
                isCached,
                requestId,
                adIndex,
                inHouseAd
            )
        } else if (adInfo.concurrency != 1 || !loadedFlag.getAndSet(true)) {
            // For provider type 1, retry with the next SSP, unless the SSP's timeout has moved on
            // and counted it already
            if (adInfo.concurrency == 1) {
                CrackleRewardedAd.retryWithNextSsp(
                    AtomicBoolean(false),
                    placementId,
                    context,
                    adInfo,
                    adUnitId,
                    adListener,
                    rewardListener,
                    bidPrice,
                    callbackOnLoad,
                    onLoadCallback,
                    attemptCount,
                    maxAttempts,
                    batchSize,
                    requestConfig,
                    isCached,
                    requestId,
                    adIndex,
                    inHouseAd
                )
            }
            // Runs for every placement other than "13". When the provider type is 1, it runs after
            // retryWithNextSsp.
            CrackleRewardedAd.checkAndLoadAd(
                context,
                adInfo,
                adUnitId,
                adListener,
                rewardListener,
                bidPrice,
                callbackOnLoad,
                onLoadCallback,
                attemptCount,
                maxAttempts,
                batchSize,
                requestConfig,
                isCached,
                requestId,
                adIndex,
                inHouseAd
            )
        }
        // Set loaded flag to true for provider type 1
        if (adInfo.concurrency == 1) {
            // This is set only after the loading calls above have returned.
            loadedFlag.set(true)
        }
        // Log the failure to load event
        AdEventTracker.trackLoadFailed(startTime, adInfo.id, placementId)
    }

    /**
     * Called when the ad is clicked. This method notifies the ad listener about the click event.
     * It also logs an ad click event using the AdEventTracker.
     */
    override fun onAdClicked() {
        // Notify the ad listener on the main thread
        MainThreadRunner.runOnMainThread {
            // The click is tracked on the calling thread straight away, without waiting for the
            // posted listener callback.
            adListener?.onAdClicked()
        }
        // Track the ad click event with the context and placement ID.
        AdEventTracker.trackClick(context, placementId, inHouseAd)
    }

    /**
     * Callback for ad dismissal, this method notifies the ad listener when the ad is dismissed.
     * It also requests a new ad when the ad config asks for a reload.
     */
    override fun onAdDismissed() {
        // Request a new ad when the ad config asks for a reload
        if (AdRequest.isCacheEnabled(adInfo)) {
            // Same order as in onAdFailedToShow: the new request starts before the dismissal
            // reaches the listener.
            CrackleRewardedAd.requestAd(context, adInfo, adUnitId, adListener, rewardListener, bidPrice)
        }
        // Notify the ad listener about the dismissal on the main thread
        MainThreadRunner.runOnMainThread {
            adListener?.onAdDismissed()
        }
    }

    /**
     * Called when the ad has been displayed. This method notifies the ad listener that the ad is visible.
     * It also sends an impression tracking event.
     */
    override fun onAdDisplayed() {
        // Track the display event.
        AdEventTracker.trackDisplayed(adInfo.id)
        // Notify the ad listener about the ad being displayed on the main thread
        MainThreadRunner.runOnMainThread {
            // The impression is recorded before the listener hears of the display, and it is
            // recorded even when adListener is null.
            adListener?.onAdDisplayed()
        }
    }

    /**
     * Callback for when the ad is successfully loaded.
     * This method handles the post-load logic and reports the load.
     */
    override fun onAdLoaded(revenue: Double) {
        // Update the cache registry for this ad unit.
        RequestRegistry.markCompleted(adUnitId)
        // These run before onLoadCallback, so the cache registry and load log are already updated
        // when the callback is called.
        AdEventTracker.trackBidLoaded(requestConfig, placementId)
        // If a callback on load is requested, execute the provided callback.
        if (callbackOnLoad) {
            // This runs on the current thread rather than being posted to the main thread. It also
            // runs before loadedFlag is set, so the flag is only true here if it was set earlier.
            onLoadCallback()
        }
        // Set the loaded flag to true, indicating that the ad has been successfully loaded.
        loadedFlag.set(true)
        // Track the ad load event with its start time.
        AdEventTracker.trackLoaded(startTime, callbackOnLoad, adInfo.id, placementId)
    }
}
