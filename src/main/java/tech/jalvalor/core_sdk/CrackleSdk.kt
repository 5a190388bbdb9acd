package tech.jalvalor.core_sdk

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.runBlocking
import tech.jalvalor.core_sdk.core.AdRequest
import tech.jalvalor.core_sdk.core.ConfigStore
import tech.jalvalor.core_sdk.core.ErrorReporter
import tech.jalvalor.core_sdk.core.InitializedSsps
import tech.jalvalor.core_sdk.core.MainThreadRunner
import tech.jalvalor.core_sdk.ssp.SSP
import tech.jalvalor.ads.ZZS3
import tech.jalvalor.s3.ZZS17
import tech.jalvalor.s10.ZZS10

/** Called once the SDK has started (config loaded, SSPs started). */
fun interface CrackleInitCallback {
    fun onInitialized()
}

/**
 * The SDK's start. Every ad class calls [initialize]; the work runs once, off the caller's thread,
 * and each caller's callback is called once on the main thread when it is done.
 */
object CrackleSdk {
    const val CORE_VERSION = "1.2.4"

    /** The ad server's base URL (config, in-house ads and error reports), ending in "/". */
    @JvmStatic
    @Volatile
    var baseUrl: String = "https://ads-api.example/"

    /** The SSP adapters in this build, registered in AdRequest.sspMap under their names. */
    internal val adapters: MutableList<() -> SSP> = mutableListOf(
        { ZZS3.instance },
        { ZZS17.instance },
        { ZZS10.instance },
    )

    private val started = AtomicBoolean(false)

    /** Whether the app has started the SDK (and so has set [baseUrl]). */
    internal val isStarted: Boolean get() = started.get()
    private val pending = CopyOnWriteArrayList<CrackleInitCallback>()

    @Volatile
    private var done = false

    @JvmStatic
    fun initialize(context: Context, callback: CrackleInitCallback) {
        val isDone = synchronized(this) {
            if (!done) pending.add(callback)
            done
        }
        if (isDone) {
            MainThreadRunner.runOnMainThread { callback.onInitialized() }
            return
        }
        if (started.getAndSet(true)) return
        val appContext = context.applicationContext ?: context
        MainThreadRunner.runBackgroundTask { start(appContext) }
    }

    /** Lets a test start the SDK again in the same process. */
    internal fun reset() {
        synchronized(this) {
            started.set(false)
            done = false
            pending.clear()
        }
    }

    private fun start(context: Context) {
        try {
            val store = ConfigStore(context)
            runBlocking {
                AdRequest.updateConfig(store.getAdUnits())
                AdRequest.SERVER_INFO = store.getServerInfo()
                AdRequest.countryCode.set(store.getCountryCode(context))
                fetch(context, "core/config")?.let { store.saveApiConfig(it) }
                fetch(context, "core/inhouse")?.let { store.saveInHouseApi(it) }
            }
            startSsps(context)
        } catch (e: Throwable) {
            ErrorReporter.report(e.stackTraceToString(), "SDK_INIT_EXCEPTION")
        }
        val callbacks = synchronized(this) {
            done = true
            pending.toList().also { pending.clear() }
        }
        MainThreadRunner.runOnMainThread { callbacks.forEach { it.onInitialized() } }
    }

    /**
     * Registers every adapter of this build and starts it with its entry of SdkConfig.sspInits
     * ("name;appKey;classPath;initDelay"; an SSP without one starts with empty values).
     */
    private fun startSsps(context: Context) {
        val config = AdRequest.sdkConfig
        val inits = config.sspInits.items.map { it.split(";") }.associateBy { it[0] }
        adapters.forEach { factory ->
            try {
                val ssp = factory()
                AdRequest.sspMap[ssp.name] = ssp
                val entry = inits[ssp.name]
                ssp.init(
                    context,
                    entry?.getOrNull(1) ?: "",
                    entry?.getOrNull(2) ?: "",
                    entry?.getOrNull(3)?.toIntOrNull() ?: 0,
                    config.crackleId
                ) { InitializedSsps.add(ssp.name) }
                if (CrackleSettings.isVideoMuted == true) ssp.setAppVolume(context, 0.0)
            } catch (e: Throwable) {
                ErrorReporter.report(e.stackTraceToString(), "SSP_INIT_EXCEPTION")
            }
        }
    }

    /** GET [baseUrl] + [route] with the app and country; the body, or null when it failed. */
    private fun fetch(context: Context, route: String): String? = try {
        val query = "app=" + URLEncoder.encode(context.packageName, "UTF-8") +
            "&country=" + URLEncoder.encode(AdRequest.countryCode.get(), "UTF-8") +
            "&core=" + CORE_VERSION
        val connection = URL(baseUrl + route + "?" + query).openConnection() as HttpURLConnection
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        try {
            if (connection.responseCode == 200) connection.inputStream.bufferedReader().use { it.readText() }
            else null.also { ErrorReporter.report("HTTP ${connection.responseCode}", "SDK_FETCH_ERROR", route) }
        } finally {
            connection.disconnect()
        }
    } catch (e: Throwable) {
        ErrorReporter.report(e.stackTraceToString(), "SDK_FETCH_EXCEPTION", route)
        null
    }
}
