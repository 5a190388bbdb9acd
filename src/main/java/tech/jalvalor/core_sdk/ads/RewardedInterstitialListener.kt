/*
 * Receives load, click, display, dismiss and show-failure events for a rewarded interstitial
 * request and turns them into tracking, app callbacks and further loads through
 * CrackleRewardedInterstitialAd. All request parameters are captured at construction, so a failure
 * or a dismissal can start another load with the same values. loadedFlag is shared with the code
 * that started the request. onAdLoaded sets it, and when adInfo.concurrency is 1 it also acts as a
 * once-only gate, so only one failure takes the retry path. App callbacks go through
 * MainThreadRunner, and both listeners may be null.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context

import java.util.concurrent.atomic.AtomicBoolean

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.AdConfig
import tech.jalvalor.core_sdk.core.InHouseAd
import tech.jalvalor.core_sdk.core.AdResponse
import tech.jalvalor.core_sdk.core.AdEventTracker
import tech.jalvalor.core_sdk.core.AdRequest
import tech.jalvalor.core_sdk.core.MainThreadRunner
import tech.jalvalor.core_sdk.core.RequestRegistry
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

internal class RewardedInterstitialListener(
    private val adId: String,
    private val adSettings: AdResponse,
    private val placement: String,
    private val invokeOnLoad: Boolean,
    private val onLoadCallback: () -> Unit,
    private val loadedFlag: AtomicBoolean,
    private val adInfo: AdConfig,
    private val loadStartTime: Long,
    private val context: Context,
    private val adListener: CrackleAdListener?,
    private val rewardListener: CrackleUserRewardListener?,
    private val price: Double,
    private val timeoutSeconds: Int,
    private val retryLimit: Int,
    private val refreshSeconds: Int,
    private val showImmediately: Boolean,
    private val mediationKey: String,
    private val requestIndex: Int,
    private val inHouseAd: InHouseAd?
) : CrackleAdListener {

    /**
     * The request adId is marked completed and the load is logged before onLoadCallback runs.
     * loadedFlag is set only after that callback returns.
     */
    override fun onAdLoaded(d: Double) {
        RequestRegistry.markCompleted(adId)
        AdEventTracker.trackBidLoaded(adSettings, placement)

        if (invokeOnLoad) {
            onLoadCallback.invoke()
        }
        loadedFlag.set(true)
        AdEventTracker.trackLoaded(loadStartTime, invokeOnLoad, adInfo.id, placement)
    }

    /**
     * Placement "13" restarts loadAd with the same parameters. Any other placement goes through
     * loadAfterSequenceCheck, which tryLoadOnce precedes when loadMode is 1, unless the SSP's
     * timeout has done both already.
     */
    override fun onAdFailedToLoad(adsError: AdsError) {
        // The restart receives neither placement nor loadedFlag. The flag is handled only by the
        // concurrency checks further down.
        if (placement == "13") {
            CrackleRewardedInterstitialAd.loadAd(
                this.context,
                this.adInfo,
                this.adId,
                this.adListener,
                this.rewardListener,
                this.price,
                this.invokeOnLoad,
                this.onLoadCallback,
                this.timeoutSeconds,
                this.retryLimit,
                this.refreshSeconds,
                this.adSettings,
                this.showImmediately,
                this.mediationKey,
                this.requestIndex,
                this.inHouseAd,
            )
        } else if (adInfo.concurrency != 1 || !loadedFlag.getAndSet(true)) {
            // Skipped when the SSP's timeout has moved on and counted it already. Only
            // tryLoadOnce receives placement; loadAfterSequenceCheck does not get it.
            if (adInfo.concurrency == 1) {
                // The else-if gate is decided by adInfo.concurrency. With concurrency 1 and
                // loadedFlag false, getAndSet claims the flag and this branch runs once; a later
                // failure, or one after onAdLoaded, sees true and skips both loads. Any other
                // concurrency value always enters but skips tryLoadOnce. tryLoadOnce gets a new
                // AtomicBoolean(false) rather than loadedFlag.
                CrackleRewardedInterstitialAd.tryLoadOnce(
                    AtomicBoolean(false),
                    this.placement,
                    this.context,
                    this.adInfo,
                    this.adId,
                    this.adListener,
                    this.rewardListener,
                    this.price,
                    this.invokeOnLoad,
                    this.onLoadCallback,
                    this.timeoutSeconds,
                    this.retryLimit,
                    this.refreshSeconds,
                    this.adSettings,
                    this.showImmediately,
                    this.mediationKey,
                    this.requestIndex,
                    this.inHouseAd,
                )
            }
            CrackleRewardedInterstitialAd.loadAfterSequenceCheck(
                this.context,
                this.adInfo,
                this.adId,
                this.adListener,
                this.rewardListener,
                this.price,
                this.invokeOnLoad,
                this.onLoadCallback,
                this.timeoutSeconds,
                this.retryLimit,
                this.refreshSeconds,
                this.adSettings,
                this.showImmediately,
                this.mediationKey,
                this.requestIndex,
                this.inHouseAd,
            )
        }
        // After any branch, concurrency 1 leaves loadedFlag true. This includes the placement "13"
        // restart, which never passed through getAndSet.
        if (adInfo.concurrency == 1) {
            loadedFlag.set(true)
        }
        // Every failure is tracked, including ones the gate skipped, so tracked failures can
        // outnumber retries.
        AdEventTracker.trackLoadFailed(loadStartTime, adInfo.id, placement)
    }

    override fun onAdClicked() {
        // The click reaches the app through runOnMainThread, while the tracking call below is made
        // directly, outside it.
        MainThreadRunner.runOnMainThread {
            adListener?.onAdClicked()
        }
        AdEventTracker.trackClick(context, placement, inHouseAd)
    }


    override fun onAdDisplayed() {
        // Display is tracked by adInfo.id before the app is notified, which is the reverse of the
        // order in onAdClicked.
        AdEventTracker.trackDisplayed(adInfo.id)
        MainThreadRunner.runOnMainThread {
            adListener?.onAdDisplayed()
        }
    }

    /**
     * When AdRequest.isCacheEnabled(adInfo) holds, a new load is requested before the app is told of
     * the dismissal. retryLoad receives only six values, and the timeout, retry and refresh
     * settings are not passed.
     */
    override fun onAdDismissed() {
        if (AdRequest.isCacheEnabled(adInfo)) {
            CrackleRewardedInterstitialAd.retryLoad(
                this.context,
                this.adInfo,
                this.adId,
                this.adListener,
                this.rewardListener,
                this.price
            )

        }
        // The app is notified whether or not a reload was started.
        MainThreadRunner.runOnMainThread {
            this.adListener?.onAdDismissed()
        }
    }

    override fun onAdFailedToShow(adsError: AdsError) {
        // This mirrors onAdDismissed: with caching enabled a new load starts first, and then the
        // app receives adsError on the main thread.
        if (AdRequest.isCacheEnabled(adInfo)) {
            CrackleRewardedInterstitialAd.retryLoad(
                this.context,
                this.adInfo,
                this.adId,
                this.adListener,
                this.rewardListener,
                this.price
            )
        }
        MainThreadRunner.runOnMainThread {
            this.adListener?.onAdFailedToShow(adsError)
        }
    }
}
