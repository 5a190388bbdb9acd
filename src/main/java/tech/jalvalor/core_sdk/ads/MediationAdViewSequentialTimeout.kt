/*
 * Carries a sequential mediation load's state to a delayed run. There it acts as the SSP's failed
 * answer, unless the request has already finished or the SSP has already answered. On run it
 * checks RequestRegistry, then claims isAdStatusReturned. It then calls retryMediationAd and,
 * after that, loadMediationAdFallback with the same arguments, so both work on one shared
 * loadedFlag and the same callbacks. A run that returns early changes nothing.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import tech.jalvalor.core_sdk.core.AdConfig
import tech.jalvalor.core_sdk.core.InHouseAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdResponse
import tech.jalvalor.core_sdk.core.RequestRegistry
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Deferred call to retryMediationAd and loadMediationAdFallback (the sequential load timeout, which
 * counts as the SSP's failed answer, as in the listener). requestId, sspSequence and sspName, and
 * the two AtomicBooleans, share types, so a swap would not fail to compile.
 */
class MediationAdViewSequentialTimeout(
    private val isAdStatusReturned: AtomicBoolean,
    private val sspName: String,
    private val context: Context,
    private val formats: List<AdFormat>,
    private val config: AdConfig,
    private val requestId: String,
    private val listener: CrackleAdViewAdListener?,
    private val bidPrice: Double,
    private val isShow: Boolean,
    private val loadedFlag: AtomicBoolean,
    private val onAdLoaded: () -> Unit,
    private val onAdLoadCompleted: () -> Unit,
    private val sspIndex: Int,
    private val sspCount: Int,
    private val expectedResponses: Int,
    private val inAppBid: AdResponse,
    private val biddingDone: Boolean,
    private val sspSequence: String,
    private val retryAttempt: Int,
    private val directAd: InHouseAd?
) : Runnable {
    /**
     * isCompleted is checked first, so for a finished request the short-circuit leaves
     * isAdStatusReturned untouched.
     */
    override fun run() {
        // The AtomicBooleans are shared references, so their state is read when this runs, not when
        // it was built. The timeout claims isAdStatusReturned first, so a late answer of the SSP is
        // not counted again.
        if (RequestRegistry.isCompleted(requestId) || isAdStatusReturned.getAndSet(true)) return
        // retryMediationAd receives a new unclaimed AtomicBoolean(false) rather than
        // isAdStatusReturned, which this run has just set to true.
        CrackleMediationAdView.retryMediationAd(
            AtomicBoolean(false),
            sspName,
            context,
            formats,
            config,
            requestId,
            listener,
            bidPrice,
            isShow,
            loadedFlag,
            onAdLoaded,
            onAdLoadCompleted,
            sspIndex,
            sspCount,
            expectedResponses,
            inAppBid,
            biddingDone,
            sspSequence,
            retryAttempt,
            directAd
        )
        // Runs only after retryMediationAd returns, with the same arguments minus sspName.
        CrackleMediationAdView.loadMediationAdFallback(
            context, formats, config, requestId, listener, bidPrice, isShow, loadedFlag, onAdLoaded, onAdLoadCompleted, sspIndex,
            sspCount, expectedResponses, inAppBid, biddingDone, sspSequence, retryAttempt, directAd
        )
    }
}
