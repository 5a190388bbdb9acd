/*
 * Checks that a fully filled BidRequest comes back unchanged after JSON encoding, encryption,
 * decryption and decoding. The same key bytes go to both AesEncryptor and AesDecryptor, so the
 * test proves the two agree and that the serializer reads back what it wrote. Nearly every field
 * gets a distinct value, so fields swapped during encoding or decoding would show up as
 * inequality.
 */
package tech.jalvalor.cracklertbsdk

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.App
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.Banner
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.BannerFormat
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.BidRequest
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.Device
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.DeviceExtensions
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.Geo
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.Impression
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.Regulation
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.User
import tech.jalvalor.cracklertbsdk.core.data.network.service.ApiRequests
import tech.jalvalor.cracklertbsdk.core.domain.encryptor.AesDecryptor
import tech.jalvalor.cracklertbsdk.core.domain.encryptor.AesEncryptor

@RunWith(RobolectricTestRunner::class)
class RtbTransportTest {
    @Test
    fun aBidRequestSurvivesEncryptionAndItsSerializer() {
        val device = Device(
            Geo("USA", 60), 0, 1, "ua", 4, "make", "model", "Android", "15", "hw", 800, 480, 240, 1.5f, 1, "en",
            "carrier", "310-260", 2, "ifa", "sha1", "md5", DeviceExtensions(batteryLevel = 80, adCTR = 0.5f, airplaneMode = "0"), "cid"
        )
        val request = BidRequest(
            device, User("pub"), App("app", "pub"),
            Impression("1", Banner(320, 50, listOf(BannerFormat(320, 50))), "unit", 1.5, "USD", "2.2.20"),
            Regulation(1), true, "1.5.2", "USD", 500
        )
        val key = "AES_KEY_16_BYTES".encodeToByteArray()
        val wire = AesEncryptor(key).encrypt(ApiRequests.defaultJson.encodeToString(BidRequest.serializer(), request))
        val text = AesDecryptor(key).decrypt(wire)
        // The comparison covers the nested device, impression and regulation objects, so a field
        // that either side drops or alters fails here.
        assertEquals(request, ApiRequests.defaultJson.decodeFromString(BidRequest.serializer(), text))
        // The raw JSON text is also searched for these exact key names, so renaming a serialized
        // field fails this check even if the round trip still matches.
        assertEquals(true, text.contains("\"omidFlag\":true") && text.contains("\"connectiontype\":2"))
    }
}
