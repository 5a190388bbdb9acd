package tech.jalvalor.core_sdk.ads

import android.content.Context
import kotlin.Pair
import tech.jalvalor.core_sdk.core.AdConfig
import tech.jalvalor.core_sdk.core.InHouseAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdResponse
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.ssp.SSP

/**
 * Passes the received [AdResponse], together with the captured arguments, on to the SSP loader.
 */
internal class LoadSuccessLambda(

    private val pair: Pair<List<String>, Collection<String>>,
    private val ssp: SSP,
    private val context: Context,
    private val adConfig: AdConfig,
    private val formats: List<AdFormat>,
    private val adUnitId: String,
    private val listener: CrackleAdViewAdListener?,
    private val bidPrice: Double,
    private val isFallback: Boolean,
    private val onComplete: () -> Unit,
    private val retryCount: Int,
    private val maxRetries: Int,
    private val sspIndex: Int,
    private val isMuted: Boolean,
    private val sspName: String,
    private val formatIndex: Int,
    private val backfill: InHouseAd?,
) : Function1<AdResponse, Unit> {

    /**
     * Runs once a response arrives. Its ad unit id and price are used for the request, and the
     * response is also forwarded whole.
     */
    override fun invoke(adResponse: AdResponse) {
        // The initialized SSP names come from pair.first. The request is always recorded for
        // throttling on this success path, while all other arguments are passed on as captured.
        CrackleAdLoader.LoadHelper.requestUnifiedAd(
            ssp, context, adConfig, formats, adUnitId, listener,
            bidPrice, isFallback, onComplete, retryCount, maxRetries,
            sspIndex, isMuted, sspName, formatIndex, backfill,
            adResponse.adUnitId,
            adResponse.price,
            adResponse,
            pair.first,
            true
        )
    }
}
