/*
 * Handles the outcome of one app-open ad load, where several loads may share the loaded flag and
 * pending counter. On success it logs the response, caches the ad with its price, and forwards
 * paid-event revenue converted from micros. Only the first success is reported. A failure is
 * reported only when it is the last pending load and no load has succeeded.
 */
package tech.jalvalor.ads

import android.content.Context
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.ErrorReporter
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

internal class AppOpenLoadCallback(
    private val context: Context,
    private val price: Double,
    private val owner: ZZS3,
    private val adCode: Int,
    private val adUnitId: String,
    private val loaded: AtomicBoolean,
    private val listener: CrackleAdListener,
    private val onPaidEvent: (Double) -> Unit,
    private val pending: AtomicInteger,
) : AppOpenAd.AppOpenAdLoadCallback() {

    override fun onAdLoaded(ad: AppOpenAd) {
        ErrorReporter.logResponse(ad.responseInfo.toString(), context)
        val crackleAd = CrackleAd(price, 0, 0)
        // A non-positive ad code falls back to 230
        ErrorReporter.cacheAd(context.applicationContext, owner.name, AdFormat.AO, ad,
            adCode.takeIf { it > 0 } ?: 230, adUnitId, crackleAd, "")
        ad.setOnPaidEventListener { adValue ->
            dispatchAdValue(onPaidEvent, adValue)
        }
        // Only the first callback to flip the shared flag notifies the listener, so concurrent
        // successes report once.
        if (loaded.compareAndSet(false, true)) {
            listener.onAdLoaded(price)
        }
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        error.responseInfo?.let { ErrorReporter.logResponse(it.toString(), context) }
        // Each failure decrements the shared count, and only the failure that brings it to zero
        // can report. If any load succeeded, nothing is reported.
        if (pending.decrementAndGet() == 0 && !loaded.get()) {
            listener.onAdFailedToLoad(AdsError(error.code, error.message))
        }
    }

    private companion object {
        // Paid event values arrive in micros
        private fun dispatchAdValue(onPaidEvent: (Double) -> Unit, adValue: AdValue) {
            // For example, 1_500_000 micros becomes 1.5.
            val adRevenue =
                adValue.valueMicros.toDouble() / 1_000_000L
            onPaidEvent(adRevenue)
        }
    }
}
