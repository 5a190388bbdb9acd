/*
 * Passes video player events of a CrackleRtbNative on to that ad's listener and fires the matching
 * tracking pings. Impressions and clicks are each handled once per native ad, using flags held on
 * nativeAd, and each also bumps a counter shared through MiscUtils. Viewability and quartile
 * events only ping URLs taken from the ad and are skipped when the URL is null. On load success,
 * the web view creation is logged and the price is passed on, 0.0 when there is no bid response.
 */
package tech.jalvalor.cracklertbsdk.ads

import tech.jalvalor.cracklertbsdk.AdError
import tech.jalvalor.cracklertbsdk.core.domain.manager.BidRequestManager
import tech.jalvalor.cracklertbsdk.core.domain.utils.MiscUtils
import tech.jalvalor.cracklertbsdk.data.AdDataNative
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbMrecListener
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbNativeListener

class NativeMrecListener(private val nativeAd: CrackleRtbNative) : CrackleRtbMrecListener {


    override fun onAdImpression() {
        // The impression is handled once per native ad. The flag gates the listener call, the
        // ping and the shared impression counter.
        if (!nativeAd.impressionReported.get()) {
            nativeAd.impressionReported.set(true)
            nativeAd.listener?.onAdImpression()
            nativeAd.impressionTracker?.let { BidRequestManager.pingUrl(it) }

            MiscUtils.impressionCount.set(MiscUtils.impressionCount.get() + 1)
        }
    }

    /**
     * The listener hears every click, but only the first click pings the tracker and bumps
     * sessionCount.
     */
    override fun onAdClicked() {
        nativeAd.listener?.onAdClicked()

        if (!nativeAd.clicked.get()) {
            nativeAd.clicked.set(true)
            nativeAd.clickTracker?.let{BidRequestManager.pingUrl(it)}
            MiscUtils.sessionCount.set(MiscUtils.sessionCount.get() + 1)
        }
    }

    /**
     * The error message is dropped; the listener gets no argument.
     */
    override fun onAdFailedToDisplay(errMsg: String) {
        nativeAd.listener?.onAdFailedToDisplay()
    }

    override fun onAdDisplayed() {
        nativeAd.listener?.onAdDisplayed()
    }

    /**
     * Has no once-guard, so the URL is pinged each time this event fires.
     */
    override fun onAdViewabilityGenerated() {
        nativeAd.viewabilityUrl?.let { BidRequestManager.pingUrl(it) }
    }

    override fun onAdFirstQuartileGenerated() {
        // Skipped when there is no bid response or no first quartile tracker; the other three
        // quartiles follow the same rule.
        nativeAd.bidResponse?.firstQuarterTracker?.let { BidRequestManager.pingUrl(it) }
    }

    override fun onAdSecondQuartileGenerated() {
        nativeAd.bidResponse?.secondQuarterTracker?.let { BidRequestManager.pingUrl(it) }
    }

    override fun onAdThirdQuartileGenerated() {
        nativeAd.bidResponse?.thirdQuarterTracker?.let { BidRequestManager.pingUrl(it) }
    }

    override fun onAdFourthQuartileGenerated() {
        nativeAd.bidResponse?.fourthQuarterTracker?.let { BidRequestManager.pingUrl(it) }
    }


    override fun onAdLoadSucceeded() {
        nativeAd.eventLogger.logWebViewCreation()
        nativeAd.listener?.onAdLoadSucceeded(AdDataNative(CrackleRtbNativeBinder(nativeAd), nativeAd.bidResponse?.price ?: 0.0))
    }

    override fun onAdLoadFailed() {
        // The same fixed AdError is reported whatever made the load fail.
        nativeAd.listener?.onAdLoadFailed(AdError(5, "Internal Error"))
    }
}
