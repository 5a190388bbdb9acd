package tech.jalvalor.core_sdk.ads

import tech.jalvalor.core_sdk.core.AdEventTracker
import tech.jalvalor.core_sdk.core.CachedAd

// Lambda for rewarded interstitial tracking
class RewardedInterstitialTrackingCallback(
    private val ad: CrackleRewardedInterstitialAd,
    private val request: CachedAd
) : () -> Unit {
    override fun invoke() {
        // Reports the show using the request's ad unit id, in-house ad and SSP, plus the
        // ad's context.
        AdEventTracker.trackImpression(request.adUnitId, request.inHouseAd, ad.context, request.sspName)
    }
}
