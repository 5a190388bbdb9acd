/*
 * Handles events from one mediated ad view request. Successes and clicks are reported to
 * AdEventTracker, and a failed load goes to CrackleMediationAdView's load, retry or fallback path,
 * chosen by adFormat and concurrency. The caller's loadedFlag and shownFlag, the mediation network
 * list and retryCallback are passed through unchanged, so each follow-up load works on the same
 * shared state.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.AdConfig
import tech.jalvalor.core_sdk.core.InHouseAd
import tech.jalvalor.core_sdk.core.AdEventTracker
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdResponse
import tech.jalvalor.core_sdk.core.MainThreadRunner
import tech.jalvalor.core_sdk.core.RequestRegistry
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

class MediationAdViewListener(
    private val adUnitId: String,
    private val adRequest: AdResponse,
    private val adFormat: String,
    private val showOnLoad: Boolean,
    private val onLoadCallback: () -> Unit,
    private val loadedFlag: AtomicBoolean,
    private val adUnit: AdConfig,
    private val startTime: Long,
    private val context: Context,
    private val mediationNetworks: List<AdFormat>,
    private val listener: CrackleAdViewAdListener?,
    private val price: Double,
    private val shownFlag: AtomicBoolean,
    private val retryCallback: () -> Unit,
    private val attempt: Int,
    private val index: Int,
    private val count: Int,
    private val isTest: Boolean,
    private val mediationKey: String,
    private val timeout: Int,
    private val directAd: InHouseAd?
) : CrackleAdViewAdListener {

    override fun onAdLoaded(price: Double) {
        RequestRegistry.markCompleted(adUnitId)
        AdEventTracker.trackBidLoaded(adRequest, adFormat)
        // onLoadCallback runs only when showOnLoad is true, and it runs before either flag is set.
        if (showOnLoad) {
            onLoadCallback()
        }
        loadedFlag.set(true)
        // Unlike loadedFlag, shownFlag is passed to every mediation loader, so later loads receive
        // it already set to true.
        shownFlag.set(true)
        AdEventTracker.trackLoaded(startTime, showOnLoad, adUnit.id, adFormat)
    }

    override fun onAdClicked() {
        // Posted to the main thread, like the other formats' listeners. A null listener still gets
        // the click tracked.
        MainThreadRunner.runOnMainThread { listener?.onAdClicked() }
        AdEventTracker.trackClick(context, adFormat, directAd)
    }

    override fun onAdFailedToLoad(adsError: AdsError) {
        // For adFormat "13", loadMediationAd is called without checking the flag first. With
        // concurrency 1, loadedFlag still ends up true below.
        if (adFormat == "13") {
            CrackleMediationAdView.loadMediationAd(
                context, mediationNetworks, adUnit, adUnitId, listener, price,
                showOnLoad, shownFlag, onLoadCallback, retryCallback, attempt, index, count,
                adRequest, isTest, mediationKey, timeout, directAd
            )
        } else if (adUnit.concurrency == 1) {
            // In sequential mode (concurrency 1), the retry is started first and then the fallback, unless the
            // SSP's timeout has done both already. Only the retry is given adFormat.
            if (!loadedFlag.getAndSet(true)) {
                // A new AtomicBoolean(false) keeps the retry's own state apart from loadedFlag.
                CrackleMediationAdView.retryMediationAd(
                    AtomicBoolean(false), adFormat, context, mediationNetworks, adUnit, adUnitId,
                    listener, price, showOnLoad, shownFlag, onLoadCallback, retryCallback,
                    attempt, index, count, adRequest, isTest, mediationKey, timeout, directAd
                )
                CrackleMediationAdView.loadMediationAdFallback(
                    context, mediationNetworks, adUnit, adUnitId, listener, price,
                    showOnLoad, shownFlag, onLoadCallback, retryCallback, attempt, index, count,
                    adRequest, isTest, mediationKey, timeout, directAd
                )
            }
        } else {
            // When concurrency is anything other than 1, the fallback runs on every failure and
            // loadedFlag is left as it was.
            CrackleMediationAdView.loadMediationAdFallback(
                context, mediationNetworks, adUnit, adUnitId, listener, price,
                showOnLoad, shownFlag, onLoadCallback, retryCallback, attempt, index, count,
                adRequest, isTest, mediationKey, timeout, directAd
            )
        }
        // Sequential units set loadedFlag to true even on failure, after the retry and fallback have
        // been started.
        if (adUnit.concurrency == 1) {
            // Example: two failures share one flag under concurrency 1. The first flips it and
            // starts both loads. The second finds it true and only records the failure.
            loadedFlag.set(true)
        }
        // Recorded after whichever branch ran, timed from the request's startTime.
        AdEventTracker.trackLoadFailed(startTime, adUnit.id, adFormat)
    }
}
