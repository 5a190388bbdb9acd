package tech.jalvalor.core_sdk.ads

import android.content.Context
import tech.jalvalor.core_sdk.core.AdConfig
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdRequest
import tech.jalvalor.core_sdk.core.AdResponse
import tech.jalvalor.core_sdk.listener.CrackleAdListener

// Lambda for internal error fallback
class AppOpenAdFallbackLambda(
    private val context: Context,
    private val adUnit: AdConfig,
    private val listener: CrackleAdListener?,
    private val price: Double,
    private val attempt: Int
) : () -> Unit {
    override fun invoke() {
        // A new AdTimestamp value is built on every call. Zero counters, an empty AdResponse and
        // NoOpCallback are passed, the cause is set to internal error, and only attempt is
        // carried over.
        CrackleAppOpenAd.loadWithSspWaterfall(
            context, adUnit, AdTimestamp.currentTimestamp(AdRequest), listener, price,
            false, NoOpCallback, 0, 0, AdResponse(),
            false, AdErrors.internalError, attempt
        )
    }
}
