package tech.jalvalor.cracklertbsdk.ads

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tech.jalvalor.cracklertbsdk.AdError
import tech.jalvalor.cracklertbsdk.CrackleRtbSdk
import tech.jalvalor.cracklertbsdk.core.data.network.model.response.BidResponse
import tech.jalvalor.cracklertbsdk.core.domain.manager.BidRequestManager
import tech.jalvalor.cracklertbsdk.core.domain.utils.AdErrors
import tech.jalvalor.cracklertbsdk.data.AdDataFullScreen
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbInterstitialAdListener
import tech.jalvalor.cracklertbsdk.vast.AdTypes
import tech.jalvalor.cracklertbsdk.vast.ShowFullScreenVideo
import tech.jalvalor.cracklertbsdk.vast.VastAd
import tech.jalvalor.cracklertbsdk.vast.VastCompanion
import tech.jalvalor.cracklertbsdk.vast.VastIcon
import tech.jalvalor.cracklertbsdk.vast.VastMediaFile

/**
 * Represents a full-screen interstitial ad, loaded either through a bid request or from an adMarkup (adm) string.
 * - Supports VAST video and static ad markup.
 * - Handles caching of assets and load success/failure callbacks.
 *
 * @param adUnitId The unique identifier for this ad unit.
 */
class CrackleRtbInterstitialAd(internal val adUnitId: String = "") {

    // Bid that this ad was loaded from.
    var bidResponse: BidResponse? = null

    // Listener for ad lifecycle events.
    internal var listener: CrackleRtbInterstitialAdListener? = null

    // Tracks ad load and display state.
    internal val loaded = AtomicBoolean(false)
    /**
     * Epoch seconds of the last successful load. 0 means not loaded.
     */
    internal var loadedAtSeconds = 0L
    internal var expirySeconds = 3600

    internal var activityRef: WeakReference<Activity>? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    // Stores the load context and ad markup string.
    internal var appContext: Context? = null
    internal var adm = ""

    // Logging identifiers for tracking and debugging.
    internal var logId: String = ""
    internal var logTag = ""

    // Stays true for VAST markup; cleared when non-VAST markup is loaded, which is shown through fullScreenAd.
    internal val isVastAd = AtomicBoolean(true)
    internal var fullScreenAd: FullScreenAd? = null

    var vastAd: VastAd? = null
    internal var selectedMedia: VastMediaFile? = null
    internal var companions: MutableList<VastCompanion>? = null
    internal var icons: MutableList<VastIcon>? = null
    internal val deviceInfo = (" Manufacturer: ${Build.MANUFACTURER} " +
            "Brand: ${Build.BRAND} " +
            "Model: ${Build.MODEL} " +
            "Device: ${Build.DEVICE} " +
            "Product: ${Build.PRODUCT} " +
            "OS Version: ${Build.VERSION.RELEASE} ").trimIndent()

    // State flags and local asset paths.
    internal val loading = AtomicBoolean(false)
    internal val displayed = AtomicBoolean(false)
    internal var localVideoPath: String = ""
    internal var localIconPath: String = ""
    internal var localEndCardPath: String = ""
    internal val cachingEnabled = AtomicBoolean(true)

    // Remote asset URLs.
    internal var iconUrl: String = ""
    internal var endCardUrl: String = ""

    /**
     * Checks if the ad is fully loaded and ready without expiry.
     * Note: Expiry is checked separately in show() method.
     */
    val isReady: Boolean
        get() = loaded.get()

