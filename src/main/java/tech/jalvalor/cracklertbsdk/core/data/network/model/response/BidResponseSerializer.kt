/*
 * Serializes BidResponse to and from a structure of 17 snake_case elements, from winner_price at
 * index 0 to custom_params at index 16. The descriptor, childSerializers, deserialize and
 * serialize all share this index numbering, so adding or reordering a field means changing all
 * four together. Decoding collects values into locals and then calls the BidResponse constructor
 * by position, while encoding reads the model's own property names. The file-level suppression and
 * the opt-in let the code use library members such as PluginGeneratedSerialDescriptor.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package tech.jalvalor.cracklertbsdk.core.data.network.model.response

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectSerializer

/**
 * Implements GeneratedSerializer because the object passes itself into its own descriptor, which
 * then asks it for childSerializers.
 */
@OptIn(InternalSerializationApi::class)
object BidResponseSerializer : GeneratedSerializer<BidResponse> {
  // Only custom_params is optional; every other element is required
  override val descriptor: SerialDescriptor =
    PluginGeneratedSerialDescriptor("tech.jalvalor.cracklertbsdk.core.data.network.model.response.BidResponse", this, 17).apply {
      // The order of addElement calls sets each element's index, so winner_price is 0,
      // winner_ad_markup is 1, and so on; the second argument says whether the element is
      // optional.
      addElement("winner_price", false)
      addElement("winner_ad_markup", false)
      addElement("winner_curr", false)
      addElement("winner_demand_partner", false)
      addElement("creative_width", false)
      addElement("creative_height", false)
      addElement("click_url", false)
      addElement("imp_url", false)
      addElement("q1_url", false)
      addElement("q2_url", false)
      addElement("q3_url", false)
      addElement("q4_url", false)
      addElement("exp_time", false)
      addElement("log_flag", false)
      addElement("rwd_url", false)
      addElement("viewability_url", false)
      // Index 16, the only element flagged optional.
      addElement("custom_params", true)
    }

