/*
 * Gathers the services SSP adapters call into the core. report logs every error and, once the SDK
 * has started, posts it from the background pool to the ad server. awaitReady polls an adapter's
 * readiness check, and cacheAd stores a loaded ad in AdRequest.adCache. showFullScreenAd passes
 * the ad to CrackleFullScreenActivity through that activity's static fields. setA fills a per-SSP
 * map that getMediationInfo reads back, and the field b goes into every report.
 */
package tech.jalvalor.core_sdk.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.ViewGroup
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.ads.CrackleFullScreenActivity
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

/**
 * The core's shared services for the SSP adapters: error reports to the ad server, the ad cache
 * insert, the readiness wait, impressions, the full-screen launcher and the mediation info a
 * mediation host records.
 */
object ErrorReporter {
    private const val TAG = "CrackleSdk"

    /** Mediation info per key "<ssp name>_ra". */
    private val mediationInfo = ConcurrentHashMap<String, MediationInfo>()

    /** The mediation host's id ("2" = LevelPlay); "" when the app calls the SDK directly. */
    @JvmStatic
    var b: String = ""

    /**
     * Sends an error report to the ad server's log route, off the calling thread. [tag] is a query
     * string ("ssp=s5&core=1.2.4&...") or an upper-case code; [code] tells apart several reports
     * of one place. Reports are sent once the app has started the SDK. Never throws.
     */
    @JvmStatic
    @JvmOverloads
    fun report(message: String, tag: String, code: String = "") {
        // Logged before the start check, so reports made before the SDK starts still reach logcat.
        Log.w(TAG, "$tag $code $message")
        if (!CrackleSdk.isStarted) return
        try {
            // The base URL is read once on the calling thread; the outer catch covers that read
            // and a rejected task.
            val base = CrackleSdk.baseUrl
            MainThreadRunner.runBackgroundTask {
                try {
                    // Example: tag "CACHE_AD_EXCEPTION", an empty code and b "2" give
                    // "tag=CACHE_AD_EXCEPTION&code=&m=2".
                    val query = "tag=" + enc(tag) + "&code=" + enc(code) + "&m=" + enc(b)
                    val connection = URL(base + "core/log?" + query).openConnection() as HttpURLConnection
                    connection.requestMethod = "POST"
                    connection.connectTimeout = 10_000
                    connection.readTimeout = 10_000
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8")
                    // The message goes as the POST body in UTF-8.
                    connection.outputStream.use { it.write(message.toByteArray()) }
                    // Reading the response code makes the request complete; the value is ignored.
                    connection.responseCode
                    connection.disconnect()
                } catch (_: Throwable) {
                }
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Form encoding keeps a query-string tag as one value: "ssp=s5&core=1.2.4" becomes
     * "ssp%3Ds5%26core%3D1.2.4", and spaces become "+".
     */
    private fun enc(value: String) = URLEncoder.encode(value, "UTF-8")

    /** Records what a mediation host knows about one SSP. */
    @JvmStatic
    fun setA(key: String, info: MediationInfo) {
        // A later call for the same key replaces the earlier info. Keys need the "_ra" suffix:
        // setA("5_ra", info) is what getMediationInfo("5") finds.
        mediationInfo[key] = info
    }

    /** What the mediation host recorded for the SSP named [sspName], if anything. */
    @JvmStatic
    fun getMediationInfo(sspName: String): MediationInfo? = mediationInfo["${sspName}_ra"]

    /**
     * Puts a loaded ad into AdRequest.adCache (highest eCPM first). It stays valid for
     * [ttlMinutes]; [requestId] ties it to the load request that asked for it ("" when none).
     */
    @JvmStatic
    fun cacheAd(
        context: Context,
        sspName: String,
        adFormat: AdFormat,
        ad: Any,
        ttlMinutes: Int,
        adUnitId: String,
        crackleAd: CrackleAd,
        requestId: String
    ) {
        try {
            // Expiry is now plus the TTL: 30 minutes adds 1,800,000 ms.
            val cached = CachedAd(
                ad, sspName, adFormat, adUnitId, crackleAd, requestId,
                System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(ttlMinutes.toLong()),
                AdRequest.getAdUnitInfo(adFormat, adUnitId)
            )
            // Under the lock that take, putBack and BidNotifier.sendLoss also hold, so the add and
            // the sort happen as one step.
            synchronized(AdRequest.adCache) {
                AdRequest.adCache.add(cached)
                AdRequest.adCache.sortWith(compareByDescending { it.adInfo.eCpm })
            }
        } catch (e: Throwable) {
            // A failure drops the ad and is reported; the adapter never sees the throw.
            report(e.stackTraceToString(), "CACHE_AD_EXCEPTION")
        }
    }

    /** Whether adapters wait for a loaded ad to report ready before counting it as loaded. */
    @JvmStatic
    fun isReadyCheckEnabled(): Boolean = true

    /**
     * Checks [checkBlock] on the main thread once a second for up to [timeoutSeconds]. Ready: [successBlock] then
     * [trueBlock]. Not ready in time: [failureBlock] then [falseBlock]. [url] tags the report sent
     * when the wait runs out.
     */
    @JvmStatic
    fun awaitReady(
        url: String,
        timeoutSeconds: Int,
        checkBlock: () -> Boolean,
        successBlock: () -> Unit,
        failureBlock: () -> Unit,
        trueBlock: () -> Unit,
        falseBlock: () -> Unit
    ) {
        // Shared by the check and timeout blocks; both run on the main thread, so at most one of
        // the success or failure pairs runs.
        val ready = AtomicBoolean(false)
        // With a timeout of 3 the checks run at 0, 1 and 2 s and the failure at 3 s; a timeout of
        // 0 fails at once without a check.
        MainThreadRunner.runRepeatingTaskUntil(
            0L, 1L, TimeUnit.SECONDS, timeoutSeconds,
            { ready.get() },
            {
                MainThreadRunner.runOnMainThread {
                    if (!ready.get() && checkBlock()) {
                        ready.set(true)
                        successBlock()
                        trueBlock()
                    }
                }
            },
            {
                MainThreadRunner.runOnMainThread {
                    // compareAndSet fails after a check has set ready, so a late timeout cannot
                    // undo a success.
                    if (ready.compareAndSet(false, true)) {
                        report("not ready after ${timeoutSeconds}s", url)
                        failureBlock()
                        falseBlock()
                    }
                }
            }
        )
    }

    /** Records the impression of the banner or native ad loaded by request [requestId]. */
    @JvmStatic
    fun trackImpression(requestId: String) {
        // Each call appends, so duplicates are kept.
        AdRequest.impressions.add(requestId)
    }

    /** Logs a network's response info for a load (debug output only). */
    @JvmStatic
    fun logResponse(responseInfo: String, context: Context) {
        // The context supplies only the package name for the log line.
        Log.d(TAG, "${context.packageName}: $responseInfo")
    }

    /**
     * Shows a full-screen ad in CrackleFullScreenActivity: either [nativeAdView] (a rendered
     * native ad, with a close timer of [refreshPosition] seconds) or [showAction], which the
     * activity calls with itself so the network can show its own ad. [interstitialAd] is torn down
     * when the activity closes (a CrackleNativeAd through its SSP, or a WebView).
     */
    @JvmStatic
    fun showFullScreenAd(
        activity: Activity,
        sspName: String,
        nativeAdView: ViewGroup?,
        showAction: ((Activity) -> Unit)? = null,
        crackleAdListener: CrackleAdListener? = null,
        refreshPosition: Int = 0,
        interstitialAd: Any? = null,
        crackleUserRewardListener: CrackleUserRewardListener? = null
    ) {
        // Strong references until the activity has read them; the activity keeps weak ones.
        pendingShow = listOf(nativeAdView, showAction, interstitialAd)
        // The activity reads these static fields when it starts, so they are set before
        // startActivity; a second show before then overwrites the first.
        CrackleFullScreenActivity.sspName = sspName
        CrackleFullScreenActivity.adViewGroupRef = nativeAdView?.let { WeakReference(it) }
        CrackleFullScreenActivity.adShowCallbackRef = showAction?.let { WeakReference(it) }
        CrackleFullScreenActivity.adCleanupRef = interstitialAd?.let { WeakReference(it) }
        CrackleFullScreenActivity.crackleAdListener = crackleAdListener
        CrackleFullScreenActivity.crackleUserRewardListener = crackleUserRewardListener
        CrackleFullScreenActivity.adDurationInSec = refreshPosition
        activity.startActivity(Intent(activity, CrackleFullScreenActivity::class.java))
    }

    /**
     * Replaced on every show, so it keeps the latest show's objects alive until the next call.
     */
    @Volatile
    internal var pendingShow: List<Any?> = emptyList()
}
