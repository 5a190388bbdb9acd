/*
 * Turns the MBridge splash-ad load result into one outcome on a CrackleAdListener that other load
 * listeners may share through pendingCount and isLoaded. Success is reported once, through
 * isLoaded.compareAndSet. Failure is reported only by the listener whose failure brings
 * pendingCount to zero, and only if nothing has loaded. A loaded splash handler is either cached
 * with ErrorReporter at once or handed to ErrorReporter.awaitReady when the ready check is on and
 * the handler is not ready.
 */
package tech.jalvalor.mintegral

import android.content.Context
import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.out.MBSplashLoadListener
import com.mbridge.msdk.out.MBridgeIds
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.ErrorReporter
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.s5.ZZS12

internal class AppOpenLoadListener(
    private val ecpm: Double,
    private val splashHandler: MBSplashHandler,
    private val context: Context,
    private val adapter: ZZS12,
    private val timeout: Int,
    private val placement: String,
    private val onPriceUpdate: (Double) -> Unit,
    private val isLoaded: AtomicBoolean,
    private val listener: CrackleAdListener,
    private val pendingCount: AtomicInteger,
    private val format: AdFormat = AdFormat.R
) : MBSplashLoadListener {
    override fun onLoadSuccessed(ids: MBridgeIds?, param1: Int) {
        val crackleAd = CrackleAd(ecpm, 0, 0)
        // This branch neither caches nor notifies by itself. The readiness predicate, caching, the
        // failed and loaded notifications and the handler release all go to awaitReady as
        // arguments. The wait length falls back to 55 when timeout is zero or negative: 0 gives
        // 55, and 30 stays 30.
        if (ErrorReporter.isReadyCheckEnabled() && !splashHandler.isReady()) {
            // Loaded but not ready yet: let the core wait for the handler to become ready
            ErrorReporter.awaitReady(
                appendCoreParams(adapter, StringBuilder("ssp=s"), "&core=1.2.4&sv=")
                    .append(adapter.sdkVersion).append("&av=1.2.4.1").toString(),
                if (timeout > 0) timeout else 55,
                { splashHandler.isReady },
                CacheAdAction(
                    format,
                    onPriceUpdate,
                    ecpm,
                    context,
                    adapter,
                    splashHandler,
                    placement,
                    crackleAd
                ),
                LoadFailedNotifier(
                    listener,
                    adapter,
                    pendingCount,
                    isLoaded,
                    AdFormat.AO
                ),
                LoadedNotifier(
                    listener,
                    ecpm,
                    isLoaded
                ),
                ReleaseAction(splashHandler)
            )
        } else {
            // Cached under format (R, or RI for a rewarded interstitial) with the splash handler
            // and an empty ad id.
            ErrorReporter.cacheAd(
                context.applicationContext,
                adapter.name,
                format,
                splashHandler,
                if (timeout <= 0) 55 else timeout,
                placement,
                crackleAd,
                ""
            )
            EcpmReporter.report(ecpm, 1000.0, onPriceUpdate)
            // Only the first success among listeners sharing isLoaded calls onAdLoaded. Later
            // successes still cache their ad but stay silent.
            if (isLoaded.compareAndSet(false, true)) {
                listener.onAdLoaded(ecpm)
            }
        }
    }

    override fun isSupportZoomOut(ids: MBridgeIds?, supportZoomOut: Boolean) {}

    override fun onLoadFailed(ids: MBridgeIds?, errorMsg: String?, code: Int) {
        // Cleanup runs on every failure, before the countdown, so a handler is destroyed even
        // while other sources are still pending.
        ZZS12.isAppOpenAdCalled.set(false)
        splashHandler.onDestroy()
        // With pendingCount at 2, the first failure leaves 1 and reports nothing. The second
        // reaches 0 and reports the SDK code and message, unless an ad has already loaded.
        if (pendingCount.decrementAndGet() == 0) {
            if (!isLoaded.get()) {
                listener.onAdFailedToLoad(AdsError(code, errorMsg ?: ""))
            }
        }
    }
}
