/*
 * Adapts MBridge's new-interstitial callbacks to a CrackleAdListener. Only resource-load success
 * and failure matter here. Like the other load listeners, it shares pendingCount and isLoaded with
 * its siblings: the first success wins through compareAndSet, and a failure surfaces only when the
 * count reaches zero with nothing loaded. On success the interstitial handler is cached under
 * AdFormat.I, either directly or, when the ready check is on and the handler is not ready, through
 * ErrorReporter.awaitReady with InterstitialReadyChecker as the predicate.
 */
package tech.jalvalor.mintegral

import android.content.Context
import com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.ErrorReporter
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.s5.ZZS12

internal class InterstitialLoadListener(
    private val ecpm: Double,
    private val interstitialHandler: MBNewInterstitialHandler,
    private val context: Context,
    private val adapter: ZZS12,
    private val timeout: Int,
    private val placement: String,
    private val onPriceUpdate: (Double) -> Unit,
    private val isLoaded: AtomicBoolean,
    private val listener: CrackleAdListener,
    private val pendingCount: AtomicInteger
) : NewInterstitialListener {
    /**
     * The show-phase callbacks, and campaign success without resources, do nothing here. This
     * class only decides the load outcome.
     */
    override fun onAdClicked(mBridgeIds: MBridgeIds?) {}
    override fun onAdShow(mBridgeIds: MBridgeIds?) {}
    override fun onAdClose(mBridgeIds: MBridgeIds?, rewardInfo: RewardInfo?) {}
    override fun onVideoComplete(mBridgeIds: MBridgeIds?) {}
    override fun onEndcardShow(mBridgeIds: MBridgeIds?) {}
    override fun onShowFail(mBridgeIds: MBridgeIds?, errorMsg: String?) {}
    override fun onAdCloseWithNIReward(mBridgeIds: MBridgeIds?, rewardInfo: RewardInfo?) {}
    override fun onLoadCampaignSuccess(mBridgeIds: MBridgeIds?) {}

    /**
     * The flag reset and cache clear run on every failure, even when sibling sources are still
     * pending. The callback gives no code, so the error uses 0, and a null message becomes an
     * empty string.
     */
    override fun onResourceLoadFail(mBridgeIds: MBridgeIds?, errorMsg: String?) {
        ZZS12.isInterstitialAdCalled.set(false)
        interstitialHandler.clearVideoCache()
        // With pendingCount at 3, the third failure to arrive brings it to 0 and reports, but only
        // if no sibling has set isLoaded.
        if (pendingCount.decrementAndGet() == 0) {
            if (!isLoaded.get()) {
                listener.onAdFailedToLoad(AdsError(0, errorMsg ?: ""))
            }
        }
    }

    override fun onResourceLoadSuccess(mBridgeIds: MBridgeIds?) {
        val crackleAd = CrackleAd(ecpm, 0, 0)
        // Caching, notification and release are deferred as actions for awaitReady instead of
        // running here. A timeout of zero or below falls back to 55.
        if (ErrorReporter.isReadyCheckEnabled() && !interstitialHandler.isReady()) {
            // Loaded but not ready yet: let the core wait for the handler to become ready
            ErrorReporter.awaitReady(
                appendCoreParams(adapter, StringBuilder("ssp=s"), "&core=1.2.4&sv=")
                    .append(adapter.sdkVersion).append("&av=1.2.4.1").toString(),
                if (timeout > 0) timeout else 55,
                InterstitialReadyChecker(interstitialHandler),
                CacheAdAction(
                    AdFormat.I,
                    onPriceUpdate,
                    ecpm,
                    context,
                    adapter,
                    interstitialHandler,
                    placement,
                    crackleAd
                ),
                LoadFailedNotifier(
                    listener,
                    adapter,
                    pendingCount,
                    isLoaded,
                    AdFormat.I
                ),
                LoadedNotifier(
                    listener,
                    ecpm,
                    isLoaded
                ),
                ReleaseAction(interstitialHandler)
            )
        } else {
            // The ad is cached with an empty ad id, unlike native ads, which get a unique id per
            // load.
            ErrorReporter.cacheAd(
                context.applicationContext,
                adapter.name,
                AdFormat.I,
                interstitialHandler,
                if (timeout <= 0) 55 else timeout,
                placement,
                crackleAd,
                ""
            )
            EcpmReporter.report(ecpm, 1000.0, onPriceUpdate)
            // A success after a sibling already won is cached but not announced again.
            if (isLoaded.compareAndSet(false, true)) {
                listener.onAdLoaded(ecpm)
            }
        }
    }
}
