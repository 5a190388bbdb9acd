/*
 * Wraps a list of BidItem entries for serialization, stored in a ListHolder that
 * ListWrapperSerializer encodes under key a.
 */
package tech.jalvalor.core_sdk.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("tech.jalvalor.core_sdk.core.f1")
data class BidBatch(
    @SerialName("a")
    @Serializable(with = ListWrapperSerializer::class) val bids: ListHolder<BidItem> = ListHolder(0),
) {
    /**
     * Prints the serial codes instead of the property names.
     */
    override fun toString(): String = "f1(a=$bids)"
}
