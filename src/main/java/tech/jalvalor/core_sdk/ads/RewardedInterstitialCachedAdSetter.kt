/*
 * Function object invoked with a CachedAd, assigning it to the rewarded interstitial ad it was
 * built for.
 */
package tech.jalvalor.core_sdk.ads

import tech.jalvalor.core_sdk.core.CachedAd

/**
 * Stores each delivered CachedAd as the ad's cachedAd, and any earlier value is replaced.
 */
internal class RewardedInterstitialCachedAdSetter(private val ad: CrackleRewardedInterstitialAd) :
    (CachedAd) -> Unit {

    override fun invoke(cachedAd: CachedAd) {
        ad.cachedAd = cachedAd
    }
}
