/*
 * Reports each price it is invoked with to AdEventTracker.trackAdPrice, along with the ad unit id
 * and placement it holds.
 */
package tech.jalvalor.core_sdk.ads

import tech.jalvalor.core_sdk.core.AdEventTracker
import tech.jalvalor.core_sdk.core.AdRequestInfo

// Lambda for price report
class PriceReportLambda(
    private val adUnitInfo: AdRequestInfo
) : (Double) -> Unit {
    override fun invoke(price: Double) {
        AdEventTracker.trackAdPrice(price, adUnitInfo.adConfig.adUnitId, adUnitInfo.placement)
    }
}
