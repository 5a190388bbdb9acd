package tech.jalvalor.core_sdk.core

import kotlinx.serialization.Serializable

/**
 * An in-house (backfill) ad from the ad server's in-house list, served through SSP "13". Its six
 * render strings are handed to that SSP as the load `data` list.
 */
@Serializable
data class InHouseAd(
    val adMarkup: String = "",
    val bidId: String = "",
    val impressionId: String = "",
    val dealId: String = "",
    val creativeId: String = "",
    val seatId: String = "",
    val minRank: Int = -1,
    val maxRank: Int = -1,
    val startsAt: Long = 0L,
    val endsAt: Long = 0L,
    val price: Double = 0.0,
    val adUnitId: String = "",
    val adUnitName: String = "",
    val formatKey: String = "",
    val weight: Int = 0,
)
