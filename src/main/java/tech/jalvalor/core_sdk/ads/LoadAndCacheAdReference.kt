/*
 * Re-runs CrackleRewardedInterstitialAd.retryLoad for a held ad. It reads context, unit info,
 * listeners and bid price from the ad when invoked, and passes a fresh
 * AdRequest.currentTimestamp() where RewardedInterstitialListener passes adId.
 */
package tech.jalvalor.core_sdk.ads

import tech.jalvalor.core_sdk.core.AdRequest

internal class LoadAndCacheAdReference(
    private val receiver: CrackleRewardedInterstitialAd
    ) :
    () -> Unit {

    override fun invoke() {
        CrackleRewardedInterstitialAd.retryLoad(
            this.receiver.context,
            this.receiver.adUnitInfo,
            AdRequest.currentTimestamp(),
            this.receiver.adListener,
            this.receiver.rewardListener,
            this.receiver.bidPrice
        )
    }


}
