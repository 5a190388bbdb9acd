package tech.jalvalor.core_sdk.ads

import android.content.Context
import tech.jalvalor.core_sdk.core.AdConfig
import tech.jalvalor.core_sdk.core.AdConfig2
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdResponse
import tech.jalvalor.core_sdk.core.RequestRegistry
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Deferred call to retryMediationAd and loadMediationAdFallback (the sequential load timeout, which
 * counts as the SSP's failed answer, as in the listener). Constructor order differs from call order, and adUnitId, adId,
 * placement and the two AtomicBooleans share types, so a swap would not fail to compile.
 */
class MediationAdViewSequentialTimeout(
    private val loadedFlag: AtomicBoolean,
    private val placement: String,
    private val context: Context,
    private val formats: List<AdFormat>,
    private val config: AdConfig,
    private val adUnitId: String,
    private val listener: CrackleAdViewAdListener?,
    private val price: Double,
    private val muted: Boolean,
    private val shownFlag: AtomicBoolean,
    private val onLoad: () -> Unit,
    private val onFailure: () -> Unit,
    private val index: Int,
    private val maxRetries: Int,
    private val retryCount: Int,
    private val response: AdResponse,
    private val flag: Boolean,
    private val adId: String,
    private val position: Int,
    private val config2: AdConfig2?
) : Runnable {
    override fun run() {
        // Arguments follow retryMediationAd's order, not the constructor's. The AtomicBooleans are
        // shared references, so their state is read when this runs, not when it was built. The
        // timeout claims loadedFlag first, so a late answer of the SSP is not counted again.
        if (RequestRegistry.isCompleted(adUnitId) || loadedFlag.getAndSet(true)) return
        CrackleMediationAdView.retryMediationAd(
            AtomicBoolean(false),
            placement,
            context,
            formats,
            config,
            adUnitId,
            listener,
            price,
            muted,
            shownFlag,
            onLoad,
            onFailure,
            index,
            maxRetries,
            retryCount,
            response,
            flag,
            adId,
            position,
            config2
        )
        CrackleMediationAdView.loadMediationAdFallback(
            context, formats, config, adUnitId, listener, price, muted, shownFlag, onLoad, onFailure, index,
            maxRetries, retryCount, response, flag, adId, position, config2
        )
    }
}
