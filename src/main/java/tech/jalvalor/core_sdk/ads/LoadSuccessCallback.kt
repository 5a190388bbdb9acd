/*
 * Mirrors ErrorRetryCallback for the success side as an (AdResponse) -> Unit function object. It
 * keeps an AdsError captured at construction and, when a response arrives, forwards both to
 * CrackleMediationAdView.handleLoadResult along with the stored counters and flags.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.AdConfig
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdResponse
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import java.util.concurrent.atomic.AtomicBoolean

class LoadSuccessCallback(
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
    private val adsError: AdsError,
    private val retryCount: Int
) : (AdResponse) -> Unit {

    override fun invoke(v: AdResponse) {
        // The argument order is the same as in ErrorRetryCallback, but the roles swap. Here the
        // response is the fresh one and the error is the stored one, so both callbacks reach
        // handleLoadResult with one live and one captured value.
        CrackleMediationAdView.handleLoadResult(
            context, formats, config, adId, listener, price,
            muted, loadedFlag, onLoad, onFailure, index,
            maxRetries, v, true, adsError, retryCount
        )
    }
}
