// The serializer is written by hand against the library's internal serializer types.
@file:OptIn(InternalSerializationApi::class)
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package tech.jalvalor.cracklertbsdk.core.data.network.model.request

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.FloatSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.IntSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

/**
 * Serializes and parses Device across 24 elements. The index positions in the descriptor,
 * childSerializers and deserialize must stay aligned, from geo at 0 to crackleId at 23.
 */
object DeviceSerializer : GeneratedSerializer<Device> {
    /**
     * Elements are indexed in addElement call order, for example h at 10, w at 11, pxratio at 13
     * and connectiontype at 18. None is marked optional.
     */
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor("tech.jalvalor.cracklertbsdk.core.data.network.model.request.Device", this, 24).apply {
            addElement("geo", false)
            addElement("dnt", false)
            addElement("lmt", false)
            addElement("ua", false)
            addElement("devicetype", false)
            addElement("make", false)
            addElement("model", false)
            addElement("os", false)
            addElement("osv", false)
            addElement("hwv", false)
            addElement("h", false)
            addElement("w", false)
            addElement("ppi", false)
            addElement("pxratio", false)
            addElement("js", false)
            addElement("language", false)
            addElement("carrier", false)
            addElement("mccmnc", false)
            addElement("connectiontype", false)
            addElement("ifa", false)
            addElement("dpidsha1", false)
            addElement("dpidmd5", false)
            // deviceExtensions at index 22 is a nested structure handled by
            // DeviceExtensionsSerializer, while crackleId at 23 is a plain string and the highest
            // index.
            addElement("deviceExtensions", false)
            addElement("crackleId",false)
        }

    /**
     * Entries line up one-to-one with the descriptor indices: Geo at 0, Float only at 13 for
     * pxratio, DeviceExtensions at 22, and Int or String elsewhere to match the decode calls
     * below. Shifting one entry misaligns every entry after it.
     */
    override fun childSerializers(): Array<KSerializer<*>> =
        arrayOf(
    GeoSerializer,
    IntSerializer,
    IntSerializer,
    StringSerializer,
    IntSerializer,
    StringSerializer,
    StringSerializer,
    StringSerializer,
    StringSerializer,
    StringSerializer,
    IntSerializer,
    IntSerializer,
    IntSerializer,
    FloatSerializer,
    IntSerializer,
    StringSerializer,
    StringSerializer,
    StringSerializer,
    IntSerializer,
    StringSerializer,
    StringSerializer,
    StringSerializer,
    DeviceExtensionsSerializer,
    StringSerializer
    )

