/*
 * Pairs a label with a LongValueMap of long values, serialized under short keys a and b, with the
 * map encoded by LongValueMapSerializer.
 */
package tech.jalvalor.core_sdk.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A labelled item with its associated long values.
 */
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.f2")
data class BidItem(
    @SerialName("a")
    val label: String,
    @SerialName("b")
    @Serializable(with = LongValueMapSerializer::class) val values: LongValueMap<Long> = LongValueMap(0)
) {
    /**
     * Prints the serial codes f2, a and b instead of the property names.
     */
    override fun toString(): String = "f2(a=$label, b=$values)"
}
