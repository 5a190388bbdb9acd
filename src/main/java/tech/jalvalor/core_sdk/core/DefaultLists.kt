package tech.jalvalor.core_sdk.core

/**
 * Built-in values of the config lists, used until the ad server sends its own.
 */
object DefaultLists {
    /** Keywords sent with an ad unit's requests. */
    val keywords: List<String> = emptyList()

    /** Server URLs of SdkConfig.urls. */
    fun defaultUrls(): List<String> = emptyList()

    /** Keys of SdkConfig.blockedKeys/allowedKeys. */
    fun defaultKeys(): List<String> = emptyList()

    /** Entries of the two banner lists of SdkConfig. */
    fun defaultList(): List<String> = emptyList()
}