    /**
     * Requests a bid and loads the interstitial ad in the process lifecycle scope.
     * Notifies the listener on success or failure.
     *
     * @param context Context used to load the ad.
     * @param floorPrice Minimum price required to accept a bid.
     * @param publisherDeadlineMs Not used.
     */
    fun load(
        context: Context,
        floorPrice: Double,
        publisherDeadlineMs: Long,
    ) {
        try {
            // A loaded, unexpired ad reports success again without a new bid. An expired one falls
            // through to a fresh load, and loaded stays true until that load replaces the state.
            if (loaded.get()) {
                val currentTime = System.currentTimeMillis() / 1000
                // Times are in whole seconds. For example, an ad loaded at 1000 with expirySeconds
                // 3600 is reused until 4599 and reloaded from 4600 on.
                if (currentTime - loadedAtSeconds < expirySeconds) {
                    // Ad is already loaded and not expired.
                    listener?.onAdLoadSucceeded(
                        AdDataFullScreen(
                            bidResponse?.price ?: 0.0,
                            bidResponse?.cur ?: "USD"
                        )
                    )
                    return
                }
                // Will reload fresh ad if expired
            }
            // This comes after the reuse check, so a cached ad reports success even if the SDK is
            // not initialized.
            if (!CrackleRtbSdk.initialized.get()) {
                listener?.onAdLoadFailed(AdError(-1, "SDK is not initialized"))
                return
            }
            if (adUnitId.isEmpty()) {
                listener?.onAdLoadFailed(AdErrors.INVALID_REQUEST)
                return
            }
            appContext = context

            // Runs on the IO dispatcher in the process-wide scope, so the load outlives the
            // calling activity.
            ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.IO) {
                InterstitialBidLoader(
                    context,
                    this@CrackleRtbInterstitialAd,
                    floorPrice,
                ).load()
            }

        } catch (e: Throwable) {
            // Any exception thrown while starting the load is reported as error 900. Failures
            // inside the launched coroutine do not reach this catch.
            listener?.onAdLoadFailed(
                AdError(900, "Undefined Error")
            )
        }
    }

    /**
     * Replaces any earlier listener. Only one listener is notified.
     */
    fun setListener(listener: CrackleRtbInterstitialAdListener) {
        try {
            this.listener = listener
        } catch (_: Throwable) { }
    }

    /**
     * Displays the interstitial ad using fullscreen view.
     * - A VAST ad is shown via the ShowFullScreenVideo activity.
     * - Other markup is shown through the full-screen container created on load.
     *
     * Checks if ad is loaded and not expired before displaying.
     */
    fun show(activity: Activity) {
        // True routes the ad to the ShowFullScreenVideo activity, the VAST path. Loading non-VAST
        // markup clears it, which sends show() through fullScreenAd instead; loading VAST markup
        // sets it again.
        if (isVastAd.get()) {
            showOnMainThread(activity)
            return
        }
        try {
            // Check if ad is loaded and not expired
            if (loaded.get()) {
                val currentTime = System.currentTimeMillis() / 1000
                if (currentTime - loadedAtSeconds < expirySeconds) {
                    activityRef = WeakReference(activity)
                    // The relay is attached at show time, so events go to this ad's current
                    // listener.
                    fullScreenAd?.callback =
                        CrackleRtbInterstitialAdEventRelay(this)
                    fullScreenAd?.show(activity)
                    return
                }
            }

            // Ad not loaded or expired
            loaded.set(false)
            loadedAtSeconds = 0L
            listener?.onAdFailedToDisplay("Ad Expired Error")
            BidRequestManager.logError(
                logTag,
                "Sdk Ver: 2.2.20 Ad Expired Error Time is : ${System.currentTimeMillis()}",
                logId
            )

        } catch (e: Throwable) {
            listener?.onAdFailedToDisplay(e.message.toString())
        }
    }

    /**
     * Loads an ad from an adMarkup (adm) string.
     * - VAST markup is processed in the background.
     * - Any other markup is loaded as a static ad.
     * - Notifies listener of success or failure.
     *
     * @param context Context used to load the ad.
     * @param adm The adMarkup string.
     */
    fun load(
        context: Context,
        adm: String
    ) {
        try {
            if (loaded.get()) {
                val currentTime = System.currentTimeMillis() / 1000
                if (currentTime - loadedAtSeconds < expirySeconds) {
                    // Reuse through the markup path always reports 1.0 USD, whatever bid the ad
                    // came from.
                    listener?.onAdLoadSucceeded(
                        AdDataFullScreen(
                            1.0,
                            "USD"
                        )
                    )
                    return
                }
                // Will reload fresh ad if expired
            }
            appContext = context
            this.adm = adm

            // Markup counts as VAST when it contains "<VAST" anywhere. Everything else goes to the
            // static path.
            if (adm.contains("<VAST")) {
                isVastAd.set(true)
                // This scope is tied to no lifecycle. The watchdog keeps running even if the
                // caller goes away.
                CoroutineScope(Dispatchers.IO).launch {
                    this@CrackleRtbInterstitialAd.awaitVastParse(this)
                }
            } else {
                // Cleared before loading so that show() takes the fullScreenAd path for this
                // markup.
                isVastAd.set(false)
                loadStaticAd()
            }
        } catch (e: Throwable) {
            // Any exception thrown while starting the load is reported as error 900.
            listener?.onAdLoadFailed(
                AdError(900, "Undefined Error")
            )
        }
    }

    /**
     * Creates the full-screen container for non-VAST markup and marks the ad as loaded.
     */
    internal fun loadStaticAd() {
        try {
            // Create the FullScreenAd instance
            fullScreenAd = FullScreenAd(appContext!!, adm)

            // Mark as loaded
            loaded.set(true)
            loadedAtSeconds = System.currentTimeMillis() / 1000
            // Uses the bid's expiry when there is one. Otherwise it keeps the current value, which
            // is 3600 unless an earlier load changed it.
            expirySeconds = bidResponse?.expiryTime ?: expirySeconds

            listener?.onAdLoadSucceeded(
                AdDataFullScreen(
                    bidResponse?.price ?: 0.0, bidResponse?.cur ?: ""
                )
            )
        } catch (e: Throwable) {
            // A failure here is reported as error 1001, with the exception message as text.
            listener?.onAdLoadFailed(
                AdError(
                    1001,
                    e.message.toString()
                )
            )
            BidRequestManager.logError(
                logTag,
                "Sdk Ver: 2.2.20  Time is : ${System.currentTimeMillis()}\nAdm is \n" +
                        " $adm\nError Is: ${e.message}",
                logId
            )
        }
    }

    /**
     * Marks the VAST ad as loaded, picks the preferred media file
     * and caches the video, end card and icon assets.
     */
    internal fun applyVastData(ad: CrackleRtbInterstitialAd) = with(ad) {
        // Inside with(ad), unqualified members such as loaded, bidResponse and listener resolve to
        // the passed ad, not to this instance.
        try {
            // Media files are ordered by the position of their type in the supported video types.
            val mediaOrder =
                AdTypes.videoTypes.withIndex().associate { it.value to it.index }
            // Sorts by the index of the mime type in AdTypes.videoTypes. Within the same type,
            // entries that have a URL come first, because false sorts before true.
            selectedMedia =
                vastAd?.creative?.mediaFiles?.sortedWith(
                    compareBy<VastMediaFile>({ mediaOrder[it.mimeType] ?: Int.MAX_VALUE }, { it.url.isNullOrEmpty() })
                )?.firstOrNull()

            if (selectedMedia?.url != "") {
                cacheAsset(selectedMedia?.url ?: "", "video")
            }

            val companionsOrder =
                AdTypes.companionTypes.withIndex().associate { it.value to it.index }
            companions =
                vastAd?.companions?.sortedWith(CompanionOrder(companionsOrder))?.toMutableList()
            icons = vastAd?.icons?.sortedWith(IconOrder(companionsOrder))?.toMutableList()

            // An end card is taken only when the first sorted companion has a supported mime type
            // and a non-empty static resource URL.
            if (AdTypes.companionTypes.contains(companions?.getOrNull(0)?.mimeType) && companions?.getOrNull(
                    0
                )?.staticResourceUrl != null && companions?.getOrNull(0)?.staticResourceUrl != ""
            ) {
                // Both values were checked as non-null in the condition above.
                endCardUrl = companions?.getOrNull(0)!!.staticResourceUrl!!
                if (endCardUrl != "") cacheAsset(endCardUrl, "endCard")
            }

            if (icons?.getOrNull(0)?.staticResourceUrl != null) {
                iconUrl = icons?.getOrNull(0)!!.staticResourceUrl!!
                if (iconUrl != "") cacheAsset(iconUrl, "icon")
            }

            // Marked loaded once the media, end card and icon are chosen, so a show right away has them
            loaded.set(true)
            loadedAtSeconds = System.currentTimeMillis() / 1000
            // Uses the bid's expiry when there is one. Otherwise it keeps the current value, which
            // is 3600 unless an earlier load changed it.
            expirySeconds = bidResponse?.expiryTime ?: expirySeconds

            listener?.onAdLoadSucceeded(
                AdDataFullScreen(
                    bidResponse?.price ?: 0.0, bidResponse?.cur ?: ""
                )
            )
        } catch (e: Throwable) {
            // Errors while preparing VAST assets are ignored.
        }
    }

    /** Basic heuristics to guess a file extension from the URL. */
    internal fun guessExtension(url: String, assetType: String): String {
        // Matches substrings anywhere in the URL, including the query, and the first match wins.
        // For example, "a.mp4?x=b.png" gives "mp4". Only when nothing matches does the asset type
        // pick the default.
        return when {
            url.contains(".webm") -> "webm"
            url.contains(".mp4") -> "mp4"
            url.contains(".3gp") || url.contains(".3gpp") -> "3gp"
            url.contains(".jpg") || url.contains(".jpeg") -> "jpg"
            url.contains(".png") -> "png"
            url.contains(".gif") -> "gif"
            url.contains(".svg") -> "svg"
            assetType == "video" -> "mp4"
            assetType == "icon" -> "png"
            assetType == "endCard" -> "png"
            else -> "dat"
        }
    }

    /**
     * Caches an asset in the background; only on API levels above 29 and while caching is enabled.
     *
     * @param externalUrl URL for the asset
     * @param assetType   The type of asset
     */
    private fun cacheAsset(externalUrl: String, assetType: String) {
        // Nothing is cached on API 29 and below, or while caching is disabled. The local paths
        // then stay empty and are passed to the activity as empty strings.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) return
        if (!cachingEnabled.get()) return
        CoroutineScope(Dispatchers.IO).launch {
            CacheAssetTask(externalUrl, assetType, ad = this@CrackleRtbInterstitialAd)
        }
    }

    /** Deletes a cached asset file and clears its local path. */
    fun clearCachedAsset(assetType: String) {
        try {
            val path = when (assetType) {
                "video"   -> localVideoPath
                "icon"    -> localIconPath
                "endCard" -> localEndCardPath
                else -> return
            }
            if (path.startsWith("file://")) File(path.removePrefix("file://"))
                .also { if (it.exists()) it.delete() }

            when (assetType) {
                "video"   -> localVideoPath = ""
                "icon"    -> localIconPath = ""
                "endCard" -> localEndCardPath = ""
            }
        } catch (_: Throwable) { }
    }

    /**
     * If the ad is loaded and not expired, posts the start of [ShowFullScreenVideo] to the main thread.
     */
    private fun showOnMainThread(activity: Activity) {
        try {
            // Check if ad is loaded and not expired
            if (loaded.get()) {
                val currentTime = System.currentTimeMillis() / 1000
                if (currentTime - loadedAtSeconds < expirySeconds) {
                    activityRef = WeakReference(activity)

                    // The activity is started from the main looper, so show() may be called from
                    // any thread.
                    mainHandler.post {
                        startFullScreenActivity(activity, this)
                    }
                    return
                }
            }

            // Ad not loaded or expired
            loaded.set(false)
            loadedAtSeconds = 0L
            listener?.onAdFailedToDisplay("Ad Expired Error")
            BidRequestManager.logError(
                logTag,
                "Sdk Ver: 2.2.20 Ad Expired Error Time is : ${System.currentTimeMillis()}",
                logId
            )
        } catch (e: Throwable) {
            // An exception during the expiry check or posting is reported as a display failure,
            // using an empty message when there is none.
            listener?.onAdFailedToDisplay(e.message ?: "")
            BidRequestManager.logError(
                logTag,
                "Sdk Ver: 2.2.20  Time is : ${System.currentTimeMillis()}\nAdm is \n" +
                        " $adm\nError Is: ${e.message}",
                logId
            )
        }
    }

    /**
     * Starts the ShowFullScreenVideo activity with the VAST data and cached asset paths.
     */
    private fun startFullScreenActivity(activity: Activity, ad: CrackleRtbInterstitialAd) {
        val videoIntent = Intent(activity, ShowFullScreenVideo::class.java)
        videoIntent.putExtra(
            "ORIENTATION", activity.baseContext.resources.configuration.orientation
        )
        videoIntent.putExtra("videoUrl", ad.selectedMedia?.url.toString())
        videoIntent.putExtra("videoType", ad.selectedMedia?.mimeType ?: "")
        // Missing durations default to 30 seconds. toInt() truncates, so 15.9 becomes 15.
        videoIntent.putExtra("offsetTime", (ad.vastAd?.creative?.duration ?: 30.0).toInt())
        videoIntent.putExtra("clickUrl", ad.vastAd?.clickUrl ?: "")
        videoIntent.putExtra("iconStaticResourceUrl", ad.icons?.getOrNull(0)?.staticResourceUrl ?: "")
        videoIntent.putExtra("iconMimeType", ad.icons?.getOrNull(0)?.mimeType ?: "")
        videoIntent.putExtra("iconClickUrl", ad.icons?.getOrNull(0)?.clickUrl ?: "")
        videoIntent.putExtra("endCardMimeType", ad.companions?.getOrNull(0)?.mimeType ?: "")
        videoIntent.putExtra("endCardStaticResourceUrl", ad.companions?.getOrNull(0)?.staticResourceUrl ?: "")
        videoIntent.putExtra("endCardIframeResource", ad.companions?.getOrNull(0)?.iframeResource ?: "")
        videoIntent.putExtra("endCardHtmlResource", ad.companions?.getOrNull(0)?.htmlResource ?: "")
        videoIntent.putExtra("endCardClickUrl", ad.companions?.getOrNull(0)?.clickUrl ?: "")
        videoIntent.putStringArrayListExtra(
            "vendorList",
            ArrayList(ad.vastAd?.trackers?.map { it.vendor } ?: emptyList())
        )
        videoIntent.putStringArrayListExtra(
            "jsResourceList",
            ArrayList(ad.vastAd?.trackers?.map { it.jsResource } ?: emptyList())
        )
        videoIntent.putStringArrayListExtra(
            "paramsList", ArrayList(ad.vastAd?.trackers?.map { it.params } ?: emptyList())
        )
        videoIntent.putStringArrayListExtra(
            "resumeUrls", ArrayList(
                ad.vastAd?.creative?.events?.get("resume") ?: emptyList()
            )
        )
        videoIntent.putStringArrayListExtra(
            "pauseUrls", ArrayList(
                ad.vastAd?.creative?.events?.get("pause") ?: emptyList()
            )
        )

        videoIntent.putExtra("localVideoUrl", ad.localVideoPath)
        videoIntent.putExtra("localIconUrl", ad.localIconPath)
        videoIntent.putExtra("localEndCardUrl", ad.localEndCardPath)

        // This listener is static on the activity class. Each show replaces it, so it must be set
        // before startActivity for the activity to report events for this ad.
        ShowFullScreenVideo.listener = AdVastEventTracker(ad)
        activity.startActivity(videoIntent)
    }
}
