/*
 * Gives config models a ConcurrentHashMap keyed by strings, read and written as a plain JSON
 * object through LongValueMapSerializer.
 */
package tech.jalvalor.core_sdk.core

import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * A thread-safe map of labels to values, written to JSON as a plain object.
 */
class LongValueMap<T>(@Suppress("UNUSED_PARAMETER") capacity: Int = 0) : ConcurrentHashMap<String, T>()

class LongValueMapSerializer<T>(valueSerializer: KSerializer<T>) : KSerializer<LongValueMap<T>> {
    private val mapSerializer = MapSerializer(String.serializer(), valueSerializer)

    override val descriptor: SerialDescriptor = mapSerializer.descriptor

    /**
     * The map itself is passed, since a LongValueMap is a Map.
     */
    override fun serialize(encoder: Encoder, value: LongValueMap<T>) = mapSerializer.serialize(encoder, value)

    /**
     * Entries go into a fresh map; ConcurrentHashMap holds no nulls, so a JSON null value makes
     * putAll throw.
     */
    override fun deserialize(decoder: Decoder): LongValueMap<T> =
        LongValueMap<T>().apply { putAll(mapSerializer.deserialize(decoder)) }
}