  /**
   * Element serializers listed in descriptor index order, which the descriptor uses to build its
   * element descriptors; entry 4 must be Int because creative_width is element 4, and entry 16
   * accepts a JSON object or null.
   */
  override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
          Double.serializer(),
          String.serializer(),
          String.serializer(),
          String.serializer(),
          Int.serializer(),
          Int.serializer(),
          String.serializer(),
          String.serializer(),
          String.serializer(),
          String.serializer(),
          String.serializer(),
          String.serializer(),
          Int.serializer(),
          Int.serializer(),
          String.serializer(),
          String.serializer(),
          JsonObjectSerializer.nullable
      )

  override fun deserialize(decoder: Decoder): BidResponse = decoder.decodeStructure(descriptor) {
      // These are starting values, returned unchanged for any element the input never supplies;
      // for example, a response without exp_time yields expTime 0.
      var winnerPrice = 0.0
      var winnerAdMarkup = ""
      var winnerCurr = ""
      var winnerDemandPartner = ""
      var creativeWidth = 0
      var creativeHeight = 0
      var clickUrl = ""
      var impUrl = ""
      var q1Url = ""
      var q2Url = ""
      var q3Url = ""
      var q4Url = ""
      var expTime = 0
      var logFlag = 0
      var rwdUrl = ""
      var viewabilityUrl = ""
      var customParams: JsonObject? = null
      // When the decoder reports that elements arrive in descriptor order, each index from 0 to 16
      // is read once, in turn, with no index lookup.
      if (decodeSequentially()) {
          winnerPrice = decodeDoubleElement(descriptor, 0)
          winnerAdMarkup = decodeStringElement(descriptor, 1)
          winnerCurr = decodeStringElement(descriptor, 2)
          winnerDemandPartner = decodeStringElement(descriptor, 3)
          creativeWidth = decodeIntElement(descriptor, 4)
          creativeHeight = decodeIntElement(descriptor, 5)
          clickUrl = decodeStringElement(descriptor, 6)
          impUrl = decodeStringElement(descriptor, 7)
          q1Url = decodeStringElement(descriptor, 8)
          q2Url = decodeStringElement(descriptor, 9)
          q3Url = decodeStringElement(descriptor, 10)
          q4Url = decodeStringElement(descriptor, 11)
          expTime = decodeIntElement(descriptor, 12)
          logFlag = decodeIntElement(descriptor, 13)
          rwdUrl = decodeStringElement(descriptor, 14)
          viewabilityUrl = decodeStringElement(descriptor, 15)
          // No earlier value exists on this path, so null is passed as the previous value.
          customParams = decodeNullableSerializableElement(descriptor, 16, JsonObjectSerializer, null)
      } else {
          while (true) {
              // Otherwise the decoder names each element by index as it meets it, in any order; -1
              // ends the structure, and an index outside 0..16 raises UnknownFieldException.
              when (val index = decodeElementIndex(descriptor)) {
                  0 -> winnerPrice = decodeDoubleElement(descriptor, 0)
                  1 -> winnerAdMarkup = decodeStringElement(descriptor, 1)
                  2 -> winnerCurr = decodeStringElement(descriptor, 2)
                  3 -> winnerDemandPartner = decodeStringElement(descriptor, 3)
                  4 -> creativeWidth = decodeIntElement(descriptor, 4)
                  5 -> creativeHeight = decodeIntElement(descriptor, 5)
                  6 -> clickUrl = decodeStringElement(descriptor, 6)
                  7 -> impUrl = decodeStringElement(descriptor, 7)
                  8 -> q1Url = decodeStringElement(descriptor, 8)
                  9 -> q2Url = decodeStringElement(descriptor, 9)
                  10 -> q3Url = decodeStringElement(descriptor, 10)
                  11 -> q4Url = decodeStringElement(descriptor, 11)
                  12 -> expTime = decodeIntElement(descriptor, 12)
                  13 -> logFlag = decodeIntElement(descriptor, 13)
                  14 -> rwdUrl = decodeStringElement(descriptor, 14)
                  15 -> viewabilityUrl = decodeStringElement(descriptor, 15)
                  // The current customParams is passed as the previous value, so a repeated
                  // custom_params key is handed the value read before it.
                  16 -> customParams = decodeNullableSerializableElement(descriptor, 16, JsonObjectSerializer, customParams)
                  -1 -> break
                  else -> throw UnknownFieldException(index)
              }
          }
      }
      // Arguments are positional and must follow the BidResponse constructor's parameter order,
      // which lines up with indices 0 to 16.
      return@decodeStructure BidResponse(winnerPrice, winnerAdMarkup, winnerCurr, winnerDemandPartner, creativeWidth, creativeHeight, clickUrl, impUrl, q1Url, q2Url, q3Url, q4Url, expTime, logFlag, rwdUrl, viewabilityUrl, customParams)   }

  /**
   * Writes all 17 elements in index order, taking values from the model's property names; for
   * example, price goes out as winner_price and clickTracker as click_url.
   */
  override fun serialize(encoder: Encoder, value: BidResponse) = encoder.encodeStructure(descriptor) {
      encodeDoubleElement(descriptor, 0, value.price)
      encodeStringElement(descriptor, 1, value.adm)
      encodeStringElement(descriptor, 2, value.cur)
      encodeStringElement(descriptor, 3, value.demandPartner)
      encodeIntElement(descriptor, 4, value.creativeWidth)
      encodeIntElement(descriptor, 5, value.creativeHeight)
      encodeStringElement(descriptor, 6, value.clickTracker)
      encodeStringElement(descriptor, 7, value.impressionTracker)
      encodeStringElement(descriptor, 8, value.firstQuarterTracker)
      encodeStringElement(descriptor, 9, value.secondQuarterTracker)
      encodeStringElement(descriptor, 10, value.thirdQuarterTracker)
      encodeStringElement(descriptor, 11, value.fourthQuarterTracker)
      encodeIntElement(descriptor, 12, value.expiryTime)
      encodeIntElement(descriptor, 13, value.logEnabled)
      encodeStringElement(descriptor, 14, value.rewardedUrl)
      encodeStringElement(descriptor, 15, value.viewabilityUrl)
      // Passed even when customParams is null; whether a null is actually written depends on the
      // encoder's settings.
      encodeNullableSerializableElement(descriptor, 16, JsonObjectSerializer, value.customParams)
  }
}
