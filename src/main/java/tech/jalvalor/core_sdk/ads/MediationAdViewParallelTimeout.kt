/*
 * Packs every argument of a parallel mediation load so it can be posted as a Runnable, and on run
 * forwards them unchanged to CrackleMediationAdView.runQueuedRequest. It makes no checks of its
 * own. Unlike the sequential timeout, it neither reads RequestRegistry nor claims
 * isAdStatusReturned, so any such guard lies in runQueuedRequest. The lambdas and AtomicBooleans
 * are the same objects the building request holds.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import tech.jalvalor.core_sdk.core.AdConfig
import tech.jalvalor.core_sdk.core.InHouseAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdResponse
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Deferred call to runQueuedRequest (the parallel load timeout), its arguments in the same order.
 * Same-typed fields can be swapped silently, so keep positions matched.
 */
class MediationAdViewParallelTimeout(
    private val requestId: String,
    private val isAdStatusReturned: AtomicBoolean,
    private val context: Context,
    private val formats: List<AdFormat>,
    private val config: AdConfig,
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
     * Each run makes one call, so posting the same instance twice forwards the same arguments
     * twice.
     */
    override fun run() {
        // Both AtomicBooleans are read at run time, so another task can change their state before
        // this executes.
        CrackleMediationAdView.runQueuedRequest(
            requestId,
            isAdStatusReturned,
            context,
            formats,
            config,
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
    }
}
