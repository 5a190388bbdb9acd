/*
 * Defines one serializable configuration record whose properties are all val and all have
 * defaults, so any subset can be built in code or decoded. Each property is encoded under a short
 * key ("a" through "cf") and the type under the serial name "tech.jalvalor.core_sdk.core.g2", so
 * encoded payloads and the string form do not depend on the Kotlin property names. A property can
 * be renamed freely, but changing a @SerialName stops previously encoded data from decoding into
 * that property.
 */
package tech.jalvalor.core_sdk.core

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, any key absent from the input takes the default shown here. For example, input
 * holding only "a" yields floorPrice 0.01, floorReduction 0.2, waterfallSize 5 and maxRetries -1.
 * The list defaults are evaluated for each new instance. Each construction wraps a fresh
 * CopyOnWriteArrayList, copied from DefaultLists.sspNames or from six tens, so two default-built
 * instances never hold the same list object. The generated equals, hashCode and copy cover every
 * constructor property, including the lists, while toString is overridden below.
 */
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.g2")
data class AdConfig(
    @SerialName("a") val name: String = "",
    @SerialName("b") val id: String = "",
    @SerialName("c") val adUnitPath: String = "",
    @SerialName("d") val description: String = "",
    @SerialName("e") val label: String = "",
    @SerialName("f") val floorPrice: Double = 0.01,
    @SerialName("g") val floorReduction: Double = 0.2,
    @SerialName("h") val enabledSsps: ListHolder<String> = ListHolder(CopyOnWriteArrayList(DefaultLists.sspNames)),
    @SerialName("i") val sizes: ListHolder<Int> = ListHolder(CopyOnWriteArrayList(listOf(10, 10, 10, 10, 10, 10))),
    @SerialName("j") val width: Int = 0,
    @SerialName("k") val height: Int = 0,
    @SerialName("l") val maxRetries: Int = -1,
    @SerialName("m") val limit: Int = -1,
    @SerialName("n") val url: String = "",
    @SerialName("o") val priority: Int = 1,
    @SerialName("p") val weight: Int = 1,
    @SerialName("q") val sspConfigs: ListHolder<AdUnitSetting> = ListHolder(),
    @SerialName("r") val concurrency: Int = 1,
    @SerialName("s") val auctionType: Int = 0,
    @SerialName("t") val version: Int = 1,
    @SerialName("u") val useDynamicFloor: Boolean = false,
    @SerialName("v") val level: Int = 0,
    @SerialName("w") val collapsibleEnabled: Boolean = true,
    @SerialName("x") val token: String = "",
    @SerialName("z") val retention: Int = 0,
    @SerialName("aa") val loadOptions: Int = 1,
    @SerialName("ab") val showOptions: Int = 1,
    @SerialName("ac") val iconScale: Int = 1,
    @SerialName("ad") val titleScale: Int = 1,
    @SerialName("ae") val bodyScale: Int = 1,
    @SerialName("af") val clickUrl: String = "",
    @SerialName("ag") val retryCount: Int = 1,
    @SerialName("ah") val appId: String = "",
    @SerialName("ai") val pageSize: Int = 1,
    @SerialName("aj") val unitRef: String = "",
    @SerialName("ak") val cacheSize: Int = 1,
    @SerialName("al") val excludedIds: ListHolder<Int> = ListHolder(),
    @SerialName("am") val bidFloors: ListHolder<Double> = ListHolder(),
    @SerialName("an") val mediation: String = "",
    @SerialName("ao") val sessionLimit: Int = 0,
    @SerialName("aq") val loadTimeout: Long = 0L,
    @SerialName("at") val waterfallSize: Int = 5,
    @SerialName("au") val batchOffset: Int = 0,
    @SerialName("av") val region: String = "",
    @SerialName("aw") val maxDepth: Int = 1,
    @SerialName("ax") val minSamples: Int = 0,
    @SerialName("ay") val sampleCount: Int = 0,
    @SerialName("az") val sampleRate: Int = 0,
    @SerialName("ba") val ctrWeight: Double = 0.0,
    @SerialName("bb") val cpmWeight: Double = 0.0,
    @SerialName("bc") val ecpmWeight: Double = 0.0,
    @SerialName("bd") val fillWeight: Double = 0.0,
    @SerialName("be") val viewWeight: Double = 0.0,
    @SerialName("bf") val clickWeight: Double = 0.01,
    @SerialName("bg") val trackingEnabled: Boolean = true,
    @SerialName("bh") val bidScale: Double = 0.0,
    @SerialName("bi") val headline: String = "",
    @SerialName("bj") val body: String = "",
    @SerialName("bk") val caption: String = "",
    @SerialName("bl") val footer: String = "",
    @SerialName("bm") val ctaText: String = "",
    @SerialName("bn") val privacyUrl: String = "",
    @SerialName("bo") val logoUrl: String = "",
    @SerialName("bp") val iconUrl: String = "",
    @SerialName("bq") val imageUrl: String = "",
    @SerialName("br") val videoUrl: String = "",
    @SerialName("bs") val trackingUrl: String = "",
    @SerialName("bt") val impressionUrl: String = "",
    @SerialName("bu") val clickTracker: String = "",
    @SerialName("bv") val errorUrl: String = "",
    @SerialName("bw") val closeText: String = "",
    @SerialName("bx") val skipText: String = "",
    @SerialName("cc") val extraJson: String = "",
    @SerialName("cd") val debugMode: Boolean = false,
    @SerialName("ce") val testMode: Boolean = false,
    @SerialName("cf") val loggingEnabled: Boolean = false,
) {
    // Although empty, this companion is where the serialization plugin places serializer(), so
    // callers can write AdConfig.serializer(). Extension functions can also be declared on
    // AdConfig.Companion. For a default instance, the toString below produces "g2(a=, b=, c=, d=,
    // e=, f=0.01, g=0.2, ...". Empty string fields therefore show nothing after the equals sign,
    // so an empty value and a missing one look the same in logs.
    companion object {}

    // String form uses the serialized key names.
    override fun toString(): String =
        "g2(a=$name, b=$id, c=$adUnitPath, d=$description, e=$label, f=$floorPrice, g=$floorReduction, " +
            "h=$enabledSsps, i=$sizes, j=$width, k=$height, l=$maxRetries, m=$limit, n=$url, o=$priority, " +
            "p=$weight, q=$sspConfigs, r=$concurrency, s=$auctionType, t=$version, u=$useDynamicFloor, v=$level, w=$collapsibleEnabled, " +
            "x=$token, z=$retention, aa=$loadOptions, ab=$showOptions, ac=$iconScale, ad=$titleScale, " +
            "ae=$bodyScale, af=$clickUrl, ag=$retryCount, ah=$appId, ai=$pageSize, aj=$unitRef, " +
            "ak=$cacheSize, al=$excludedIds, am=$bidFloors, an=$mediation, ao=$sessionLimit, aq=$loadTimeout, " +
            "at=$waterfallSize, au=$batchOffset, av=$region, aw=$maxDepth, ax=$minSamples, ay=$sampleCount, " +
            "az=$sampleRate, ba=$ctrWeight, bb=$cpmWeight, bc=$ecpmWeight, bd=$fillWeight, be=$viewWeight, " +
            "bf=$clickWeight, bg=$trackingEnabled, bh=$bidScale, bi=$headline, bj=$body, bk=$caption, " +
            "bl=$footer, bm=$ctaText, bn=$privacyUrl, bo=$logoUrl, bp=$iconUrl, bq=$imageUrl, br=$videoUrl, " +
            "bs=$trackingUrl, bt=$impressionUrl, bu=$clickTracker, bv=$errorUrl, bw=$closeText, " +
            "bx=$skipText, cc=$extraJson, cd=$debugMode, ce=$testMode, cf=$loggingEnabled)"
}
