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
    override fun onLoadCampaignSuccess(p0: MBridgeIds?) {
    }

    override fun onResourceLoadSuccess(p0: MBridgeIds?) {
    }

    override fun onResourceLoadFail(p0: MBridgeIds?, p1: String?) {
    }

    override fun onAdClicked(p0: MBridgeIds?) {
        adListener.onAdClicked()
    }

    override fun onAdShow(p0: MBridgeIds?) {
        onAdShown()
        adListener.onAdDisplayed()
    }

    override fun onAdClose(p0: MBridgeIds?, p1: RewardInfo?) {
        release()
        adListener.onAdDismissed()
    }

    override fun onShowFail(p0: MBridgeIds?, p1: String?) {
        release()
        adListener.onAdFailedToShow(AdsError(0, p1 ?: ""))
        report(
            sspAdapter,
            appendCoreParams(sspAdapter, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
            "&av=1.2.4.1",
            ErrorReporter,
            "onShowFailIntInInt?" + p1
        )
    }

    private fun release() {
        sspAdapter.updateAdFormatCalled(AdFormat.I)
        when (handler) {
            is MBNewInterstitialHandler -> handler.clearVideoCache()
            is MBBidNewInterstitialHandler -> handler.clearVideoCache()
        }
    }

    override fun onVideoComplete(p0: MBridgeIds?) {
    }

    override fun onEndcardShow(p0: MBridgeIds?) {
    }

    override fun onAdCloseWithNIReward(p0: MBridgeIds?, p1: RewardInfo?) {
    }
}
