package tech.jalvalor.core_sdk

/**
 * An error reported to the app's listeners: a code and a readable message.
 */
data class AdsError(val code: Int, val message: String)
