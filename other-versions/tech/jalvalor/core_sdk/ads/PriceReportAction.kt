/*
 * Adapts a price callback into AdEventTracker.trackPrice. Each reported price is tagged with the
 * line item and ad unit from the captured AdRequestInfo.
 */
package tech.jalvalor.core_sdk.ads

import tech.jalvalor.core_sdk.core.AdEventTracker
import tech.jalvalor.core_sdk.core.AdRequestInfo

internal class PriceReportAction(
    private val data: AdRequestInfo
)  : (Double) -> Unit {

    override fun invoke(price: Double) {
        AdEventTracker.trackPrice(price = price, lineItemId = data.adConfig.lineItemId, adUnitId = data.adUnitId)
    }
}
