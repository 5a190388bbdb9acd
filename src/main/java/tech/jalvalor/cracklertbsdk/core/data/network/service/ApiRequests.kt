/*
 * Sends the SDK's two POST calls, bid requests and error-log batches, through ApiClient.request.
 * Each call serializes its model with kotlinx.serialization and re-parses the string into an
 * org.json object or array. It passes that value, a fixed header map and an AES encryptor built
 * from the shared key bytes. Only the bid call also adds an Ad-Format-Type header and a decryptor.
 * Endpoint URLs are rebuilt from CrackleRtbSdk.baseUrl on every call.
 */
package tech.jalvalor.cracklertbsdk.core.data.network.service

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.json.JSONArray
import org.json.JSONObject
import tech.jalvalor.cracklertbsdk.adFormatType
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.BidRequest
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.ErrorLog
import tech.jalvalor.cracklertbsdk.core.domain.encryptor.AesDecryptor
import tech.jalvalor.cracklertbsdk.core.domain.encryptor.AesEncryptor
import tech.jalvalor.cracklertbsdk.CrackleRtbSdk
import tech.jalvalor.cracklertbsdk.network.ApiClient
import tech.jalvalor.cracklertbsdk.network.DataState

internal object ApiRequests {
    // The base URL is the CrackleRtbSdk.baseUrl setting, read at call time
    private val API_BID_REQUEST_URL get() = CrackleRtbSdk.baseUrl + "getBid/v3"
    private val API_ERROR_LOGS_URL get() = CrackleRtbSdk.baseUrl + "logger/v2"

    /**
     * With encodeDefaults, properties left at their default values still appear in request bodies.
     */
    val defaultJson = Json { encodeDefaults = true }
    /**
     * Accepts keys that the models do not declare, and relaxed JSON syntax.
     */
    val lenientJson = Json { ignoreUnknownKeys = true; isLenient = true }

    // Key shared by the request encryptor and the response decryptor
    private  val keyBytes = "AES_KEY_16_BYTES".encodeToByteArray()

    /**
     * The adFormat integer only feeds the Ad-Format-Type header through adFormatType; the result
     * is whatever DataState ApiClient.request returns.
     */
    suspend fun postBidRequest(adFormat: Int, request: BidRequest): DataState<String> {

        val headerMap = mapOf(
            "Content-Type" to "application/json",
            "Accept" to "application/json",
            "Accept-Encoding" to "gzip",
            "Content-Encoding" to "gzip",
            "Connection" to "close",
            "Ad-Format-Type" to adFormatType(adFormat),
        )

        val requestDataString = defaultJson.encodeToString(BidRequest.serializer(), request)
        // The JSON string is parsed again into an org.json JSONObject, the form handed to
        // ApiClient.request.
        val jsonParser = JSONObject(requestDataString)

        // The encryptor and the decryptor are created anew for each call from the same keyBytes.
        return ApiClient.request(API_BID_REQUEST_URL, "POST", headerMap, null, jsonParser, AesEncryptor(keyBytes), AesDecryptor(keyBytes))
    }

    suspend fun postErrorLogs(errors: List<ErrorLog>): DataState<String> {
        val headerMap = mapOf(
            "Content-Type" to "application/json",
            "Accept" to "application/json",
            "Accept-Encoding" to "gzip",
            "Content-Encoding" to "gzip",
            "Connection" to "close",
        )

        val requestDataString = defaultJson.encodeToString(ListSerializer(ErrorLog.serializer()), errors)
        // An empty error list still serializes to [] and is posted as an empty array.
        val jsonParser = JSONArray(requestDataString)
        // Only an encryptor is passed here, with no decryptor.
        return ApiClient.request(API_ERROR_LOGS_URL, "POST", headerMap, null, jsonParser, AesEncryptor(keyBytes))
    }
}
