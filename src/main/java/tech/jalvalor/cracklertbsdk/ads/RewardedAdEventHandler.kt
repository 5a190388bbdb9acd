/*
 * Forwards ad callbacks to the rewarded ad's listener and pings the tracking URLs from the bid
 * response. Atomic flags on the ad limit the reward, the click ping and the impression ping to one
 * each. Both onAdLoaded and onAdFailed clear the loaded flag and drop the activity reference.
 */
package tech.jalvalor.cracklertbsdk.ads

import tech.jalvalor.cracklertbsdk.core.domain.manager.BidRequestManager
import tech.jalvalor.cracklertbsdk.core.domain.utils.MiscUtils
import tech.jalvalor.cracklertbsdk.data.CrackleReward
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbAdListener

internal class RewardedAdEventHandler(private val rewardedAd: CrackleRtbRewardedAd) : CrackleRtbAdListener {
	
	override fun onAdLoaded() {
		// The reward is granted only once, before the dismissal is reported
		if (!rewardedAd.isClosed.get()) {
			rewardedAd.listener?.onUserRewarded(CrackleReward(1, "crackle-reward"))
			rewardedAd.isClosed.set(true)
		}
		// The dismissal and the rewarded URL ping happen on every call, even after the reward has
		// already been given.
		rewardedAd.listener?.onAdDismissed()
		BidRequestManager.pingUrl(rewardedAd.bidResponse?.rewardedUrl)
		rewardedAd.loaded.set(false)
		rewardedAd.activityRef?.clear()
		rewardedAd.activityRef = null
	}
	
	override fun onAdClicked() {
		// Any exception from the listener or the ping is swallowed here.
		runCatching {
			rewardedAd.listener?.onAdClicked()
			// isRendering guards the click count and the click tracker ping, so they run only
			// once, while every click still reaches the listener.
			if (!rewardedAd.isRendering.get()) {
				rewardedAd.isRendering.set(true)
				MiscUtils.eventCount.set(MiscUtils.eventCount.get() + 1)
				rewardedAd.bidResponse?.clickTracker?.let { BidRequestManager.pingUrl(it) }
			}
		}
	}
	
	override fun onAdDisplayed() {
		runCatching {
			rewardedAd.listener?.onAdDisplayed()
			rewardedAd.listener?.onAdImpression()
			// isLoading guards the impression ping in the same way, while the displayed and
			// impression callbacks are forwarded every time.
			if (!rewardedAd.isLoading.get()) {
				rewardedAd.isLoading.set(true)
				MiscUtils.errorCount.set(MiscUtils.errorCount.get() + 1)
				rewardedAd.bidResponse?.impressionTracker?.let { BidRequestManager.pingUrl(it) }
			}
		}
	}
	
	override fun onAdViewabilityGenerated() {
		runCatching { rewardedAd.bidResponse?.viewabilityUrl?.let { BidRequestManager.pingUrl(it) } }
	}
	
	override fun onAdFailed(code: Int, errMsg: String) {
		rewardedAd.listener?.onAdFailedToDisplay(errMsg)
		rewardedAd.loaded.set(false)
		rewardedAd.activityRef?.clear()
		rewardedAd.activityRef = null
		// The log entry joins the SDK version, the current time, the error message, the error code
		// and the full ad markup.
		BidRequestManager.logError(
			rewardedAd.logTag,
			"Sdk Ver: 2.2.20  Time is : ${
				System.currentTimeMillis()
			}" + "ErrMsg: is " + errMsg + "  and err Code is " + code + "\n" + "Adm is \n " + rewardedAd.adMarkup,
			rewardedAd.logContext
		)
	}
}
