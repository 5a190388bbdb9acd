/*
 * Turns Mintegral bid interstitial callbacks into CrackleAdListener load results. On resource
 * success, two paths are possible. When ready checks are enabled and the bid is not yet ready, the
 * outcome is handed to ErrorReporter.awaitReady. Otherwise the handler is cached at once and
 * EcpmReporter and onAdLoaded run. Resource failure resets ZZS5's interstitial flag, clears the
 * video cache and reports an error; all other callbacks do nothing.
 */
package tech.jalvalor.mintegral

import android.content.Context
import com.mbridge.msdk.newinterstitial.out.MBBidNewInterstitialHandler
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.ErrorReporter
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.s5.ZZS5

/** Listener for Mintegral interstitial (NewInterstitial) ad loads.
 *  When [ErrorReporter] is enabled and the bid is not ready yet, the
 *  load is handed to [ErrorReporter] with bid readiness checks.
 *  Otherwise the [handler] is reported as loaded and
 *  [CrackleAdListener.onAdLoaded] fires. On failure, clears the video
 *  cache and fires [CrackleAdListener.onAdFailedToLoad].
 */
class InterstitialListener(
    private val price: Double,
    private val handler: MBBidNewInterstitialHandler,
    private val context: Context,
    private val adapter: ZZS5,
    private val timeout: Int,
    private val placement: String,
    private val onPrice: (Double) -> Unit,
    private val listener: CrackleAdListener
) : NewInterstitialListener {

    override fun onResourceLoadSuccess(mBridgeIds: MBridgeIds?) {
        // Size 0x0: an interstitial ad carries only its price here.
        val crackleAd = CrackleAd(price, 0, 0)

        if (ErrorReporter.isReadyCheckEnabled() && !handler.isBidReady) {
            // The status URL gets the adapter's sdkVersion and the app version appended after the
            // core parameters.
            val builder = StringBuilder("ssp=s")
            val stringBuilder = appendCoreParams(adapter, builder, "&core=1.2.4&sv=")
                .append(adapter.sdkVersion)
                .append("&av=1.2.4.1")
                .toString()

            ErrorReporter.awaitReady(
                url = stringBuilder,
                timeoutSeconds = if (timeout > 0) timeout else 55,
                checkBlock = { handler.isBidReady },
                successBlock = CacheAdAction(
                    format = AdFormat.I,
                    onPrice = onPrice,
                    price = price,
                    context = context,
                    adapter = adapter,
                    ad = handler,
                    placement = placement,
                    crackleAd = crackleAd,
                ),
                failureBlock = {
                    listener.onAdFailedToLoad(adapter.getInternalErrorMsg())
                },
                trueBlock = { listener.onAdLoaded(price) },
                falseBlock = ReleaseAction(
                    handler = handler
                )
            )
        } else {
            // Direct path, taken when checks are off or the bid is already ready: the handler is
            // cached with an empty uuid, then EcpmReporter and onAdLoaded run in that order.
            ErrorReporter.cacheAd(
                context.applicationContext,
                adapter.name,
                AdFormat.I,
                handler,
                if (timeout <= 0) 55 else timeout,
                placement,
                crackleAd,
                "",
            )

            EcpmReporter.report(price, 1000.0, onPrice)

            listener.onAdLoaded(price)
        }

    }

    /**
     * Campaign success alone does not count as a load; only onResourceLoadSuccess reports one.
     */
    override fun onLoadCampaignSuccess(mBridgeIds: MBridgeIds?) {}

    override fun onResourceLoadFail(mBridgeIds: MBridgeIds?, s: String?) {
        // The shared ZZS5 flag is cleared before the failure is reported, so code reading it sees
        // it reset by then.
        ZZS5.isInterstitialAdCalled.set(false)
        // Clear video cache
        handler.clearVideoCache()
        listener.onAdFailedToLoad(AdsError(0, s ?: ""))
    }

    /**
     * Show, playback, close and click events are ignored; this listener forwards only load
     * outcomes.
     */
    override fun onShowFail(mBridgeIds: MBridgeIds?, s: String?) {}

    override fun onAdShow(mBridgeIds: MBridgeIds?) {}

    override fun onVideoComplete(mBridgeIds: MBridgeIds?) {}

    override fun onEndcardShow(mBridgeIds: MBridgeIds?) {}

    override fun onAdCloseWithNIReward(mBridgeIds: MBridgeIds?, rewardInfo: RewardInfo?) {}

    override fun onAdClose(mBridgeIds: MBridgeIds?, rewardInfo: RewardInfo?) {}

    override fun onAdClicked(mBridgeIds: MBridgeIds?) {}
}
