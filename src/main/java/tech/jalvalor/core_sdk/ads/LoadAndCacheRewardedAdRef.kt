package tech.jalvalor.core_sdk.ads

import tech.jalvalor.core_sdk.core.AdRequest

/**
 * Reference class to load a rewarded ad and cache it.
 *
 * This class requests a rewarded ad with the settings of the provided
 * `CrackleRewardedAd` instance.
 *
 * @param rewardedAd The `CrackleRewardedAd` instance (`this` from the outer class).
 */
internal class LoadAndCacheRewardedAdRef(private val rewardedAd: CrackleRewardedAd) : () -> Unit {

    override fun invoke() {
        // Every setting is read from rewardedAd each time this runs. The timestamp is also taken
        // then, not when the task was created.
        CrackleRewardedAd.requestAd(
            rewardedAd.context,
            rewardedAd.adUnitInfo,
            AdRequest.currentTimestamp(),
            rewardedAd.adListener,
            rewardedAd.rewardListener,
            rewardedAd.bidPrice
        )
    }
}
