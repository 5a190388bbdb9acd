package tech.jalvalor.core_sdk.ads

import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.AdConfig
import tech.jalvalor.core_sdk.core.InHouseAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdResponse
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

/**
 * Error callback of one bidding SSP in a parallel format-list load: the SSP counts as one answer of
 * the request ([CrackleAdLoader.LoadHelper.onUnifiedSspFinished]).
 */
internal class RetryOnErrorLambda(

    private val context: Context,
    private val formats: List<AdFormat>,
    private val adConfig: AdConfig,
    private val adUnitId: String,
    private val listener: CrackleAdViewAdListener?,
    private val bidPrice: Double,
    private val isFallback: Boolean,
    private val onComplete: () -> Unit,
    private val retryCount: Int,
    private val maxRetries: Int,
    private val sspIndex: Int,
    private val adResponse: AdResponse,
    private val isMuted: Boolean,
    private val sspName: String,
    private val formatIndex: Int,
    private val backfill: InHouseAd?,
) : Function1<AdsError, Unit> {

    /**
     * The error value itself is never read; the captured arguments are forwarded unchanged.
     */
    override fun invoke(it: AdsError) {
        CrackleAdLoader.LoadHelper.onUnifiedSspFinished(
            context, formats, adConfig, adUnitId, listener, bidPrice, isFallback,
            onComplete, retryCount, maxRetries, sspIndex, adResponse, isMuted,
            sspName, formatIndex, backfill
        )
    }
}
