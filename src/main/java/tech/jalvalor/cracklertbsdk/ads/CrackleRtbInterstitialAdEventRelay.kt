/*
 * Relays display-side events for an interstitial ad to that ad's listener and to tracking URLs
 * from its bid response. Each callback reads and mutates state on the wrapped ad, namely its
 * atomic flags and activity reference, plus shared counters in MiscUtils. Click and display
 * tracking are each guarded by a flag that is set before the ping, so they fire at most once while
 * that flag stays set. Exceptions in the viewability, click and display paths are swallowed.
 */
package tech.jalvalor.cracklertbsdk.ads

import tech.jalvalor.cracklertbsdk.core.domain.manager.BidRequestManager
import tech.jalvalor.cracklertbsdk.core.domain.utils.MiscUtils
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbAdListener

class CrackleRtbInterstitialAdEventRelay(@JvmField val ad: CrackleRtbInterstitialAd) : CrackleRtbAdListener {
    override fun onAdLoaded() {
        // Notifies the listener's dismissal callback, then clears the loaded flag and drops the
        // activity reference so the activity is not held after this callback.
        ad.listener?.onAdDismissed()
        ad.loaded.set(false)
        ad.activityRef?.clear()
        ad.activityRef = null
    }

    override fun onAdViewabilityGenerated() {
        try {
            val url = ad.bidResponse?.viewabilityUrl
            if (url != null) {
                BidRequestManager.pingUrl(url)
            }
        } catch (_: Throwable) {
        }
    }

    override fun onAdClicked() {
        try {
            ad.listener?.onAdClicked()
            // The listener hears every click, but the counter increment and the click tracker ping
            // run only on the first call that finds the flag unset.
            if (!ad.displayed.get()) {
                ad.displayed.set(true)
                val loadCount = MiscUtils.loadCount
                loadCount.set(loadCount.get() + 1)
                val url = ad.bidResponse?.clickTracker
                if (url != null) {
                    BidRequestManager.pingUrl(url)
                }
            }
        } catch (_: Throwable) {
        }
    }

    override fun onAdDisplayed() {
        try {
            ad.listener?.onAdDisplayed()
            ad.listener?.onAdImpression()
            // Same check-then-set guard as for clicks: repeated display calls notify the listener
            // each time but ping the impression tracker once.
            if (!ad.loading.get()) {
                ad.loading.set(true)
                val failureCount = MiscUtils.failureCount
                failureCount.set(failureCount.get() + 1)
                val url = ad.bidResponse?.impressionTracker
                if (url != null) {
                    BidRequestManager.pingUrl(url)
                }
            }
        } catch (_: Throwable) {
        }
    }

    override fun onAdFailed(i: Int, errMsg: String) {
        ad.listener?.onAdFailedToDisplay(errMsg)
        ad.loaded.set(false)
        ad.activityRef?.clear()
        ad.activityRef = null
        // The log line carries the error code, the message, a timestamp and the ad markup.
        BidRequestManager.logError(ad.logTag, "Sdk Ver: 2.2.20  Time is : " + System.currentTimeMillis() + "ErrMsg: is " + errMsg + "  and err Code is " + i + "\nAdm is \n " + ad.adm, ad.logId)
    }
}
