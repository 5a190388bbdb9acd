/*
 * Holds the core's process-wide ad state in one object: the registered SSP adapters, the current
 * SdkConfig, the in-house list, the country code, the ad cache and impression ids. Load paths read
 * the config through getAdUnitInfo, isRetryEnabled and isCacheEnabled, build each SSP request with
 * buildRequestExtras, and stamp requests with currentTimestamp. Other objects lock on adCache
 * itself while changing it. decrypt opens the AES-GCM payloads the ad server sends.
 */
package tech.jalvalor.core_sdk.core

import android.content.Context
import android.os.Bundle
import android.util.Base64
import tech.jalvalor.core_sdk.CrackleSdk
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import tech.jalvalor.core_sdk.ads.AdTimestamp
import tech.jalvalor.core_sdk.ssp.SSP

/**
 * The core's shared state: the registered SSPs, the current config and in-house list, the ad
 * cache, and the helpers every load path uses.
 */
object AdRequest {
    /** Registered SSP adapters by name ("3", "5", "10", "12", "17"; "13" is the in-house SSP). */
    @JvmField
    val sspMap: MutableMap<String, SSP> = ConcurrentHashMap()

    /** The current config; the built-in defaults until ConfigStore has loaded or fetched one. */
    @Volatile
    var sdkConfig: SdkConfig = SdkConfig()
        private set

    /** The in-house (SSP "13") ad list. */
    @Volatile
    @JvmField
    var SERVER_INFO: ServerInfo = ServerInfo()

    @JvmField
    val countryCode = AtomicReference("default")

    /** Loaded ads, highest eCPM first. */
    @JvmField
    val adCache: MutableList<CachedAd> = CopyOnWriteArrayList()

    /** Ads handed to an app that may go back into adCache when released unused. */
    @JvmField
    val reservedAds: MutableList<CachedAd> = CopyOnWriteArrayList()

    /** Request ids of banner and native ads that made an impression. */
    @JvmField
    val impressions = ConcurrentLinkedQueue<String>()

    /**
     * The only writer of sdkConfig, since its setter is private; the volatile field lets loads on
     * other threads see the new config on their next read.
     */
    fun updateConfig(config: SdkConfig) {
        sdkConfig = config
    }

    /** Whether a waterfall that found no ad is tried again (up to the unit's maxRetries). */
    fun isRetryEnabled(adUnitInfo: AdConfig): Boolean = adUnitInfo.maxRetries > 0

    /** Whether the next full-screen ad is loaded into the cache when one is shown or dismissed. */
    @Suppress("UNUSED_PARAMETER")
    fun isCacheEnabled(adUnitInfo: AdConfig): Boolean = sdkConfig.cacheEnabled

    /** The extras sent with an SSP load: who asks, the publisher id, the SSP order and the floor. */
    @Suppress("UNUSED_PARAMETER")
    fun buildRequestExtras(
        context: Context, ssp: SSP, sspAdUnitId: String, price: Double, sspSequence: String, isShow: Boolean,
        sspNames: List<String>
    ): Bundle = Bundle().apply {
        putString("request_agent", "crackle-core-" + CrackleSdk.CORE_VERSION)
        putString("x", sdkConfig.crackleId)
        putString("ssp_sequence", sspSequence)
        // For example, names ["3", "5"] become "3,5", and a price of 1.5 is sent as "1.5" (0.0 as
        // "0.0").
        putString("ssps", sspNames.joinToString(","))
        putString("floor", price.toString())
    }

    /** A new request id: the current time in ms, or one more than the last id when the clock has not moved on. */
    fun currentTimestamp(): String = AdTimestamp.currentTimestamp(this)

    /**
     * The ad unit config of [adFormat]. With an [adUnitId], the unit whose name or path equals it is
     * preferred; otherwise (or when none does) the first unit of the format. A format without a
     * unit gets an empty config.
     */
    fun getAdUnitInfo(adFormat: AdFormat, adUnitId: String?): AdConfig {
        // Example: with units u1 and u2 of the format, adUnitId "u2" picks u2, while "u9", "" or
        // null fall back to u1; a format with no units gets AdConfig(adFormat.key).
        val units = sdkConfig.entries.items.filter { it.name == adFormat.key }
        return (if (adUnitId.isNullOrEmpty()) null else units.firstOrNull { it.id == adUnitId || it.adUnitPath == adUnitId })
            ?: units.firstOrNull()
            ?: AdConfig(adFormat.key)
    }

    /**
     * Decrypts an ad server payload: [payload] is Base64 of a 12-byte IV followed by the AES-GCM
     * ciphertext and tag, [aesKey] Base64 of the raw key. A wrong key or a changed payload throws
     * AEADBadTagException.
     */
    fun decrypt(aesKey: String, payload: String): String {
        val key = Base64.decode(aesKey, Base64.NO_WRAP)
        val bytes = Base64.decode(payload, Base64.NO_WRAP)
        // A fresh Cipher per call, since a Cipher keeps state and cannot be shared between
        // threads.
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, bytes, 0, 12))
        // The tag is the last 16 bytes: a decoded payload of 100 bytes gives a 12-byte IV and 72
        // bytes of plaintext, and one shorter than 28 bytes cannot hold IV and tag and throws.
        return String(cipher.doFinal(bytes, 12, bytes.size - 12), Charsets.UTF_8)
    }
}
