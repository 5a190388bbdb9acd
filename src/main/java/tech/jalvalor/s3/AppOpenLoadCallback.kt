/*
 * Receives the Google Mobile Ads result of one app-open request and turns it into cache entries
 * and host notices shared by a group of parallel requests. Every loaded ad is logged, cached and
 * given a paid-event listener. Only the first load notifies the listener, and a failure is
 * reported only when the shared counter runs out.
 */
package tech.jalvalor.s3

import android.content.Context
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.ErrorReporter
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * One instance per parallel request. All share the same loaded flag and remaining counter,
 * which must start at the request count.
 */
class AppOpenLoadCallback(
    val context: Context,
    val price: Double,
    val adapter: ZZS17,
    val requestCode: Int,
    val placement: String,
    val loaded: AtomicBoolean,
    val listener: CrackleAdListener,
    val onPaid: (Double) -> Unit,
    val remaining: AtomicInteger,
) : AppOpenAd.AppOpenAdLoadCallback() {

    override fun onAdFailedToLoad(adError: LoadAdError) {
        // responseInfo can be null on a failure, so it is logged only when present.
        adError.responseInfo?.let {
            ErrorReporter.logResponse(it.toString(), context)
        }
        // Report the failure only once every parallel request has failed and none has loaded
        if (remaining.decrementAndGet() == 0 && !loaded.get()) {
            // Loads never decrement remaining. So with 3 requests where one loads and two fail,
            // the count stops at 1 and no failure is reported.
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
        }
    }

    override fun onAdLoaded(ad: AppOpenAd) {
        // Success is logged the same way as failure, so both outcomes leave a response record.
        ErrorReporter.logResponse(ad.responseInfo.toString(), context)
        // A request code of zero or below is replaced by 230.
        ErrorReporter.cacheAd(
            context.applicationContext,
            adapter.name,
            AdFormat.AO,
            ad,
            if (requestCode <= 0) 230 else requestCode,
            placement,
            CrackleAd(price, 0, 0),
            ""
        )
        // Paid values arrive in micros, so 1,500,000 becomes 1.5.
        ad.setOnPaidEventListener { adValue ->
            onPaid(adValue.valueMicros / 1000000.0)
        }
        // Several parallel requests share this flag, so only the first to load notifies the
        // listener. Later loads are still tracked and get their paid listener.
        if (loaded.compareAndSet(false, true)) {
            // The host receives the configured price, not a value from the paid event.
            listener.onAdLoaded(price)
        }
    }
}
