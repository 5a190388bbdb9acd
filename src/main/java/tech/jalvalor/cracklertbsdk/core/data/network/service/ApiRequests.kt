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
import tech.jalvalor.cracklertbsdk.core.domain.manager.BidRequestContinuation
import tech.jalvalor.cracklertbsdk.network.ApiClient

internal object ApiRequests {
    private const val BASE_URL = "https://ads-api.example/"
    private const val API_BID_REQUEST_URL = BASE_URL + "getBid/v3"
    private const val API_ERROR_LOGS_URL = BASE_URL + "logger/v2"

    /**
     * encodeDefaults makes properties that still hold their default values appear in the request
     * body.
     */
    val defaultJson = Json { encodeDefaults = true }
    /**
     * Responses may carry keys that no model declares, and those keys are skipped. isLenient also
     * accepts loosely formatted JSON.
     */
    val lenientJson = Json { ignoreUnknownKeys = true; isLenient = true }

    // Key shared by the request encryptor and the response decryptor
    private  val keyBytes = "AES_KEY_16_BYTES".encodeToByteArray()

    fun postBidRequest(adFormat: Int, request: BidRequest, bidRequestContinuation: BidRequestContinuation): Any? {

        val headerMap = mapOf(
            "Content-Type" to "application/json",
            "Accept" to "application/json",
            "Accept-Encoding" to "gzip",
            "Content-Encoding" to "gzip",
            "Connection" to "close",
            "Ad-Format-Type" to adFormatType(adFormat),
        )

        // ApiClient takes the body as an org.json object, so the kotlinx string is parsed a second
        // time.
        val requestDataString = defaultJson.encodeToString(BidRequest.serializer(), request)
        val jsonParser = JSONObject(requestDataString)

        // A new encryptor and decryptor are built from the same key on every call.
        return ApiClient.instance(API_BID_REQUEST_URL, "POST", headerMap, jsonParser, AesEncryptor(keyBytes), AesDecryptor(keyBytes), bidRequestContinuation)
    }

    suspend fun postErrorLogs(errors: List<ErrorLog>): Any? {
        val headerMap = mapOf(
            "Content-Type" to "application/json",
            "Accept" to "application/json",
            "Accept-Encoding" to "gzip",
            "Content-Encoding" to "gzip",
            "Connection" to "close",
        )

        val requestDataString = defaultJson.encodeToString(ListSerializer(ErrorLog.serializer()), errors)
        // The body is a top-level list, so it is parsed as a JSONArray rather than a JSONObject.
        val jsonParser = JSONArray(requestDataString)
        // Only an encryptor is passed here, with no decryptor and no continuation.
        return ApiClient.instance(API_ERROR_LOGS_URL, "POST", headerMap, jsonParser, AesEncryptor(keyBytes))
    }
}
