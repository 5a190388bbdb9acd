package tech.jalvalor.core_sdk.ads

import tech.jalvalor.core_sdk.core.AdEventTracker
import tech.jalvalor.core_sdk.core.AdRequestInfo

// Lambda for rewarded interstitial tracking
class RewardedInterstitialTrackingCallback(
    private val ad: CrackleRewardedInterstitialAd,
    private val request: AdRequestInfo
) : () -> Unit {
    override fun invoke() {
        // Reports the show using the request's ad unit id, second config, and placement, plus the
        // ad's context.
        AdEventTracker.trackInterstitialShown(request.adConfig.adUnitId, request.adConfig2, ad.context, request.placement)
    }
}
