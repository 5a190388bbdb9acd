/*
 * Wraps a CopyOnWriteArrayList for config models so readers can iterate while the list changes,
 * and serializes it through ListWrapperSerializer as a bare JSON array rather than an object with
 * an items field.
 */
package tech.jalvalor.core_sdk.core

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * A thread-safe list inside the config models, written to JSON as a plain list.
 */
@Serializable(with = ListWrapperSerializer::class)
data class ListHolder<T>(val items: CopyOnWriteArrayList<T> = CopyOnWriteArrayList()) {
    /** An empty holder; the capacity is only a hint and CopyOnWriteArrayList has none. */
    constructor(@Suppress("UNUSED_PARAMETER") capacity: Int) : this(CopyOnWriteArrayList<T>())

    companion object {
        // Copies the list, so later changes to the source do not reach the holder.
        fun <T> of(list: List<T>): ListHolder<T> = ListHolder(CopyOnWriteArrayList(list))
    }
}

class ListWrapperSerializer<T>(elementSerializer: KSerializer<T>) : KSerializer<ListHolder<T>> {
    private val listSerializer = ListSerializer(elementSerializer)

    /**
     * Reusing the list descriptor makes the holder look like a plain list to the format.
     */
    override val descriptor: SerialDescriptor = listSerializer.descriptor

    override fun serialize(encoder: Encoder, value: ListHolder<T>) =
        listSerializer.serialize(encoder, value.items)

    override fun deserialize(decoder: Decoder): ListHolder<T> =
        ListHolder.of(listSerializer.deserialize(decoder))
}