    override fun deserialize(decoder: Decoder): Device {
        // Bit mask of the elements that were read, one bit per element index
        var seen = 0
        // Object fields default to null and numbers to 0, so an element absent from the input
        // keeps that value and leaves its bit clear.
        var geo: Geo? = null
        var dnt = 0
        var lmt = 0
        var ua: String? = null
        var devicetype = 0
        var make: String? = null
        var model: String? = null
        var os: String? = null
        var osv: String? = null
        var hwv: String? = null
        var h = 0
        var w = 0
        var ppi = 0
        // pxratio is the only Float element and starts at 0.0f. It is read with
        // decodeFloatElement, matching FloatSerializer at index 13.
        var pxratio = 0.0f
        var js = 0
        var language: String? = null
        var carrier: String? = null
        var mccmnc: String? = null
        var connectiontype = 0
        var ifa: String? = null
        var dpidsha1: String? = null
        var dpidmd5: String? = null
        var deviceExtensions: DeviceExtensions? = null
        var crackleId: String? = null
        // beginStructure must be matched by the endStructure call after decoding, whichever branch
        // runs.
        val structDecoder = decoder.beginStructure(descriptor)
        // In sequential mode all 24 elements are read in index order, so the mask becomes
        // 16777215, which is 2^24 - 1 with every element bit set.
        if (structDecoder.decodeSequentially()) {
            geo = structDecoder.decodeSerializableElement(descriptor, 0, GeoSerializer, geo)
            dnt = structDecoder.decodeIntElement(descriptor, 1)
            lmt = structDecoder.decodeIntElement(descriptor, 2)
            ua = structDecoder.decodeStringElement(descriptor, 3)
            devicetype = structDecoder.decodeIntElement(descriptor, 4)
            make = structDecoder.decodeStringElement(descriptor, 5)
            model = structDecoder.decodeStringElement(descriptor, 6)
            os = structDecoder.decodeStringElement(descriptor, 7)
            osv = structDecoder.decodeStringElement(descriptor, 8)
            hwv = structDecoder.decodeStringElement(descriptor, 9)
            h = structDecoder.decodeIntElement(descriptor, 10)
            w = structDecoder.decodeIntElement(descriptor, 11)
            ppi = structDecoder.decodeIntElement(descriptor, 12)
            pxratio = structDecoder.decodeFloatElement(descriptor, 13)
            js = structDecoder.decodeIntElement(descriptor, 14)
            language = structDecoder.decodeStringElement(descriptor, 15)
            carrier = structDecoder.decodeStringElement(descriptor, 16)
            mccmnc = structDecoder.decodeStringElement(descriptor, 17)
            connectiontype = structDecoder.decodeIntElement(descriptor, 18)
            ifa = structDecoder.decodeStringElement(descriptor, 19)
            dpidsha1 = structDecoder.decodeStringElement(descriptor, 20)
            dpidmd5 = structDecoder.decodeStringElement(descriptor, 21)
            // The current deviceExtensions, still null in this branch, is passed as the previous
            // value for the nested decode.
            deviceExtensions = structDecoder.decodeSerializableElement(descriptor, 22, DeviceExtensionsSerializer, deviceExtensions)
            crackleId = structDecoder.decodeStringElement(descriptor, 23)
            seen = 16777215
        } else {
            // Otherwise the decoder reports indices in input order until DECODE_DONE. Each branch
            // sets bit 1 shl index, as in index 10 giving 1024 and index 19 giving 524288. Input
            // with only geo, ua and pxratio leaves seen at 1 + 8 + 8192 = 8201.
            loop@ while (true) {
                when (val elementIndex = structDecoder.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> break@loop
                    0 -> {
                        // The earlier geo is passed back as the previous value, so a repeated geo
                        // key is decoded with the first result available. Its bit stays set.
                        geo = structDecoder.decodeSerializableElement(descriptor, 0, GeoSerializer, geo)
                        seen = seen or 1
                    }
                    1 -> {
                        dnt = structDecoder.decodeIntElement(descriptor, 1)
                        seen = seen or 2
                    }
                    2 -> {
                        lmt = structDecoder.decodeIntElement(descriptor, 2)
                        seen = seen or 4
                    }
                    3 -> {
                        ua = structDecoder.decodeStringElement(descriptor, 3)
                        seen = seen or 8
                    }
                    4 -> {
                        devicetype = structDecoder.decodeIntElement(descriptor, 4)
                        seen = seen or 16
                    }
                    5 -> {
                        make = structDecoder.decodeStringElement(descriptor, 5)
                        seen = seen or 32
                    }
                    6 -> {
                        model = structDecoder.decodeStringElement(descriptor, 6)
                        seen = seen or 64
                    }
                    7 -> {
                        os = structDecoder.decodeStringElement(descriptor, 7)
                        seen = seen or 128
                    }
                    8 -> {
                        osv = structDecoder.decodeStringElement(descriptor, 8)
                        seen = seen or 256
                    }
                    9 -> {
                        hwv = structDecoder.decodeStringElement(descriptor, 9)
                        seen = seen or 512
                    }
                    10 -> {
                        h = structDecoder.decodeIntElement(descriptor, 10)
                        seen = seen or 1024
                    }
                    11 -> {
                        w = structDecoder.decodeIntElement(descriptor, 11)
                        seen = seen or 2048
                    }
                    12 -> {
                        ppi = structDecoder.decodeIntElement(descriptor, 12)
                        seen = seen or 4096
                    }
                    13 -> {
                        // A repeated pxratio key simply overwrites the earlier float, since
                        // primitive reads take no previous value.
                        pxratio = structDecoder.decodeFloatElement(descriptor, 13)
                        seen = seen or 8192
                    }
                    14 -> {
                        js = structDecoder.decodeIntElement(descriptor, 14)
                        seen = seen or 16384
                    }
                    15 -> {
                        language = structDecoder.decodeStringElement(descriptor, 15)
                        seen = seen or 32768
                    }
                    16 -> {
                        carrier = structDecoder.decodeStringElement(descriptor, 16)
                        seen = seen or 65536
                    }
                    17 -> {
                        mccmnc = structDecoder.decodeStringElement(descriptor, 17)
                        seen = seen or 131072
                    }
                    18 -> {
                        connectiontype = structDecoder.decodeIntElement(descriptor, 18)
                        seen = seen or 262144
                    }
                    19 -> {
                        ifa = structDecoder.decodeStringElement(descriptor, 19)
                        seen = seen or 524288
                    }
                    20 -> {
                        dpidsha1 = structDecoder.decodeStringElement(descriptor, 20)
                        seen = seen or 1048576
                    }
                    21 -> {
                        dpidmd5 = structDecoder.decodeStringElement(descriptor, 21)
                        seen = seen or 2097152
                    }
                    22 -> {
                        // Like geo, a repeated deviceExtensions key hands the earlier result back
                        // as the previous value to the nested serializer.
                        deviceExtensions = structDecoder.decodeSerializableElement(descriptor, 22, DeviceExtensionsSerializer, deviceExtensions)
                        seen = seen or 4194304
                    }
                    23 -> {
                        // Index 23 sets the top bit, 8388608. With every bit from 0 to 23 set, the
                        // sum is 16777215, the same value the sequential branch assigns.
                        crackleId = structDecoder.decodeStringElement(descriptor, 23)
                        seen = seen or 8388608
                    }
                    else -> {
                        // Any index outside 0..23 ends decoding with UnknownFieldException before
                        // endStructure.
                        throw UnknownFieldException(elementIndex)
                    }
                }
            }
        }
        // Closing the structure has to follow the final element read in either branch.
        structDecoder.endStructure(descriptor)
        // The mask is passed first, then the 24 values in descriptor index order, then a trailing
        // null. Reordering these arguments would feed values into the wrong constructor
        // parameters.
        return Device(
            seen,
            geo,
            dnt,
            lmt,
            ua,
            devicetype,
            make,
            model,
            os,
            osv,
            hwv,
            h,
            w,
            ppi,
            pxratio,
            js,
            language,
            carrier,
            mccmnc,
            connectiontype,
            ifa,
            dpidsha1,
            dpidmd5,
            deviceExtensions,
            crackleId,
            null
        )
    }

    /**
     * Encoding opens one structure on this descriptor, lets Device.write$Self write the elements
     * into it, and then closes it.
     */
    override fun serialize(encoder: Encoder, value: Device) {
        val structEncoder = encoder.beginStructure(descriptor)
        Device.`write$Self`(value, structEncoder, descriptor)
        structEncoder.endStructure(descriptor)
    }
}
