/*
 * Wraps the host's CrackleAdListener at show time for rewarded ads, receiving events that
 * RewardVideoBridge has already translated from the SDK. Load events are dropped. A display runs
 * onAdShown first. A dismiss or a show failure first frees the AdFormat.R flag and the handler's
 * video cache, and then notifies the host. Show failures are also reported to ErrorReporter with
 * failTag as the message prefix, and RewardedIntShowListener changes only that prefix.
 */
package tech.jalvalor.mintegral

import com.mbridge.msdk.out.MBBidRewardVideoHandler
import com.mbridge.msdk.out.MBRewardVideoHandler
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.ErrorReporter
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.s5.MintegralSsp

/**
 * Show-time listener of a rewarded handler (MBRewardVideoHandler or MBBidRewardVideoHandler),
 * fed through RewardVideoBridge; dismiss and show failure free the adapter's rewarded flag and
 * the handler's video cache. [failTag] names the ad kind in the show-failure report.
 */
open class RewardedShowListener(
    private val adListener: CrackleAdListener,
    private val handler: Any,
    private val onAdShown: () -> Unit,
    private val sspAdapter: MintegralSsp,
    private val failTag: String = "onShowFailRwdInRwd?"
) : CrackleAdListener {
    /**
     * Load results are never passed on from this listener.
     */
    override fun onAdLoaded(eCpm: Double) {
    }

    override fun onAdFailedToLoad(adsError: AdsError) {
    }

    override fun onAdClicked() {
        adListener.onAdClicked()
    }

    override fun onAdDismissed() {
        // Freeing the flag first means a host that reloads inside onAdDismissed finds the
        // AdFormat.R flag already free.
        release()
        adListener.onAdDismissed()
    }

    override fun onAdDisplayed() {
        onAdShown()
        adListener.onAdDisplayed()
    }

    override fun onAdFailedToShow(adsError: AdsError) {
        release()
        adListener.onAdFailedToShow(adsError)
        // The tag is built as in the interstitial listener. The message is failTag followed by
        // adsError.message, for example "onShowFailRwdInRwd?" + the SDK text.
        report(
            sspAdapter,
            appendCoreParams(sspAdapter, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
            "&av=1.2.4.1",
            ErrorReporter,
            failTag + adsError.message
        )
    }

    private fun release() {
        // Both classes free AdFormat.R, so a rewarded interstitial show frees the same flag as a
        // rewarded one.
        sspAdapter.updateAdFormatCalled(AdFormat.R)
        when (handler) {
            is MBRewardVideoHandler -> handler.clearVideoCache()
            is MBBidRewardVideoHandler -> handler.clearVideoCache()
        }
    }
}

/**
 * Used when showing a rewarded interstitial. It differs from RewardedShowListener only in its
 * failure report tag.
 */
class RewardedIntShowListener(
    adListener: CrackleAdListener,
    handler: Any,
    onAdShown: () -> Unit,
    sspAdapter: MintegralSsp
) : RewardedShowListener(adListener, handler, onAdShown, sspAdapter, "onShowFailRwdInRwdInt?")
