/*
 * Defers a call to the companion's handleLoadResult, with the load's error, retry counts and
 * waterfall position captured at construction. loadedFlag and the two lambdas are shared with the
 * original load, so their state is read at run time. emptyRetryCount, startIndex and retryAttempt
 * are fixed values, so later changes made by the caller are not seen.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.AdConfig
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdResponse
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Holds every argument of a deferred handleLoadResult call so it can be posted as a Runnable.
 * Fields are forwarded unchanged and in the same order.
 */
class MediationAdViewWaterfallRetry(
    private val companion: CrackleMediationAdView.MediationAdViewCompanion,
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
    private val emptyRetryCount: Int,
    private val startIndex: Int,
    private val inAppBid: AdResponse,
    private val biddingDone: Boolean,
    private val error: AdsError,
    private val retryAttempt: Int
) : Runnable {

    /**
     * Each run handles the same captured result again.
     */
    override fun run() {
        // Goes through the companion instance, so the result is handled on whichever thread runs
        // this Runnable.
        companion.handleLoadResult(
            context, formats, config, requestId, listener, bidPrice,
            isShow, loadedFlag, onAdLoaded, onAdLoadCompleted, emptyRetryCount,
            startIndex, inAppBid, biddingDone, error, retryAttempt
        )
    }
}
