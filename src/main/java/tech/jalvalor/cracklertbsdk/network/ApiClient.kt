/*
 * Performs one HTTP request on the IO dispatcher by building a RequestBlock from the arguments and
 * invoking it. The resulting DataState is returned to the suspended caller, and the encrypter and
 * decrypter are passed through unchanged.
 */
package tech.jalvalor.cracklertbsdk.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tech.jalvalor.cracklertbsdk.core.domain.encryptor.AesDecryptor
import tech.jalvalor.cracklertbsdk.core.domain.encryptor.AesEncryptor

internal object ApiClient {
    suspend fun request(
        fullUrl: String,
        method: String,
        headers: Map<String, String>? = null,
        queryParams: Map<String, String>? = null,
        body: Any? = null,
        encrypter: AesEncryptor? = null,
        decrypter: AesDecryptor? = null
    ): DataState<String> = withContext(Dispatchers.IO) {
        // Named arguments keep the different parameter order of this signature, with headers
        // before queryParams, from mismatching the fields.
        RequestBlock(
            fullUrl = fullUrl,
            method = method,
            queryParams = queryParams,
            headers = headers,
            body = body,
            encrypter = encrypter,
            decrypter = decrypter
        ).invoke()
    }
}
