package tech.jalvalor.core_sdk.ads

import tech.jalvalor.core_sdk.core.AdEventTracker
import tech.jalvalor.core_sdk.core.CachedAd

/**
 * Task that handles the reporting of rewarded ad information.
 * This task sends ad-related data (the ad unit id, in-house ad and SSP) to AdEventTracker.
 *
 * @param rewardedAd The rewarded ad whose context is reported.
 * @param adState A dataclass containing the ad state information.
 */
internal class RewardedAdReportTask(private val rewardedAd: CrackleRewardedAd, private val adState: CachedAd) :
    () -> Unit {
    /**
     * This is the method that gets called to execute the task.
     */
    override fun invoke() {
        // Report the ad data to AdEventTracker
        AdEventTracker.trackImpression(
            adState.adUnitId, // Ad unit
            adState.inHouseAd, // In-house ad, if SSP "13" served it
            rewardedAd.context, // Context from which the ad was requested
            adState.sspName // SSP of the ad
        )
    }
}
