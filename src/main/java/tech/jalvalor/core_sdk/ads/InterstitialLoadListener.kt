/*
 * Receives one SSP's interstitial callbacks and turns them into registry updates, tracking,
 * follow-up loads and app listener calls. A load marks the request completed and tracks it. A load
 * failure hands control back to CrackleInterstitialAd, which retries, moves to the next SSP or
 * counts the failure. A dismissal or failed show starts a new load when the unit caches.
 * loadedFlag is shared with the SSP's timeout, so whichever first sets it decides the follow-up.
 * The waterfall values (attempt, index, count, timeout, mediationKey) are passed on unchanged.
 */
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

/**
 * Callbacks for one interstitial load or show through one SSP. Listener calls are posted to the
 * main thread, while tracking and reload calls run on the calling thread.
 */
internal class InterstitialLoadListener(
    private val adUnitId: String,
    private val adRequest: AdResponse,
    private val adFormat: String,
    private val showOnLoad: Boolean,
    private val onLoadCallback: () -> Unit,
    private val loadedFlag: AtomicBoolean,
    private val adUnit: AdConfig,
    private val startTime: Long,
    private val context: Context,
    private val listener: CrackleAdListener?,
    private val price: Double,
    private val attempt: Int,
    private val index: Int,
    private val count: Int,
    private val isTest: Boolean,
    private val mediationKey: String,
    private val timeout: Int,
    private val directAd: InHouseAd?
) : CrackleAdListener {

    /**
     * The price parameter shadows the constructor's price. The later reloads use the constructor
     * value.
     */
    override fun onAdLoaded(price: Double) {
        // Completion is registered under adUnitId before any callback or tracking runs.
        RequestRegistry.markCompleted(adUnitId)
        // In this class adFormat carries the SSP name: it fills the sspName parameter of every
        // tracker call. adRequest supplies the bid's own SSP and price.
        AdEventTracker.trackBidLoaded(adRequest, adFormat)
        // onLoadCallback runs before loadedFlag is set and before the load is tracked.
        if (showOnLoad) {
            onLoadCallback()
        }
        loadedFlag.set(true)
        // The logged time is measured from startTime. For example, a start at 1000 ms and a load
        // at 1450 ms log ms=450.
        AdEventTracker.trackLoaded(startTime, showOnLoad, adUnit.id, adFormat)
    }

    override fun onAdClicked() {
        // The click may be tracked before the posted listener call runs.
        MainThreadRunner.runOnMainThread { listener?.onAdClicked() }
        // Only the SSP name ends up in the click line. The context and directAd are passed but not
        // recorded.
        AdEventTracker.trackClick(context, adFormat, directAd)
    }

    override fun onAdDisplayed() {
        // The impression is recorded before the listener is notified.
        AdEventTracker.trackDisplayed(adUnit.id)
        MainThreadRunner.runOnMainThread { listener?.onAdDisplayed() }
    }

    override fun onAdDismissed() {
        // With caching on, the next load starts before the listener hears of the dismissal,
        // whether or not the app reacts to it.
        if (AdRequest.isCacheEnabled(adUnit)) {
            // The new load gets the same listener and the constructor's price, so the app keeps
            // hearing events for the next ad.
            CrackleInterstitialAd.loadAdWithDefaults(context, adUnit, adUnitId, listener, price)
        }
        MainThreadRunner.runOnMainThread {
            listener?.onAdDismissed()
        }
    }

    override fun onAdFailedToShow(adsError: AdsError) {
        // This is the same reload as after a dismissal, so a failed show also starts a new load
        // when caching is on.
        if (AdRequest.isCacheEnabled(adUnit)) {
            CrackleInterstitialAd.loadAdWithDefaults(context, adUnit, adUnitId, listener, price)
        }
        MainThreadRunner.runOnMainThread {
            listener?.onAdFailedToShow(adsError)
        }
    }

    override fun onAdFailedToLoad(adsError: AdsError) {
        // SSP "13" (the in-house ad) goes on to the retry. Every other SSP's answer is counted.
        if (adFormat == "13") {
            // The whole waterfall state is handed on, including showOnLoad and onLoadCallback, so
            // the retry can still show and call back.
            CrackleInterstitialAd.onWaterfallExhausted(
                context, adUnit, adUnitId, listener, price, showOnLoad,
                onLoadCallback, attempt, index, count, adRequest, isTest, mediationKey, timeout, directAd
            )
        } else if (adUnit.concurrency == 1) {
            // In sequential mode the next SSP starts first, then the answer is counted, unless the
            // SSP's timeout has done both already. Only the first call gets adFormat.
            if (!loadedFlag.getAndSet(true)) {
                // A new AtomicBoolean(false) stands in for the timeout's flag. loadedFlag is
                // already true at this point, so a second failure call skips this block.
                CrackleInterstitialAd.onSspTimeout(
                    AtomicBoolean(false), adFormat, context, adUnit, adUnitId, listener, price, showOnLoad,
                    onLoadCallback, attempt, index, count, adRequest, isTest, mediationKey, timeout, directAd
                )
                CrackleInterstitialAd.onSspFailed(
                    context, adUnit, adUnitId, listener, price, showOnLoad, onLoadCallback,
                    attempt, index, count, adRequest, isTest, mediationKey, timeout, directAd
                )
            }
        } else {
            CrackleInterstitialAd.onSspFailed(
                context, adUnit, adUnitId, listener, price, showOnLoad, onLoadCallback,
                attempt, index, count, adRequest, isTest, mediationKey, timeout, directAd
            )
        }
        // Sequential units (concurrency 1) set loadedFlag to true even on failure, after the
        // follow-up loads have been started.
        if (adUnit.concurrency == 1) {
            // For SSP "13" on a sequential unit, this is the line that sets the flag. In the other
            // sequential path, getAndSet has already done it.
            loadedFlag.set(true)
        }
        // Every failure is logged, including SSP "13" and answers that arrive after the timeout.
        AdEventTracker.trackLoadFailed(startTime, adUnit.id, adFormat)
    }
}
