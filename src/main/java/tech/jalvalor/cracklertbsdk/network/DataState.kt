package tech.jalvalor.cracklertbsdk.network

/**
 * Result of one request: data is the (decrypted) answer body, null when there is no ad or no
 * answer; error tells why.
 */
data class DataState<T>(val data: T?, val error: String)
