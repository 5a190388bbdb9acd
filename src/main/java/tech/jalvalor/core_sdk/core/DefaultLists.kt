package tech.jalvalor.core_sdk.core

/**
 * Built-in values of the config lists, used until the ad server sends its own.
 */
object DefaultLists {
    /** The SSPs an ad unit may load from (AdConfig.enabledSsps) until the server sends its own. */
    val sspNames: List<String> = listOf("3", "17", "10", "5", "12")

    /** Server URLs of SdkConfig.urls. */
    fun defaultUrls(): List<String> = emptyList()

    /** Keys of SdkConfig.blockedKeys/allowedKeys. */
    fun defaultKeys(): List<String> = emptyList()

    /** Entries of the two banner lists of SdkConfig. */
    fun defaultList(): List<String> = emptyList()
}
