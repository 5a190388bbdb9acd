/*
 * Runs one blocking HTTP request and returns its text answer as a DataState. UrlFetch uses it for
 * plain GETs and turns a missing body into an empty string.
 */
package tech.jalvalor.cracklertbsdk.network

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import tech.jalvalor.cracklertbsdk.core.domain.encryptor.AesDecryptor
import tech.jalvalor.cracklertbsdk.core.domain.encryptor.AesEncryptor

/**
 * One blocking HTTP call. The body is encrypted when an encrypter is given and gzipped when the
 * headers say Content-Encoding: gzip; a gzip answer is unzipped and, with a decrypter, decrypted.
 * 204 means no ad (data null); any other non-2xx answer throws.
 */
internal class RequestBlock(
    private val fullUrl: String,
    private val method: String,
    private val queryParams: Map<String, String>?,
    private val headers: Map<String, String>?,
    private val body: Any?,
    private val encrypter: AesEncryptor?,
    private val decrypter: AesDecryptor?
) {
    fun invoke(): DataState<String> {
        // Each key and value is URL-encoded as a UTF-8 form value and the pairs are joined with &,
        // so {q: "a b"} becomes q=a+b. A null or empty map leaves the URL without a query.
        val query = queryParams?.entries?.joinToString("&") {
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
        }
        val url = if (query.isNullOrEmpty()) fullUrl else "$fullUrl?$query"
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            // Connect and read each time out after 10 seconds. A timeout is thrown out of invoke
            // rather than returned as a DataState.
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            headers?.forEach { (key, value) -> connection.setRequestProperty(key, value) }
            if (body != null) {
                // Encryption happens before gzip, so the wire body is gzip(encrypt(text)) and the
                // receiver must unzip before decrypting.
                val text = body.toString().let { encrypter?.encrypt(it) ?: it }
                var bytes = text.encodeToByteArray()
                // The lookup is exact and case-sensitive on both name and value. A
                // "content-encoding" key or a "GZIP" value sends the bytes unzipped.
                if (headers?.get("Content-Encoding") == "gzip") {
                    val zipped = ByteArrayOutputStream()
                    // use closes the gzip stream, which writes its trailer; reading zipped before
                    // that would give a truncated stream.
                    GZIPOutputStream(zipped).use { it.write(bytes) }
                    bytes = zipped.toByteArray()
                }
                connection.doOutput = true
                connection.outputStream.use { it.write(bytes) }
            }
            // Reading responseCode sends the request and waits for the status.
            val code = connection.responseCode
            // 204 is checked before the 2xx range so that "no ad" returns null data without
            // reading a body.
            if (code == HttpURLConnection.HTTP_NO_CONTENT) return DataState(null, "No content")
            if (code !in 200..299) throw IOException("HTTP $code from $fullUrl")
            // Unzipping depends on the answer's Content-Encoding, not on the headers this request
            // sent.
            val stream = if (connection.contentEncoding == "gzip") GZIPInputStream(connection.inputStream) else connection.inputStream
            val text = stream.use { it.readBytes().decodeToString() }
            // An empty 2xx body also counts as no data. Without a decrypter the raw text is
            // returned.
            if (text.isEmpty()) return DataState(null, "Empty body")
            return DataState(decrypter?.decrypt(text) ?: text, "")
        } finally {
            // Runs on every path, including the early returns and thrown errors.
            connection.disconnect()
        }
    }
}

/** Plain GET of a tracking URL; returns the answer body. */
internal fun UrlFetch(url: URL): String =
    RequestBlock(url.toString(), "GET", null, null, null, null, null).invoke().data ?: ""
