package tech.jalvalor.cracklertbsdk.ads

import java.io.File
import okhttp3.OkHttpClient
import okhttp3.Request
import tech.jalvalor.cracklertbsdk.vast.VastCompanion
import tech.jalvalor.cracklertbsdk.vast.VastIcon
import tech.jalvalor.cracklertbsdk.vast.VastParser
import tech.jalvalor.cracklertbsdk.vast.VastAd

/** Orders companions by the rank of their MIME type; unknown types last. */
class CompanionOrder(private val ranks: Map<String, Int>) : Comparator<VastCompanion> {
    override fun compare(a: VastCompanion, b: VastCompanion): Int =
        (ranks[a.mimeType] ?: Int.MAX_VALUE).compareTo(ranks[b.mimeType] ?: Int.MAX_VALUE)
}

/** Orders icons by the rank of their MIME type; unknown types last. */
class IconOrder(private val ranks: Map<String, Int>) : Comparator<VastIcon> {
    override fun compare(a: VastIcon, b: VastIcon): Int =
        (ranks[a.mimeType] ?: Int.MAX_VALUE).compareTo(ranks[b.mimeType] ?: Int.MAX_VALUE)
}

/** Parses the VAST markup of an MREC; null when it holds no ad or cannot be read. */
internal object ContentParser {
    suspend fun parse(adm: String): VastAd? = runCatching { VastParser(adm, 5).parse() }.getOrNull()
}

/**
 * Downloads one asset of an interstitial into the cache directory and records its file:// path
 * (video, icon or endCard), so the player can use the local copy.
 */
internal fun CacheAssetTask(url: String, assetType: String, ad: CrackleRtbInterstitialAd) {
    runCatching {
        val context = ad.appContext ?: return
        OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) return
            val file = File(context.cacheDir, "interstitial_${System.identityHashCode(ad)}_$assetType.${ad.guessExtension(url, assetType)}")
            file.outputStream().use { out -> out.write(response.body?.bytes() ?: return) }
            when (assetType) {
                "video" -> ad.localVideoPath = "file://${file.absolutePath}"
                "icon" -> ad.localIconPath = "file://${file.absolutePath}"
                "endCard" -> ad.localEndCardPath = "file://${file.absolutePath}"
            }
        }
    }
}
