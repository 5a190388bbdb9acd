/*
 * Defers a CrackleMediationAdView.handleLoadResult call for which the caller supplies no
 * placement, rewarded flag or loaded flag.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context

import java.util.concurrent.atomic.AtomicBoolean

import tech.jalvalor.core_sdk.core.AdConfig
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdRequest
import tech.jalvalor.core_sdk.core.AdResponse
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

internal class MediationAdViewLoadAction(

    private val context: Context,
    private val adViews: List<AdFormat>,
    private val adInfo: AdConfig,
    private val listener: CrackleAdViewAdListener?,
    private val price: Double,
    private val onComplete: () -> Unit,
    private val index: Int

    )  : () -> Unit {

    override fun invoke() {
        // Each run passes a fresh AdRequest.currentTimestamp() in the placement position, false
        // for rewarded and a new AtomicBoolean(false). NoOpCallback goes where the id-based action
        // passes onShown, and onComplete goes where it passes onFailed.
        CrackleMediationAdView.handleLoadResult(
            context,
            adViews,
            adInfo,
            AdRequest.currentTimestamp(),
            listener,
            price,
            false,
            AtomicBoolean(false),
            NoOpCallback,
            onComplete,
            0,
            0,
            AdResponse(),
            false,
            AdErrors.internalError,
            index
        )
    }
}
