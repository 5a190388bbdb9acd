package tech.jalvalor.core_sdk.ads

import tech.jalvalor.core_sdk.core.AdRequestInfo

/**
 * Stores each delivered AdRequestInfo as the ad's cachedAd, and any earlier value is replaced.
 */
internal class RewardedAdCallbackSetter2(private val ad: CrackleRewardedInterstitialAd) :
    (AdRequestInfo) -> Unit {

    override fun invoke(it: AdRequestInfo) {
        ad.cachedAd = it
    }
}
