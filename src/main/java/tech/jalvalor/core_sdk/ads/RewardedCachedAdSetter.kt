package tech.jalvalor.core_sdk.ads

import tech.jalvalor.core_sdk.core.CachedAd

/**
 * Updates the cached ad reference to store the latest loaded version.
 *
 * @param rewardedAd The ad instance where the cached ad is set.
 */
internal class RewardedCachedAdSetter(private val rewardedAd: CrackleRewardedAd) :
    (CachedAd) -> Unit {

    /**
     * Assigns the newly loaded ad request to the cachedAd variable.
     *
     * @param cachedAd The ad state containing the newly loaded ad's details.
     */
    override fun invoke(cachedAd: CachedAd) {
        // This overwrites whatever was cached before. The last invocation wins, and earlier states
        // are not kept.
        rewardedAd.cachedAd = cachedAd
    }
}
