package tech.jalvalor.core_sdk.ads

import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.AdConfig
import tech.jalvalor.core_sdk.core.InHouseAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdResponse
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Error callback that moves on to loadMediationAdFallback. It uses the index, retryCount, position and response
 * captured at construction.
 */
class FailureRetryCallback(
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
    private val retryCount: Int,
    private val response: AdResponse,
    private val flag: Boolean,
    private val placement: String,
    private val position: Int,
    private val directAd: InHouseAd?
) : (AdsError) -> Unit {
    override fun invoke(error: AdsError) {
        // The received error is not forwarded. loadMediationAdFallback gets only the captured
        // state, so the failure cause does not reach it on this path.
        CrackleMediationAdView.loadMediationAdFallback(
            context,
            formats,
            config,
            adId,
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
            directAd
        )
    }
}
