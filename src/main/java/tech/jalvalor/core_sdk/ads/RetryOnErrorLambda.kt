package tech.jalvalor.core_sdk.ads

import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.AdConfig
import tech.jalvalor.core_sdk.core.AdRequestOptions
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdResponse
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

/**
 * On an [AdsError], calls the loader again with the same captured arguments.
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
    private val requestOptions: AdRequestOptions,
) : Function1<AdsError, Unit> {

    /**
     * The error value itself is never read, so every kind of error triggers the same reload.
     * retryCount is forwarded exactly as captured and is not incremented here, so this class does
     * not move it closer to maxRetries.
     */
    override fun invoke(it: AdsError) {
        CrackleAdLoader.LoadHelper.loadFormatsForSsp(
            context, formats, adConfig, adUnitId, listener, bidPrice, isFallback,
            onComplete, retryCount, maxRetries, sspIndex, adResponse, isMuted,
            sspName, formatIndex, requestOptions
        )
    }
}
