/*
 * Writes each CachedAd it is invoked with into the app open ad, as a (CachedAd) -> Unit.
 */
package tech.jalvalor.core_sdk.ads

import tech.jalvalor.core_sdk.core.CachedAd

/**
 * Stores each received request as cachedAd, replacing any earlier one.
 */
class AppOpenCachedAdSetter(private val ad: CrackleAppOpenAd) : (CachedAd) -> Unit {
    override fun invoke(cachedAd: CachedAd) {
        ad.cachedAd = cachedAd
    }
}
