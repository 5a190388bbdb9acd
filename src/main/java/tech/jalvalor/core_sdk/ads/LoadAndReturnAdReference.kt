/*
 * Adapts a request id callback into receiver.loadAdIfAllowed on the held ad.
 */
package tech.jalvalor.core_sdk.ads

internal class LoadAndReturnAdReference(
     private val receiver: CrackleRewardedInterstitialAd
    ) : (String) -> Unit {

    override fun invoke(requestId: String) {
        receiver.loadAdIfAllowed(requestId)
    }


}
