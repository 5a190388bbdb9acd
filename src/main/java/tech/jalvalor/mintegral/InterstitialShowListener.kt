/*
 * Adapts the Mintegral new-interstitial listener to a CrackleAdListener once the ad is on screen.
 * The load-phase callbacks are left empty, so only click, show, close and show failure reach
 * adListener. A show runs onAdShown before the host hears onAdDisplayed. A close or a show failure
 * first calls release, which frees the adapter's AdFormat.I flag and the handler's video cache,
 * and then notifies the host. A show failure is also reported to ErrorReporter under a tag built
 * from the adapter's name, SDK version and fixed version strings.
 */
package tech.jalvalor.mintegral

import com.mbridge.msdk.newinterstitial.out.MBBidNewInterstitialHandler
import com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.ErrorReporter
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.s5.MintegralSsp

/**
 * Forwards the show callbacks of an interstitial handler (ZZS12's MBNewInterstitialHandler or
 * ZZS5's MBBidNewInterstitialHandler); close and show failure free the adapter's interstitial
 * flag and the handler's video cache.
 */
class InterstitialShowListener(
    private val onAdShown: () -> Unit,
    private val adListener: CrackleAdListener,
    private val handler: Any,
    private val sspAdapter: MintegralSsp
) : NewInterstitialListener {
    /**
     * Load results are never forwarded by this listener; the empty bodies only satisfy the
     * interface.
     */
    override fun onLoadCampaignSuccess(ids: MBridgeIds?) {
    }

    override fun onResourceLoadSuccess(ids: MBridgeIds?) {
    }

    override fun onResourceLoadFail(ids: MBridgeIds?, errorMsg: String?) {
    }

    override fun onAdClicked(ids: MBridgeIds?) {
        adListener.onAdClicked()
    }

    override fun onAdShow(ids: MBridgeIds?) {
        // onAdShown runs first, so whatever it records is already in place when the host reacts to
        // onAdDisplayed.
        onAdShown()
        adListener.onAdDisplayed()
    }

    override fun onAdClose(ids: MBridgeIds?, info: RewardInfo?) {
        // release runs before onAdDismissed, so the AdFormat.I flag is already free if the host
        // starts a new load from its dismiss callback.
        release()
        adListener.onAdDismissed()
    }

    override fun onShowFail(ids: MBridgeIds?, errorMsg: String?) {
        release()
        // The error code is always 0 because the SDK callback supplies none, and a null message
        // becomes an empty string.
        adListener.onAdFailedToShow(AdsError(0, errorMsg ?: ""))
        report(
            sspAdapter,
            appendCoreParams(sspAdapter, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
            "&av=1.2.4.1",
            ErrorReporter,
            "onShowFailIntInInt?" + errorMsg
        )
    }

    private fun release() {
        sspAdapter.updateAdFormatCalled(AdFormat.I)
        // handler is typed Any so one listener serves both handler classes. Any other type skips
        // the cache clear, while the flag above is still freed.
        when (handler) {
            is MBNewInterstitialHandler -> handler.clearVideoCache()
            is MBBidNewInterstitialHandler -> handler.clearVideoCache()
        }
    }

    override fun onVideoComplete(ids: MBridgeIds?) {
    }

    override fun onEndcardShow(ids: MBridgeIds?) {
    }

    override fun onAdCloseWithNIReward(ids: MBridgeIds?, info: RewardInfo?) {
    }
}
