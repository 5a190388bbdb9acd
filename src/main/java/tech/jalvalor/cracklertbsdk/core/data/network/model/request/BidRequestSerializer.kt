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
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.IntSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

/**
 * Serializes and parses BidRequest by hand. The descriptor, childSerializers and deserialize all
 * use the same nine element indices, 0 for device through 8 for tmax, so adding, removing or
 * reordering an element means changing all three together.
 */
object BidRequestSerializer : GeneratedSerializer<BidRequest> {
    /**
     * Each addElement call takes the next index in call order, so device is 0 and tmax is 8, and
     * the false argument marks every element as not optional.
     */
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor("tech.jalvalor.cracklertbsdk.core.data.network.model.request.BidRequest", this, 9).apply {
            addElement("device", false)
            addElement("user", false)
            addElement("app", false)
            addElement("imp", false)
            addElement("regs", false)
            addElement("omidFlag", false)
            addElement("omidpv", false)
            addElement("cur", false)
            addElement("tmax", false)
        }

    /**
     * Entries must follow the descriptor's index order: entry 5 is the Boolean serializer for
     * omidFlag, 6 and 7 are String for omidpv and cur, and 8 is Int for tmax. A swap would pair an
     * element with the wrong serializer.
     */
    override fun childSerializers(): Array<KSerializer<*>> =
        arrayOf(
    DeviceSerializer,
    UserSerializer,
    AppSerializer,
    ImpressionSerializer,
    RegulationSerializer,
    BooleanSerializer,
    StringSerializer,
    StringSerializer,
    IntSerializer
    )

    override fun deserialize(decoder: Decoder): BidRequest {
        // Bit mask of the elements that were read, one bit per element index
        var seen = 0
        // The fields start as null, false or 0, so an element missing from the input reaches the
        // constructor with that value while its bit in seen stays clear.
        var device: Device? = null
        var user: User? = null
        var app: App? = null
        var imp: Impression? = null
        var regs: Regulation? = null
        var omidFlag = false
        var omidpv: String? = null
        var cur: String? = null
        var tmax = 0
        val structDecoder = decoder.beginStructure(descriptor)
        // A decoder in sequential mode hands over all elements in index order without reporting
        // indices, so all nine are read in turn and the mask is set to 511, which is 2^9 - 1 with
        // all nine bits on.
        if (structDecoder.decodeSequentially()) {
            device = structDecoder.decodeSerializableElement(descriptor, 0, DeviceSerializer, device)
            user = structDecoder.decodeSerializableElement(descriptor, 1, UserSerializer, user)
            app = structDecoder.decodeSerializableElement(descriptor, 2, AppSerializer, app)
            imp = structDecoder.decodeSerializableElement(descriptor, 3, ImpressionSerializer, imp)
            regs = structDecoder.decodeSerializableElement(descriptor, 4, RegulationSerializer, regs)
            omidFlag = structDecoder.decodeBooleanElement(descriptor, 5)
            omidpv = structDecoder.decodeStringElement(descriptor, 6)
            cur = structDecoder.decodeStringElement(descriptor, 7)
            tmax = structDecoder.decodeIntElement(descriptor, 8)
            seen = 511
        } else {
            // Otherwise the decoder reports element indices in the order the input holds them,
            // until DECODE_DONE. Each branch reads its element and sets bit 1 shl index; for
            // example, reading only imp and tmax leaves seen at 0x8 or 0x100 = 0x108.
            loop@ while (true) {
                when (val elementIndex = structDecoder.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> break@loop
                    0 -> {
                        // The value read so far is passed back as the previous value, so a
                        // repeated device key is decoded with the first result available. Its bit
                        // is already set and stays set.
                        device = structDecoder.decodeSerializableElement(descriptor, 0, DeviceSerializer, device)
                        seen = seen or 0x1
                    }
                    1 -> {
                        user = structDecoder.decodeSerializableElement(descriptor, 1, UserSerializer, user)
                        seen = seen or 0x2
                    }
                    2 -> {
                        app = structDecoder.decodeSerializableElement(descriptor, 2, AppSerializer, app)
                        seen = seen or 0x4
                    }
                    3 -> {
                        imp = structDecoder.decodeSerializableElement(descriptor, 3, ImpressionSerializer, imp)
                        seen = seen or 0x8
                    }
                    4 -> {
                        regs = structDecoder.decodeSerializableElement(descriptor, 4, RegulationSerializer, regs)
                        seen = seen or 0x10
                    }
                    5 -> {
                        omidFlag = structDecoder.decodeBooleanElement(descriptor, 5)
                        seen = seen or 0x20
                    }
                    6 -> {
                        omidpv = structDecoder.decodeStringElement(descriptor, 6)
                        seen = seen or 0x40
                    }
                    7 -> {
                        cur = structDecoder.decodeStringElement(descriptor, 7)
                        seen = seen or 0x80
                    }
                    8 -> {
                        tmax = structDecoder.decodeIntElement(descriptor, 8)
                        seen = seen or 0x100
                    }
                    else -> {
                        // An index above 8 is not in this descriptor and stops decoding here,
                        // before endStructure is reached.
                        throw UnknownFieldException(elementIndex)
                    }
                }
            }
        }
        // This closes the structure opened by beginStructure and has to come after the last
        // element is read.
        structDecoder.endStructure(descriptor)
        // The mask goes first, so the constructor learns which of the nine elements were actually
        // read. The arguments then follow element index order, and the trailing null fills the
        // last parameter.
        return BidRequest(
            seen,
            device,
            user,
            app,
            imp,
            regs,
            omidFlag,
            omidpv,
            cur,
            tmax,
            null
        )
    }

    /**
     * Encoding brackets BidRequest.write$Self between beginStructure and endStructure on the same
     * descriptor, so the elements are written inside one structure.
     */
    override fun serialize(encoder: Encoder, value: BidRequest) {
        val structEncoder = encoder.beginStructure(descriptor)
        BidRequest.`write$Self`(value, structEncoder, descriptor)
        structEncoder.endStructure(descriptor)
    }
}
