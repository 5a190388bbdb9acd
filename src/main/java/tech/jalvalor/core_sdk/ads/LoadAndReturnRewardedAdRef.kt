package tech.jalvalor.core_sdk.ads

/**
 * Reference class to [CrackleRewardedAd.loadAdForRequest] of the given rewarded ad.
 *
 * @param rewardedAd The `CrackleRewardedAd` instance (`this` from the outer class).
 */
internal class LoadAndReturnRewardedAdRef(private val rewardedAd: CrackleRewardedAd) :
    (String) -> Unit {

    /**
     * Loads a rewarded ad through the given `CrackleRewardedAd` instance.
     *
     * @param requestId The string passed on to `loadAdForRequest`.
     */
    override fun invoke(requestId: String) {
        // The string is forwarded unchanged. This wrapper only adapts the method to a (String) ->
        // Unit function.
        rewardedAd.loadAdForRequest(requestId)
    }
}
