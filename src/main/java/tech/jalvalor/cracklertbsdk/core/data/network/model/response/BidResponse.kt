/*
 * Holds one bid as an immutable value: its price, ad markup, currency, creative size, tracker URLs
 * and expiry, with optional custom parameters.
 */
package tech.jalvalor.cracklertbsdk.core.data.network.model.response

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * kotlinx.serialization uses BidResponseSerializer instead of a generated serializer, so JSON keys
 * and defaults depend on that serializer, not on these property names.
 */
@Serializable(with = BidResponseSerializer::class)
data class BidResponse(
    val price: Double,
    val adm: String,
    val cur: String,
    val demandPartner: String,
    val creativeWidth: Int,
    val creativeHeight: Int,
    val clickTracker: String,
    val impressionTracker: String,
    val firstQuarterTracker: String,
    val secondQuarterTracker: String,
    val thirdQuarterTracker: String,
    val fourthQuarterTracker: String,
    val expiryTime: Int,
    val logEnabled: Int,
    val rewardedUrl: String,
    val viewabilityUrl: String,
    val customParams: JsonObject? = null
) {
    /**
     * An empty companion lets extension functions be declared on BidResponse.Companion.
     */
    companion object
}
