/*
 * Builds a waterfall's network list from the SSPs, sorted by the unit's configured order, with
 * every entry sharing one floor.
 */
package tech.jalvalor.core_sdk.core

import tech.jalvalor.core_sdk.ssp.SSP

/**
 * Orders the SSPs of a waterfall as the ad unit lists them, each with the floor to ask it for: the
 * highest of the app's bid price, the unit's floor and the in-app bid to beat.
 */
object SspRanker {
    @Suppress("UNUSED_PARAMETER")
    fun rank(ssps: List<SSP>, adUnitInfo: AdConfig, requestId: String, bid: AdResponse, price: Double): List<Network> {
        val order = adUnitInfo.sspConfigs.items.map { it.name }
        // One floor serves all entries. Price 0.5, unit floor 0.8 and a valid bid of 1.2 give 1.2;
        // an invalid bid counts as 0.
        val floor = maxOf(price, adUnitInfo.floorPrice, if (InAppBids.isValid(bid)) bid.price else 0.0)
        return ssps
            .sortedBy { order.indexOf(it.name).let { i -> if (i < 0) Int.MAX_VALUE else i } }
            .map { Network(it, floor) }
    }
}
