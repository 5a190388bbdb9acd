package tech.jalvalor.core_sdk.ads

import tech.jalvalor.core_sdk.core.AdRequestInfo

/**
 * Stores each received request as cachedAd, replacing any earlier one.
 */
class AppOpenResultHandler(private val ad: CrackleAppOpenAd) : (AdRequestInfo) -> Unit {
    override fun invoke(p1: AdRequestInfo) {
        ad.cachedAd = p1
    }
}
