/*
 * Packs the arguments for CrackleMediationAdView.handleLoadResult and makes that call when invoked
 * as a no-argument function. The argument order matches the one AdViewIdLoadAction uses for
 * CrackleAdView.loadAdView. The caller's loadedFlag object is passed through, so it is shared with
 * the code that built the action, and the app listener here may be null.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context

import java.util.concurrent.atomic.AtomicBoolean

import tech.jalvalor.core_sdk.core.AdConfig
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdResponse
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

internal class MediationAdViewIdLoadAction(
    private val context: Context,
    private val adViews: List<AdFormat>,
    private val adInfo: AdConfig,
    private val placement: String,
    private val listener: CrackleAdViewAdListener?,
    private val price: Double,
    private val isRewarded: Boolean,
    private val loadedFlag: AtomicBoolean,
    private val onShown: () -> Unit,
    private val onFailed: () -> Unit,
    private val index: Int
) : () -> Unit {

    override fun invoke() {
        CrackleMediationAdView.handleLoadResult(
            context,
            adViews,
            adInfo,
            placement,
            listener,
            price,
            isRewarded,
            loadedFlag,
            onShown,
            onFailed,
            0,
            0,
            AdResponse(),
            false,
            AdErrors.internalError,
            index

        )
    }
}
