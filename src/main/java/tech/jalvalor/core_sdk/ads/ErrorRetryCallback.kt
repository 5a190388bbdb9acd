/*
 * Captures the state of one mediation load attempt as an (AdsError) -> Unit function object. When
 * it is invoked with an error, it hands that error, together with the stored response and retry
 * count, to CrackleMediationAdView.handleLoadResult, which decides what happens next.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.AdConfig
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import java.util.concurrent.atomic.AtomicBoolean

class ErrorRetryCallback(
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
    private val response: tech.jalvalor.core_sdk.core.AdResponse,
    private val retryCount: Int
) : (AdsError) -> Unit {

    override fun invoke(e: AdsError) {
        // The error comes live from the caller, while the response was fixed at construction. The
        // literal true sits in the same argument slot that LoadSuccessCallback also fills with
        // true.
        CrackleMediationAdView.handleLoadResult(
            context, formats, config, adId, listener, price,
            muted, loadedFlag, onLoad, onFailure, index,
            maxRetries, response, true, e, retryCount
        )
    }
}
