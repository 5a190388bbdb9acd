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
    private val adId: String,
    private val listener: CrackleAdViewAdListener?,
    private val price: Double,
    private val muted: Boolean,
    private val loadedFlag: AtomicBoolean,
    private val onLoad: () -> Unit,
    private val onFailure: () -> Unit,
    private val index: Int,
    private val maxRetries: Int,
    private val response: AdResponse,
    private val flag: Boolean,
    private val error: AdsError,
    private val retryCount: Int
) : Runnable {

    override fun run() {
        // Goes through the companion instance, so the result is handled on whichever thread runs
        // this Runnable.
        companion.handleLoadResult(
            context, formats, config, adId, listener, price,
            muted, loadedFlag, onLoad, onFailure, index,
            maxRetries, response, flag, error, retryCount
        )
    }
}
