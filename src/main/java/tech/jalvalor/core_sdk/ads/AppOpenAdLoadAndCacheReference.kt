/*
 * Each call reads the context, ad unit, listener and bid price from the receiver. It then starts
 * CrackleAppOpenAd.loadAdWithDefaults with a new AdTimestamp value.
 */
package tech.jalvalor.core_sdk.ads

import tech.jalvalor.core_sdk.core.AdRequest

// Reference to CrackleAppOpenAd.loadAndCacheAd
class AppOpenAdLoadAndCacheReference(private val receiver: CrackleAppOpenAd) : () -> Unit {
    override fun invoke() {
        CrackleAppOpenAd.loadAdWithDefaults(
            receiver.context, receiver.adUnitInfo, AdTimestamp.currentTimestamp(AdRequest),
            receiver.listener, receiver.bidPrice
        )
    }
}
