/*
 * Loads and shows a rewarded ad for one ad unit, either from a bid fetched through
 * BidRequestManager or from markup passed in directly. Markup containing "<VAST" is resolved by
 * WrapperLoader and handed to processLoadedAd, which picks a media file, end card and icon and
 * starts background downloads; any other markup is wrapped in a FullScreenAd by buildFullScreenAd.
 * Both paths set loaded, loadTimeSeconds and expirySeconds, and every show path checks these
 * before displaying. show sends VAST ads through showAd and launchPlayer, which pack the choices
 * into an Intent for ShowFullScreenVideo, and sends other ads to FullScreenAd with a
 * RewardedAdEventHandler. Results reach the caller only through the listener, so setListener has
 * to be called before load for them to be reported.
 */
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
import okhttp3.OkHttpClient
import okhttp3.Request
import tech.jalvalor.cracklertbsdk.AdError
import tech.jalvalor.cracklertbsdk.CrackleRtbSdk
import tech.jalvalor.cracklertbsdk.core.data.network.model.response.BidResponse
import tech.jalvalor.cracklertbsdk.data.AdDataFullScreen
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbRewardedAdListener
import tech.jalvalor.cracklertbsdk.vast.ShowFullScreenVideo
import tech.jalvalor.cracklertbsdk.vast.VastAd
import tech.jalvalor.cracklertbsdk.vast.VastCompanion
import tech.jalvalor.cracklertbsdk.vast.VastIcon
import tech.jalvalor.cracklertbsdk.vast.VastMediaFile
import tech.jalvalor.cracklertbsdk.vast.VastResult
import tech.jalvalor.cracklertbsdk.vast.WrapperLoader
import tech.jalvalor.cracklertbsdk.vast.AdTypes
import tech.jalvalor.cracklertbsdk.core.domain.manager.BidRequestManager
import tech.jalvalor.cracklertbsdk.core.domain.utils.AdErrors

/**
 * The no-argument form leaves adUnitId empty, and the bidding load rejects an empty id with
 * INVALID_REQUEST unless adUnitId is set first.
 */
class CrackleRtbRewardedAd() {

    var context: Context? = null
    /**
     * Epoch seconds of the last successful load, reset to 0 when a show finds the ad expired. With
     * a load at 1000 and expirySeconds 3600, a show at 4599 passes the age check and a show at
     * 4600 fails it.
     */
    var loadTimeSeconds = 0L
    var expirySeconds = 3600
    /**
     * Lets showAd start the player activity on the main thread, whichever thread show was called
     * from.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    val isLoading = AtomicBoolean(false)
    val loaded = AtomicBoolean(false)
    val isClosed = AtomicBoolean(false)
    val isRendering = AtomicBoolean(false)
    var bidResponse: BidResponse? = null
    var adUnitId: String = ""
    var logTag: String = ""
    val deviceInfo =
        " Manufacturer: ${Build.MANUFACTURER} Brand: ${Build.BRAND} Model: ${Build.MODEL} Device: ${Build.DEVICE} Product: ${Build.PRODUCT} OS Version: ${Build.VERSION.RELEASE} ".trimIndent()
    var adMarkup = ""
    var logContext:String = ""
    /**
     * selectedVideo, endCardFiles, iconFiles, iconUrl and endCardUrl are filled by processLoadedAd
     * and read by launchPlayer.
     */
    var selectedVideo: VastMediaFile? = null
    var endCardFiles: MutableList<VastCompanion>? = null
    var iconFiles: MutableList<VastIcon>? = null
    var iconUrl: String = ""
    var endCardUrl: String = ""
    /**
     * Every load and show result is reported only through this field, so with no listener set
     * those results are dropped.
     */
    internal var listener: CrackleRtbRewardedAdListener? = null
    /**
     * Set only by buildFullScreenAd, which handles markup that does not contain "<VAST".
     */
    var fullScreenAd: FullScreenAd? = null

