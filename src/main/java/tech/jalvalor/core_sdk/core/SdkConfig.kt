/*
 * Holds the SDK's settings as one immutable value that kotlinx.serialization can encode and
 * decode. Each property has a default, so a payload that omits a key decodes to that default. List
 * settings are wrapped in ListHolder, and urls, blockedKeys and allowedKeys start from
 * DefaultLists. shareEcpm has no field of its own: it returns prefetch, so the two always hold the
 * same value.
 */
package tech.jalvalor.core_sdk.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("tech.jalvalor.core_sdk.core.g3")
data class SdkConfig(
    @SerialName("a") val debug: Boolean = false,
    @SerialName("b") val entries: ListHolder<AdConfig> = ListHolder(),
    @SerialName("c") val delay: Long = 0L,
    @SerialName("d") val urls: ListHolder<String> = ListHolder.of(DefaultLists.defaultUrls()),
    @SerialName("e") val ttl: Long = 8640000000L,
    @SerialName("f") val cacheEnabled: Boolean = true,
    @SerialName("g") val forceRefresh: Boolean = false,
    @SerialName("h") val ratio: Double = 0.5,
    @SerialName("i") val retries: Int = 5,
    @SerialName("j") val tag: String = "0",
    @SerialName("k") val minWidth: Int = -1,
    @SerialName("l") val minHeight: Int = -1,
    @SerialName("m") val testMode: Boolean = false,
    @SerialName("n") val count: Int = 0,
    @SerialName("o") val prefetch: Boolean = false,
    @SerialName("p") val label: String = "",
    @SerialName("q") val offset: Long = 0L,
    @SerialName("r") val prefix: String = "",
    @SerialName("s") val crackleId: String = "0",
    @SerialName("t") val limit: Int = 0,
    @SerialName("u") val scale: Double = 1.0,
    @SerialName("w") val shuffle: Boolean = false,
    @SerialName("x") val suffix: String = "",
    @SerialName("y") val maxCount: Int = 5,
    @SerialName("z") val autoRefresh: Boolean = true,
    @SerialName("aa") val secure: Boolean = false,
    @SerialName("ab") val logging: Boolean = true,
    @SerialName("ac") val sspInits: ListHolder<String> = ListHolder.of(emptyList()),
    @SerialName("ad") val priority: Int = 0,
    @SerialName("ae") val weight: Int = 0,
    @SerialName("af") val slots: Int = 0,
    @SerialName("ag") val depth: Int = 0,
    @SerialName("ah") val batchSize: Int = 0,
    @SerialName("ai") val batchCount: Int = 0,
    @SerialName("aj") val blockedKeys: ListHolder<String> = ListHolder.of(DefaultLists.defaultKeys()),
    @SerialName("ak") val allowedKeys: ListHolder<String> = ListHolder.of(DefaultLists.defaultKeys()),
    @SerialName("al") val timerPosition: Int = 0,
    @SerialName("am") val timerTopMargin: Int = 0,
    @SerialName("an") val tags: ListHolder<String> = ListHolder(),
    @SerialName("ao") val maxAge: Int = 240
) {
    // An empty companion still lets extension functions be declared and called as SdkConfig.name.
    companion object

    /** Whether a loaded ad's eCPM is passed to the app's onAdLoaded (else 0.0). */
    val shareEcpm: Boolean get() = prefetch
}
