package tech.jalvalor.core_sdk.ads

import tech.jalvalor.core_sdk.core.AdEventTracker
import tech.jalvalor.core_sdk.core.CachedAd

/**
 * Task that reports the details of an app open ad to the AdEventTracker.
 *
 * @param appOpenAd The current app open ad instance.
 * @param adState The ad state that contains ad info.
 */
internal class AppOpenImpressionTask(private val appOpenAd: CrackleAppOpenAd, private val adState: CachedAd) : () -> Unit {
    /**
     * The context is read from appOpenAd each time this runs. The ad unit id, in-house ad and
     * SSP come from the ad state given at construction.
     */
    override fun invoke() {
        // Report the ad unit, in-house ad, context and SSP of the ad
        AdEventTracker.trackImpression(adState.adUnitId, adState.inHouseAd, appOpenAd.context, adState.sspName)
    }
}