    // True while the loaded ad is a VAST video ad, false for a full screen markup ad
    val isVastAd = AtomicBoolean(true)

    // Cached media file paths
    var localVideoUrl = ""
    /**
     * These stay empty until the matching download in cacheMediaFile has been written to disk, and
     * deleteCachedFile sets them back to empty.
     */
    var localIconUrl = ""
    var localEndCardUrl = ""
    /**
     * When false, cacheMediaFile returns at once and the player gets only network URLs.
     */
    val cachingEnabled = AtomicBoolean(true)
    /**
     * Set from a VastResult.Success and read by processLoadedAd and launchPlayer.
     */
    var vastData: VastAd? = null

    /**
     * Activity the ad was last shown from
     */
    var activityRef: WeakReference<Activity>? = null

    constructor(adUnitId: String) : this() {
        this.adUnitId = adUnitId
    }

    /**
     * Reports the loaded flag alone without checking age, so an expired ad still reads as ready
     * until a show or load notices and resets it.
     */
    fun isReady(): Boolean {
        return loaded.get()
    }

    /**
     * Each check below returns early after reporting exactly one listener result; only the
     * coroutine launched after them does network work.
     */
    fun load(context: Context, floorPrice: Double, publisherDeadlineMs: Long) {
        try {
            // A loaded ad that has not expired is reported again with its stored price, and "USD"
            // when there is no currency, with no new request.
            if (loaded.get() && System.currentTimeMillis() / 1000 - loadTimeSeconds < expirySeconds) {
                listener?.onAdLoadSucceeded(
                    AdDataFullScreen(
                        bidResponse?.price ?: 0.0, bidResponse?.cur ?: "USD"
                    )
                )
                return
            }
            if (!CrackleRtbSdk.initialized.get()) {
                listener?.onAdLoadFailed(
                    AdError(
                        -1, "SDK is not initialized"
                    )
                )
                return
            }
            if (adUnitId.isEmpty()) {
                listener?.onAdLoadFailed(AdErrors.INVALID_REQUEST)
                return
            }
            // Stored for buildFullScreenAd and cacheMediaFile, which both dereference it with !!.
            this.context = context

            // Runs on the process-wide lifecycle scope on the IO dispatcher, so the bid request
            // leaves the caller's thread and the listener callbacks inside this block run on an IO
            // thread.
            ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.IO) {
                try {
                    // Collected once per load and attached to every error sent through
                    // BidRequestManager.logError.
                    logContext = "--- Rewarded Ad  Ver: 2.2.20 " +
                            "\n Cache Dir : ${context.cacheDir.path} ${context.cacheDir.exists()} " +
                            "\n Device Info : $deviceInfo " +
                            "\n Package Name : ${context.applicationInfo.packageName} " +
                            "\n Ad Unit Id : $adUnitId "
                    val localBidResponse = BidRequestManager.load(
                        context = context,
                        adUnitId = adUnitId,
                        floorPrice = floorPrice
                    )
                    // Stored before the no-bid check because price, currency and expiryTime are
                    // read from it later, when success is reported.
                    bidResponse = localBidResponse
                    adMarkup = localBidResponse?.adm ?: ""
                    // A null response and a response without markup both end here as a 204 no-bid
                    // failure.
                    if (adMarkup.isEmpty()) {
                        loaded.set(false)
                        listener?.onAdLoadFailed(AdError(204, "NBR response from server"))
                        return@launch
                    }
                    // The check is case sensitive: markup starting with "<vast" takes the
                    // FullScreenAd branch.
                    if (adMarkup.contains("<VAST", ignoreCase = false)) {
                        isVastAd.set(true)
                        val vastAd = WrapperLoader.loadVastResult(adMarkup)
                        if (vastAd is VastResult.Success) {
                            vastData = vastAd.ad
                            processLoadedAd(this@CrackleRtbRewardedAd)
                        } else {
                            loaded.set(false)
                            listener?.onAdLoadFailed(AdError(204, "NBR response from server"))
                        }
                    } else {
                        isVastAd.set(false)
                        buildFullScreenAd()
                    }
                } catch (e: Throwable) {
                    // Any error in the bid request, VAST resolution or ad building ends as a
                    // single 900 failure.
                    listener?.onAdLoadFailed(AdError(900, "Undefined Error"))
                }
            }
        } catch (e: Throwable) {
            listener?.onAdLoadFailed(AdError(900, "Undefined Error"))
        }

    }

    fun setListener(listener: CrackleRtbRewardedAdListener) {
        try {
            this.listener = listener
        } catch (e: Throwable) {
        }
    }

    /**
     * isVastAd starts as true, so calling show before any load goes to showAd, which reports an
     * expiry error because loaded is false.
     */
    fun show(activity: Activity) {
        if (isVastAd.get()) {
            showAd(activity)
        } else {
            try {
                if (loaded.get() && System.currentTimeMillis() / 1000 - loadTimeSeconds < expirySeconds) {
                    // To keep a reference of activity eligible to render current ad.
                    activityRef = WeakReference(activity)
                    // A new handler that wraps this ad is assigned on every show, before the ad is
                    // displayed.
                    fullScreenAd?.callback = RewardedAdEventHandler(this)
                    fullScreenAd?.show(activity)
                } else {
                    // Clearing loaded and loadTimeSeconds makes the next load request a new ad
                    // rather than reusing this one.
                    loaded.set(false)
                    loadTimeSeconds = 0
                    listener?.onAdFailedToDisplay("Ad Expired Error")
                    BidRequestManager.logError(
                        logTag,
                        "Sdk Ver: 2.2.20 Ad Expired Error Time is : ${System.currentTimeMillis()}", logContext)
                }
            } catch (e: Throwable) {
                listener?.onAdFailedToDisplay(e.message.toString())
            }
        }
    }

    /**
     * Takes markup from the caller, skipping the SDK-initialized and ad-unit checks. It does not
     * clear bidResponse, so price, currency and expiry come from any earlier bid load, or fall
     * back to 0.0, "" and the current expiry.
     */
    fun load(context: Context, adm: String) {
        try {
            if (loaded.get() && System.currentTimeMillis() / 1000 - loadTimeSeconds < expirySeconds) {
                listener?.onAdLoadSucceeded(
                    AdDataFullScreen(
                        1.0, "USD"
                    )
                )
                return
            }
            this.context = context
            this.adMarkup = adm

            if (adm.contains("<VAST", ignoreCase = false)) {
                isVastAd.set(true)
                CoroutineScope(Dispatchers.IO).launch {
                    val vastAd = WrapperLoader.loadVastResult(adm)
                    if (vastAd is VastResult.Success) {
                        vastData = vastAd.ad
                        processLoadedAd(this@CrackleRtbRewardedAd)
                    } else {
                        loaded.set(false)
                        listener?.onAdLoadFailed(AdError(204, "NBR response from server"))
                    }
                }
            } else {
                // Non-VAST markup is built right away on the caller's thread, not in a coroutine.
                isVastAd.set(false)
                buildFullScreenAd()
            }
        } catch (e: Throwable) {
            listener?.onAdLoadFailed(AdError(900, "Undefined Error"))
        }
    }

    /**
     * context must already be set by a load; if it is not, the !! throws and the catch below
     * reports error 1001. The expiry comes from the bid when one exists, otherwise the previous
     * value, 3600 at first, is kept.
     */
    fun buildFullScreenAd() {
        try {
            fullScreenAd = FullScreenAd(context!!, adMarkup)
            loaded.set(true)
            loadTimeSeconds = System.currentTimeMillis() / 1000
            expirySeconds = bidResponse?.expiryTime ?: expirySeconds
            listener?.onAdLoadSucceeded(
                AdDataFullScreen(
                    bidResponse?.price ?: 0.0, bidResponse?.cur ?: ""
                )
            )
        } catch (e: Throwable) {
            listener?.onAdLoadFailed(AdError(1001, e.message.toString()))
            BidRequestManager.logError(
                logTag,
                ("Sdk Ver: 2.2.20  Time is : ${System.currentTimeMillis()}\nAdm is \n $adMarkup\nError Is: ${e.message}"), logContext
            )
        }
    }

    /**
     * Returns without downloading on API 29 and below. Otherwise the whole body is read into
     * memory and written to cacheDir under a name built from this instance's identity hash and the
     * type, for example rewarded_12345_video.mp4, so a later download of the same type overwrites
     * it. A non-2xx response or any error leaves the local URL unchanged. Success is not delayed
     * until downloads finish, so launchPlayer passes whatever local URLs exist when it runs.
     */
    fun cacheMediaFile(url: String, type: String) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q || !cachingEnabled.get()) return
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val client = OkHttpClient()
                val request = Request.Builder().url(url).build()

                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@launch

                    response.body?.let { responseBody ->
                        val tempFile = File(
                            context!!.cacheDir,
                            "rewarded_${System.identityHashCode(this@CrackleRtbRewardedAd)}_$type.${resolveExtension(this@CrackleRtbRewardedAd, url, type)}"
                        )

                        tempFile.outputStream().use { output ->
                            output.write(responseBody.bytes())
                        }

                        // An unknown type still writes the file but records no local URL.
                        when (type) {
                            "video" -> localVideoUrl = "file://${tempFile.absolutePath}"
                            "icon" -> localIconUrl = "file://${tempFile.absolutePath}"
                            "endCard" -> localEndCardUrl = "file://${tempFile.absolutePath}"
                        }
                    }
                }
            } catch (e: Throwable) {
                // Silent fallback to network URL
            }
        }
    }

    fun deleteCachedFile(type: String) {
        try {
            val path = when (type) {
                "video" -> localVideoUrl
                "icon" -> localIconUrl
                "endCard" -> localEndCardUrl
                else -> return
            }

            // Only delete local files
            if (path.startsWith("file://")) {
                val file = File(path.removePrefix("file://"))
                if (file.exists()) file.delete()
            }

            // Reset URL reference
            when (type) {
                "video" -> localVideoUrl = ""
                "icon" -> localIconUrl = ""
                "endCard" -> localEndCardUrl = ""
            }
        } catch (e: Throwable) {
        }
    }

    fun showAd(activity: Activity) {
        try {
            if (loaded.get() && System.currentTimeMillis() / 1000 - loadTimeSeconds < expirySeconds) {
                activityRef = WeakReference(activity)
                // The lambda holds the activity strongly until the main looper runs it;
                // activityRef keeps only a weak reference.
                mainHandler.post { launchPlayer(activity, this@CrackleRtbRewardedAd) }
            } else {
                loaded.set(false)
                loadTimeSeconds = 0
                listener?.onAdFailedToDisplay("Ad Expired Error")
                BidRequestManager.logError(
                    logTag,
                    "Sdk Ver: 2.2.20 Ad Expired Error Time is : ${System.currentTimeMillis()}", logContext
                )
            }

        } catch (e: Throwable) {
            listener?.onAdFailedToDisplay(e.message.toString())
            BidRequestManager.logError(
                logTag,
                "Sdk Ver: 2.2.20  Time is : ${System.currentTimeMillis()}\nAdm is \n $adMarkup\nError Is: ${e.message}", logContext
            )
        }
    }

    /**
     * Uses the first entry of each list that processLoadedAd sorted, and puts an empty string for
     * any missing value so the player always finds every key.
     */
    private fun launchPlayer(activity: Activity, ad: CrackleRtbRewardedAd) {
        val intent = Intent(activity, ShowFullScreenVideo::class.java).apply {
            putExtra("ORIENTATION", activity.baseContext.resources.configuration.orientation)

            // Video parameters
            putExtra("videoUrl", ad.selectedVideo?.url.toString())
            putExtra("videoType", ad.selectedVideo?.type ?: "")
            // The offset is truncated to an Int, so 12.7 is sent as 12; with no creative or
            // offset, 30 is sent.
            putExtra("offsetTime", (ad.vastData?.creative?.offset ?: 30.0).toInt())

            // Click & Media parameters
            putExtra("clickUrl", ad.vastData?.clickUrl ?: "")
            putExtra("iconStaticResourceUrl", ad.iconFiles?.getOrNull(0)?.resource ?: "")
            putExtra("iconMimeType", ad.iconFiles?.getOrNull(0)?.mimeType ?: "")
            putExtra("iconClickUrl", ad.iconFiles?.getOrNull(0)?.clickUrl ?: "")

            // End Card parameters
            putExtra("endCardMimeType", ad.endCardFiles?.getOrNull(0)?.type ?: "")
            putExtra("endCardStaticResourceUrl", ad.endCardFiles?.getOrNull(0)?.resource ?: "")
            putExtra("endCardIframeResource", ad.endCardFiles?.getOrNull(0)?.iframe ?: "")
            putExtra("endCardHtmlResource", ad.endCardFiles?.getOrNull(0)?.html ?: "")
            putExtra("endCardClickUrl", ad.endCardFiles?.getOrNull(0)?.clickUrl ?: "")

            // Split the verification trackers into separate arrays
            val vendors = ad.vastData?.trackers?.map { it.vendor } ?: emptyList()
            val resources = ad.vastData?.trackers?.map { it.jsResource } ?: emptyList()
            val params = ad.vastData?.trackers?.map { it.params } ?: emptyList()
            val resumeUrls = ad.vastData?.creative?.trackingEvents?.get("resume") ?: emptyList()
            val pauseUrls = ad.vastData?.creative?.trackingEvents?.get("pause") ?: emptyList()

            // Convert to Java ArrayList explicitly
            putStringArrayListExtra("vendorList", ArrayList(vendors))
            putStringArrayListExtra("jsResourceList", ArrayList(resources))
            putStringArrayListExtra("paramsList", ArrayList(params))
            putStringArrayListExtra("resumeUrls", ArrayList(resumeUrls))
            putStringArrayListExtra("pauseUrls", ArrayList(pauseUrls))

            putExtra("localVideoUrl", ad.localVideoUrl)
            putExtra("localIconUrl", ad.localIconUrl)
            putExtra("localEndCardUrl", ad.localEndCardUrl)
        }

        // Assigned before startActivity so the player finds it when it starts; it is a single slot
        // on ShowFullScreenVideo, so showing another ad replaces it.
        ShowFullScreenVideo.listener = PlayerListenerImpl(ad)
        activity.startActivity(intent)
    }

    companion object {
        /**
         * Any exception in this block is swallowed, leaving loaded false with no listener call.
         */
        fun processLoadedAd(ad: CrackleRtbRewardedAd) {
            try {
                    //  Video parameters
                    val videoFiles = ad.vastData?.creative?.mediaFiles ?: listOf()
                    val videoCompatibilityOrder = AdTypes.videoTypes
                    // Maps each type in AdTypes.videoTypes to its position, so the first listed type
                    // gets 0 and sorts first. Types not in the list get Int.MAX_VALUE and sort
                    // last.
                    val compatibilityMap = videoCompatibilityOrder.withIndex().associate { (index, name) -> name to index }
                    // Sorts by the rank of the type, then by ascending bitrate. With videoTypes
                    // [X, Y] and files Y at 500, X at 2000, X at 800 and an unlisted type at 100,
                    // the order is X 800, X 2000, Y 500, then the unlisted file, so X 800 is
                    // chosen.
                    val videoComparator = compareBy<VastMediaFile>(
                        { mediaFile -> compatibilityMap[mediaFile.type] ?: Int.MAX_VALUE },
                        { mediaFile -> mediaFile.bitrate }
                    )
                    // firstOrNull leaves selectedVideo null when the creative has no media files.
                    ad.selectedVideo  = videoFiles.sortedWith(videoComparator).firstOrNull()
                    if (ad.selectedVideo?.url != "") {
                        ad.cacheMediaFile(ad.selectedVideo?.url ?: "", "video")
                    }

                    //  end Card parameters
                    val endCardCompatibilityOrder = AdTypes.companionTypes
                    val endCardCompatibilityMap = endCardCompatibilityOrder.withIndex().associate { (index, name) -> name to index }
                    val endCardComparator = compareBy<VastCompanion> { vastCompanion   ->
                        endCardCompatibilityMap [vastCompanion .type] ?: Int.MAX_VALUE // Use MAX_VALUE for unknown types
                    }
                    // sortedWith is stable, so companions of the same rank keep their order from
                    // the VAST document.
                    val finalEndCardList = ad.vastData?.companions?.sortedWith(endCardComparator)
                    ad.endCardFiles = finalEndCardList?.toMutableList()

                    //  icon parameters, ordered by the same type list as the end card
                    val iconComparator = compareBy<VastIcon> { vastIcon ->
                        endCardCompatibilityMap[vastIcon.mimeType] ?: Int.MAX_VALUE // Use MAX_VALUE for unknown types
                    }
                    val finalIconsList = ad.vastData?.icons?.sortedWith(iconComparator)
                    ad.iconFiles = finalIconsList?.toMutableList()

                    // The end card is downloaded only when the first companion's type is in
                    // companionTypes and its resource is non-empty.
                    if (AdTypes.companionTypes.contains(ad.endCardFiles?.getOrNull(0)?.type)) {
                        if (ad.endCardFiles?.getOrNull(0)?.resource != null && ad.endCardFiles?.getOrNull(0)?.resource != "") {
                            ad.endCardUrl = ad.endCardFiles?.getOrNull(0)?.resource ?: ""
                            if (ad.endCardUrl != "") {
                                ad.cacheMediaFile(ad.endCardUrl, "endCard")
                            }
                        }
                    }
                    // An icon is downloaded whenever the first icon has a non-empty resource, even
                    // if its mime type is not in the list.
                    if (ad.iconFiles?.getOrNull(0)?.resource != null) {
                        ad.iconUrl = ad.iconFiles?.getOrNull(0)?.resource ?: ""
                        if (ad.iconUrl != "") {
                            ad.cacheMediaFile(ad.iconUrl, "icon")
                        }
                    }
                    // Success is reported once the media file, end card and icon are chosen, so a
                    // show right away has them.
                    ad.loaded.set(true)
                    // The age check in show and load is measured from this moment, and
                    // expirySeconds takes the bid's expiryTime when the bid provides one.
                    ad.loadTimeSeconds = System.currentTimeMillis() / 1000
                    ad.expirySeconds = ad.bidResponse?.expiryTime ?: ad.expirySeconds
                    ad.listener?.onAdLoadSucceeded(AdDataFullScreen(ad.bidResponse?.price ?: 0.0, ad.bidResponse?.cur ?: ""))
            } catch (e: Throwable) {
            }
        }

        /**
         * Substring checks run in order and the first match wins, so ".mp4" anywhere in the URL,
         * query included, gives mp4, and "a.png?v=1" gives png even for a video. With no known
         * extension, the type decides: "clip" as video gives mp4, as an icon gives png, otherwise
         * dat.
         */
        fun resolveExtension(ad: CrackleRtbRewardedAd, url: String, type: String): String {
            return when {
                // Video-specific
                url.contains(".webm") -> "webm"
                url.contains(".mp4") -> "mp4"
                url.contains(".3gp") || url.contains(".3gpp") -> "3gp"

                // Image-specific
                url.contains(".jpg") || url.contains(".jpeg") -> "jpg"
                url.contains(".png") -> "png"
                url.contains(".gif") -> "gif"
                url.contains(".svg") -> "svg"

                // Type parameter fallbacks
                type == "video" -> "mp4"
                type == "icon" || type == "endCard" -> "png"

                // Fallback
                else -> "dat"
            }
        }
    }
}
