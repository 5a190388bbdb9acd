package tech.jalvalor.core_sdk.core

/** Checks on the in-app bid a waterfall carries along. */
object InAppBids {
    /** A bid that names an SSP, has a price and has not expired. */
    fun isValid(bid: AdResponse): Boolean =
        bid.sspName.isNotEmpty() && bid.price > 0.0 && (bid.expiresAt == 0L || bid.expiresAt > System.currentTimeMillis())

    /** The bid, or an empty one when it came from [sspName] (that SSP has had its turn). */
    fun without(bid: AdResponse, sspName: String): AdResponse =
        if (bid.sspName == sspName) AdResponse() else bid
}
