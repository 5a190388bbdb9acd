package tech.jalvalor.core_sdk.ads

import android.content.Context
import tech.jalvalor.core_sdk.core.AdConfig
import tech.jalvalor.core_sdk.core.AdConfig2
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdResponse
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Deferred call to runQueuedRequest. Unlike MediationAdViewSequentialTimeout it carries no adId and starts
 * with adUnitId and shownFlag. Same-typed fields can be swapped silently, so keep positions
 * matched.
 */
class MediationAdViewParallelTimeout(
    private val adUnitId: String,
    private val shownFlag: AtomicBoolean,
    private val context: Context,
    private val formats: List<AdFormat>,
    private val config: AdConfig,
    private val listener: CrackleAdViewAdListener?,
    private val price: Double,
    private val muted: Boolean,
    private val loadedFlag: AtomicBoolean,
    private val onLoad: () -> Unit,
    private val onFailure: () -> Unit,
    private val index: Int,
    private val maxRetries: Int,
    private val retryCount: Int,
    private val response: AdResponse,
    private val flag: Boolean,
    private val placement: String,
    private val position: Int,
    private val config2: AdConfig2?
) : Runnable {
    override fun run() {
        // Both AtomicBooleans are read at run time, so another task can change their state before
        // this executes.
        CrackleMediationAdView.runQueuedRequest(
            adUnitId,
            shownFlag,
            context,
            formats,
            config,
            listener,
            price,
            muted,
            loadedFlag,
            onLoad,
            onFailure,
            index,
            maxRetries,
            retryCount,
            response,
            flag,
            placement,
            position,
            config2
        )
    }
}
