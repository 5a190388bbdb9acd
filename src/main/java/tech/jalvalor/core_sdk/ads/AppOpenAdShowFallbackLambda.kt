/*
 * Restarts the app open SSP waterfall for the captured ad unit. It keeps the caller's ad unit id,
 * test flag and load callback.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import tech.jalvalor.core_sdk.core.AdConfig
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdResponse
import tech.jalvalor.core_sdk.listener.CrackleAdListener

// Lambda for internal error fallback
class AppOpenAdShowFallbackLambda(
    private val context: Context,
    private val adUnit: AdConfig,
    private val adUnitId: String,
    private val listener: CrackleAdListener?,
    private val price: Double,
    private val isTest: Boolean,
    private val onLoadCallback: () -> Unit,
    private val attempt: Int
) : () -> Unit {
    override fun invoke() {
        // The counters start at 0 with an empty AdResponse, the cause is internal error, and only
        // attempt is carried over.
        CrackleAppOpenAd.loadWithSspWaterfall(
            context, adUnit, adUnitId, listener, price, isTest, onLoadCallback, 0, 0,
            AdResponse(), false, AdErrors.internalError, attempt
        )
    }
}
