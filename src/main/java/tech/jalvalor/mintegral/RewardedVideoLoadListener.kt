/*
 * Wraps a CrackleAdListener for one rewarded-video source and forwards into a listener shared with
 * sibling sources. pendingCount counts sources still outstanding, and isLoaded records that some
 * source won. On load, the video handler is cached under format, either directly or through
 * ErrorReporter.awaitReady when the ready check is on and the handler is not yet ready. Display,
 * click and dismiss events are ignored.
 */
package tech.jalvalor.mintegral

import android.content.Context
import com.mbridge.msdk.out.MBRewardVideoHandler
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.ErrorReporter
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.s5.ZZS12

internal class RewardedVideoLoadListener(
    private val videoHandler: MBRewardVideoHandler,
    private val pendingCount: AtomicInteger,
    private val isLoaded: AtomicBoolean,
    private val listener: CrackleAdListener,
    private val ecpm: Double,
    private val context: Context,
    private val adapter: ZZS12,
    private val timeout: Int,
    private val placement: String,
    private val onPriceUpdate: (Double) -> Unit,
    private val format: AdFormat = AdFormat.R
) : CrackleAdListener {
    override fun onAdClicked() {}
    override fun onAdDismissed() {}

    override fun onAdDisplayed() {}
    override fun onAdFailedToShow(adsError: AdsError) {}

    /**
     * Cleanup happens on every failure. The incoming error is forwarded unchanged, but only by the
     * failure that drops pendingCount to zero, and only if no sibling loaded first.
     */
    override fun onAdFailedToLoad(adsError: AdsError) {
        ZZS12.isRewardedAdCalled.set(false)
        videoHandler.clearVideoCache()
        if (pendingCount.decrementAndGet() == 0) {
            if (!isLoaded.get()) {
                listener.onAdFailedToLoad(adsError)
            }
        }
    }

    /**
     * The ad is priced with the ecpm given at construction, and the same value goes to onLoaded
     * and the price callback.
     */
    override fun onAdLoaded(eCpm: Double) {
        val crackleAd = CrackleAd(ecpm, 0, 0)
        // The handler is not ready yet, so caching, notification and release are passed as actions
        // to awaitReady, with RewardedAdReadyCheck as the predicate. A timeout of 0 becomes 55.
        if (ErrorReporter.isReadyCheckEnabled() && !videoHandler.isReady()) {
            // Loaded but not ready yet: let the core wait for the handler to become ready
            ErrorReporter.awaitReady(
                appendCoreParams(adapter, StringBuilder("ssp=s"), "&core=1.2.4&sv=")
                    .append(adapter.sdkVersion).append("&av=1.2.4.1").toString(),
                if (timeout > 0) timeout else 55,
                RewardedAdReadyCheck(videoHandler),
                CacheAdAction(
                    format,
                    onPriceUpdate,
                    ecpm,
                    context,
                    adapter,
                    videoHandler,
                    placement,
                    crackleAd
                ),
                LoadFailedNotifier(
                    listener,
                    adapter,
                    pendingCount,
                    isLoaded,
                    AdFormat.R
                ),
                LoadedNotifier(
                    listener,
                    ecpm,
                    isLoaded
                ),
                ReleaseAction(videoHandler)
            )
        } else {
            ErrorReporter.cacheAd(
                context.applicationContext,
                adapter.name,
                format,
                videoHandler,
                if (timeout <= 0) 55 else timeout,
                placement,
                crackleAd,
                ""
            )
            EcpmReporter.report(ecpm, 1000.0, onPriceUpdate)
            // If two sources succeed, both cache their handler, but only the first flips isLoaded
            // and calls onAdLoaded.
            if (isLoaded.compareAndSet(false, true)) {
                listener.onAdLoaded(ecpm)
            }
        }
    }
}
