package tech.jalvalor.core_sdk.ads

import tech.jalvalor.core_sdk.core.AdEventTracker
import tech.jalvalor.core_sdk.core.CachedAd

/**
 * A function that reports a revenue value of an ad to the AdEventTracker.
 *
 * @param adState The ad state that contains ad info.
 */
internal class RevenueReporter(private val adState: CachedAd) : (Double) -> Unit {
    /**
     * Report the value to AdEventTracker together with the ad format and placement.
     *
     * @param doubleValue The value to report.
     */
    override fun invoke(doubleValue: Double) {
        // The value is reported exactly as passed in. Only the ad unit and SSP come from the ad
        // state.
        AdEventTracker.trackRevenue(
            doubleValue,
            adState.adUnitId,
            adState.sspName
        )
    }
}
