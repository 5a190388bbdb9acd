/*
 * A view that shows a VAST video ad. It parses the ad markup on a background coroutine, then on
 * the main thread builds a WebView, picks one media file and fills a bundled HTML player template.
 * The page is loaded only once the view is first seen on screen. The page calls back through the
 * "android" JavaScript interface for start, quartiles, completion, clicks, mute and skip. Each
 * callback fires the matching tracking URLs, appends to eventLog, notifies the listener and
 * forwards to the measurement session on the main dispatcher. Atomic flags order these steps.
 * After skip or completion, visibility changes go to the MRAID bridge instead of pausing and
 * resuming playback.
 */
package tech.jalvalor.cracklertbsdk.ads

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import com.iab.omid.library.crackletech.adsession.AdEvents
import com.iab.omid.library.crackletech.adsession.AdSession
import com.iab.omid.library.crackletech.adsession.AdSessionConfiguration
import com.iab.omid.library.crackletech.adsession.AdSessionContext
import com.iab.omid.library.crackletech.adsession.Partner
import com.iab.omid.library.crackletech.adsession.media.InteractionType
import com.iab.omid.library.crackletech.adsession.media.MediaEvents
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tech.jalvalor.cracklertbsdk.ImpressionTracker
import tech.jalvalor.cracklertbsdk.core.domain.banner.BannerState
import tech.jalvalor.cracklertbsdk.core.domain.banner.mraid.MraidBridge
import tech.jalvalor.cracklertbsdk.core.domain.extension.isOnline
import tech.jalvalor.cracklertbsdk.core.domain.utils.dpToPx
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbMrecListener
import tech.jalvalor.cracklertbsdk.vast.AdTypes
import tech.jalvalor.cracklertbsdk.vast.ClickTracker
import tech.jalvalor.cracklertbsdk.vast.VastAd
import tech.jalvalor.cracklertbsdk.vast.VastCompanion
import tech.jalvalor.cracklertbsdk.vast.VastIcon
import tech.jalvalor.cracklertbsdk.vast.VideoChromeClient
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Always measures at the fixed default size in dp, whatever the parent allows (see onMeasure).
 */
class CrackleRtbMrecVideo(context: Context) : FrameLayout(context) {
    /**
     * Used only for the connectivity check in loadHtml.
     */
    val appContext = context.applicationContext

    @JvmField
    internal var listener: CrackleRtbMrecListener? = null
    /**
     * Fallback click target for the click handlers. `?:` substitutes it only when the ad's own URL
     * is null, not when that URL is empty.
     */
    private var redirectLink = ""
    internal var webView: WebView? = null

    /**
     * Pause, resume, video clicks and privacy-icon clicks do nothing until this is true.
     */
    internal var ready = AtomicBoolean(false)
    /**
     * Set at the very end of trackCompleteVideo. After that, mute and unmute are ignored and skip
     * no longer fires skip trackers.
     */
    internal var completed = AtomicBoolean(false)
    /**
     * Makes renderAd build the WebView at most once. destroy clears it again.
     */
    private var started = AtomicBoolean(false)
    /**
     * Set when the first end card carries non-blank HTML.
     */
    private var hasCallToAction = AtomicBoolean(false)
    /**
     * Last visibility reported by the visibility callbacks. It starts true so pre-draw checks can
     * resume playback before any callback arrives.
     */
    private var visibleNow = AtomicBoolean(true)
    /**
     * The last state that pause or resume acted on, so updateVisibility reacts only to
     * transitions.
     */
    private var wasPlaybackVisible = AtomicBoolean(false)
    /**
     * The HTML is loaded into the WebView once, on the first pre-draw in which the view is
     * viewable. updateVisibility ignores everything before that.
     */
    private var pageLoaded = AtomicBoolean(false)
    /**
     * Taken from isMrecSize in load. When true, the WebView is centred at the default size; when
     * false, it fills this view.
     */
    private var autoSize = AtomicBoolean(true)
    /**
     * Default size in dp; converted to pixels in onMeasure and renderAd.
     */
    private val defaultWidth = 300
    private val defaultHeight = 250
    /**
     * Assigned only when loadHtml gets through every check, so destroy must test isInitialized
     * before removing it.
     */
    private lateinit var preDrawListener: ViewTreeObserver.OnPreDrawListener

    private val mainHandler = Handler(Looper.getMainLooper())

    internal var vastAd: VastAd? = null
    internal var impressionTracker: ImpressionTracker? = null
    internal var eventTrackers: Map<Int, Map<Int, List<String>>>? = null
    /**
     * Companions sorted by their rank in AdTypes.companionTypes. Only index 0 is ever used for the
     * end card.
     */
    internal var endCards: MutableList<VastCompanion>? = null
    /**
     * Sorted with the same companion ranks. Only the first icon supplies the privacy image and
     * click-through.
     */
    private var privacyIcons: MutableList<VastIcon>? = null

    // The page's bridge adds events on its own thread while the view adds them on the main one
    internal var eventLog: MutableList<Pair<Long, String>> = Collections.synchronizedList(arrayListOf())

    /**
     * Fired by openClickThrough; these are separate from the ad's own click trackers used by
     * handleClickVideo.
     */
    private var clickTrackers: List<String> = arrayListOf()
    /**
     * Holds the chosen file's bitrate as text, which is "null" when no media file was chosen.
     */
    private var selectedMediaId: String = ""
    /**
     * Snapshot taken in loadHtml. trackCompleteVideo reads it again later.
     */
    private var isOnline = AtomicBoolean(false)

    /**
     * Set by skip or completion. From then on, pre-draw no longer loads the page, and visibility
     * goes to MRAID viewability instead of pause and resume.
     */
    internal var skipRequested = AtomicBoolean(false)

    /**
     * Created in trackCompleteVideo, on the current WebView, only when end cards exist.
     */
    internal var mraidBridge: MraidBridge? = null
    internal var bannerAdState: BannerState = BannerState.LOADING
    /**
     * updateMraidViewability sends nothing until this is true.
     */
    internal var mraidReady = AtomicBoolean(false)
    /**
     * Last viewability value sent to the bridge, so only changes are forwarded.
     */
    private var mraidViewable = AtomicBoolean(false)

    /**
     * When set, loadHtml inlines the video as a data URI and skips the online check.
     */
    private val videoBase64: String = ""
    /**
     * When set, the privacy image is inlined as a data URI instead of using the icon's URL.
     */
    private val privacyImageBase64: String = ""
    private val jsTrackerLink = ""

    /**
     * Measurement session objects. Every call on them is made on Dispatchers.Main, and destroy
     * finishes the session and drops them.
     */
    internal var sessionConfiguration: AdSessionConfiguration? = null
    internal var sessionContext: AdSessionContext? = null
    internal var partner: Partner? = null
    internal var adSession: AdSession? = null
    internal var adEvents: AdEvents? = null
    internal var mediaEvents: MediaEvents? = null

    fun setRedirectLink(link: String) {
        redirectLink = link
    }

    fun setEventTrackers(eventTrackers: Map<Int, Map<Int, List<String>>>?) {
        this.eventTrackers = eventTrackers
    }

    /**
     * A null or empty list keeps the earlier trackers instead of clearing them.
     */
    fun setClickListeners(clickTrackers: List<String>?) {
        if (!clickTrackers.isNullOrEmpty()) {
            this.clickTrackers = clickTrackers
        }
    }

    fun setJsTracker(link: String) {
    }

    /**
     * Parsing runs on an IO coroutine. show() then posts rendering to the main looper, because
     * renderAd creates views. On a parse failure, onAdLoadFailed is called from the IO thread.
     */
    fun load(adm: String, isMrecSize: Boolean) {
        try {
            CoroutineScope(Dispatchers.IO).launch {
                // Stored before rendering is posted, so renderAd sees it when choosing the layout.
                autoSize.set(isMrecSize)
                vastAd = ContentParser.parse(adm)
                // Rendering starts once the markup is parsed
                if (vastAd == null) listener?.onAdLoadFailed() else show()
            }
        } catch (_: Throwable) {
            listener?.onAdLoadFailed()
        }
    }

    fun setListener(listener: CrackleRtbMrecListener?) {
        try {
            this.listener = listener
        } catch (_: Throwable) {
        }
    }

    /**
     * Posting lets this be called from any thread, including the IO coroutine in load.
     */
    fun show() {
        try {
            mainHandler.post {
                renderAd()
            }
        } catch (t: Throwable) {
            // Reports the failure with its message and stack trace, and sends error code 900 to
            // the error trackers.
            listener?.onAdFailedToDisplay(t.message + "\n" + t.stackTrace.joinToString("\n"))
            vastAd?.errorTrackers?.let {
                ClickTracker.track(it, 900)
            }
        }
    }

    /**
     * Pauses the WebView, fires the "pause" tracking URLs, logs the event and pauses the
     * measurement media session.
     */
    fun pausePlayback() {
        try {
            if (!ready.get()) return

            webView?.onPause()
            // Keeps only entries keyed "pause" and flattens their URL lists into one list for
            // ClickTracker.
            vastAd?.creative?.trackingEvents?.let { events ->
                ClickTracker.track(events.filter { it.key == "pause" }
                    .flatMap { it.value })
            }
            eventLog.add(Pair(System.currentTimeMillis(), "pause"))
            CoroutineScope(Dispatchers.Main).launch {
                mediaEvents?.pause()
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * The listener is cleared first, so nothing below reaches the host. closeLinear fires even if
     * playback never started. Measurement and WebView teardown are launched on Main because the
     * WebView belongs to that thread.
     */
    fun destroy() {
        try {
            listener = null

            vastAd?.creative?.trackingEvents?.let { events ->
                ClickTracker.track(events.filter { it.key == "closeLinear" }
                    .flatMap { it.value })
            }
            eventLog.add(Pair(System.currentTimeMillis(), "closeLinear"))

            impressionTracker?.let {
                // Cancels the impression tracker's pending check so it stops running after
                // teardown.
                it.handler.removeCallbacks(it.checkRunnable)
            }

            eventLog = Collections.synchronizedList(arrayListOf())
            // Reset so a later renderAd can build a new WebView.
            started.set(false)
            if (::preDrawListener.isInitialized) {
                viewTreeObserver.removeOnPreDrawListener(preDrawListener)
            }

            CoroutineScope(Dispatchers.Main).launch {
                mediaEvents = null
                adEvents = null
                // The session is finished before its reference is dropped, so the measurement side
                // sees the end of the ad.
                adSession?.finish()
                adSession = null
                sessionConfiguration = null
                partner = null
                sessionContext = null
                webView?.stopLoading()
                webView?.onPause()
                webView?.destroy()
                webView = null
                this@CrackleRtbMrecVideo.removeAllViews()
            }

        } catch (_: Throwable) {
        }
    }

    /**
     * Ignores the incoming specs. It sets the default size and passes EXACTLY specs to super, so
     * the children are measured against that same size.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        try {
            var width = context.dpToPx(defaultWidth)
            var height = context.dpToPx(defaultHeight)
            setMeasuredDimension(width, height)
            super.onMeasure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
            )
        } catch (_: Throwable) {
        }
    }

    /**
     * Needs both the changed ancestor and this view to be VISIBLE. Before skip or completion it
     * drives pause and resume; afterwards it drives MRAID viewability.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        val inWindow = (visibility == VISIBLE) && (this.visibility == VISIBLE)
        visibleNow.set(inWindow)

        if (skipRequested.get()) {
            updateMraidViewability(inWindow)
        } else {
            updateVisibility(inWindow)
        }

        super.onVisibilityChanged(changedView, visibility)
    }

    /**
     * Same routing as onVisibilityChanged, for the whole window being shown or hidden.
     */
    override fun onWindowVisibilityChanged(visibility: Int) {
        val inWindow = (visibility == VISIBLE) && (this.visibility == VISIBLE)
        visibleNow.set(inWindow)

        if (skipRequested.get()) {
            updateMraidViewability(inWindow)
        } else {
            updateVisibility(inWindow)
        }

        super.onWindowVisibilityChanged(visibility)
    }

    /**
     * Configures the WebView, picks a template by MIME type and fills its placeholders. The load
     * itself waits for a pre-draw listener. On an unsupported type or when offline, it returns
     * before onAdLoadSucceeded, so the listener sees only the failure.
     */
    private fun loadHtml(url: String, mime: String) {
        val websettings = webView?.settings
        webView?.setLayerType(LAYER_TYPE_HARDWARE, null)
        // Exposes this view's @JavascriptInterface methods to the page as window.android. The
        // template reports playback events through them.
        webView?.addJavascriptInterface(this, "android")
        websettings?.cacheMode = WebSettings.LOAD_DEFAULT
        websettings?.javaScriptEnabled = true
        // Lets the template autoplay the video without a user tap.
        websettings?.mediaPlaybackRequiresUserGesture = false
        websettings?.setSupportZoom(false)
        websettings?.builtInZoomControls = false
        websettings?.displayZoomControls = false
        websettings?.domStorageEnabled = true
        websettings?.loadsImagesAutomatically = true
        websettings?.setSupportMultipleWindows(false)
        websettings?.loadWithOverviewMode = true
        websettings?.useWideViewPort = true
        websettings?.javaScriptCanOpenWindowsAutomatically = true
        websettings?.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        websettings?.allowFileAccess = false
        websettings?.allowContentAccess = false
        webView?.webChromeClient = VideoChromeClient()
        webView?.webViewClient = MrecVideoWebViewClient(this)

        try {
            // Matching is exact and case-sensitive; only the HLS type is listed in two casings.
            // Anything else reports error code 200 and stops.
            val resource = when (mime) {
                "video/mp4",
                "video/webm",
                "video/x-quicktime",
                "video/3gpp" -> {
                    resources.assets.open("video_ad.html")
                }

                "application/x-mpegurl",
                "application/x-mpegURL" -> {
                    resources.assets.open("video_ad_hls.html")
                }

                "application/dash+xml" -> {
                    resources.assets.open("video_ad_dash.html")
                }

                else -> {
                    listener?.onAdFailedToDisplay("Invalid Ad Format Error")
                    vastAd?.errorTrackers?.let {
                        ClickTracker.track(it, 200)
                    }
                    return
                }
            }

            // Maps each companion type to its list position; for example, with [a, b, c] this
            // gives a→0, b→1, c→2. CompanionOrder and IconOrder sort by this map.
            val companionRanks = AdTypes.companionTypes.withIndex().associate { it.value to it.index }
            endCards = vastAd?.companions?.sortedWith(CompanionOrder(companionRanks))?.toMutableList()
            privacyIcons = vastAd?.icons?.sortedWith(IconOrder(companionRanks))?.toMutableList()

            isOnline.set(appContext.isOnline())

            // The whole template is read into memory, and CSS_FILE is replaced with the MREC
            // stylesheet name.
            var finalHtml = resource.bufferedReader().use { it.readText() }
                .replace(
                    "CSS_FILE",
                    "style_mrec.css"
                )

            // Priority order: an inlined data URI first, then the remote URL when online,
            // otherwise error code 900 and a "Network Error".
            finalHtml = when {
                videoBase64 != "" -> {
                    finalHtml.replace(
                        "URL_PLACEHOLDER",
                        "data:"+mime+";base64,"+videoBase64
                    )
                }

                isOnline.get() -> {
                    // The URL is escaped so it cannot break out of the template's quoted markup.
                    finalHtml.replace("URL_PLACEHOLDER", encodeUrlForTemplate(url))
                }

                else -> {
                    vastAd?.errorTrackers?.let {
                        ClickTracker.track(it, 900)
                    }
                    listener?.onAdFailedToDisplay("Network Error")
                    return
                }
            }

            finalHtml = finalHtml.replace("VIDEO_TYPE", mime)

            // Without inlined image data, PRIVACY_IMG gets the first icon's escaped URL, or
            // nothing when there are no icons.
            finalHtml = if (privacyImageBase64 != "") {
                val prImageMime = privacyIcons?.getOrNull(0)?.mimeType ?: "image/png"
                finalHtml.replace(
                    "PRIVACY_IMG",
                    "data:"+prImageMime+";base64,"+privacyImageBase64
                )
            } else {
                finalHtml.replace(
                    "PRIVACY_IMG",
                    encodeUrlForTemplate(privacyIcons?.getOrNull(0)?.imageUrl ?: "")
                )
            }

            endCards?.getOrNull(0)?.htmlResource?.let {
                if (it.trim() != "") {
                    hasCallToAction.set(true)
                }
            }

            // Success is reported here, before the page has loaded; the page loads later, once the
            // view is visible.
            listener?.onAdLoadSucceeded()

            val modifiedHtml = finalHtml
            // checkVisibleAndLoad always returns true, so drawing is never cancelled. The listener
            // runs on every frame until destroy removes it.
            preDrawListener = ViewTreeObserver.OnPreDrawListener {
                checkVisibleAndLoad("file:///android_asset/", modifiedHtml)
            }
            viewTreeObserver.addOnPreDrawListener(preDrawListener)
        } catch (e: Throwable) {
            listener?.onAdFailedToDisplay(e.message + "\n" + e.stackTrace.joinToString("\n"))
            vastAd?.errorTrackers?.let {
                ClickTracker.track(it, 900)
            }
        }
    }

    /**
     * Percent-encodes control characters, DEL, quotes, angle brackets, backslash, backtick and
     * space; every other character passes unchanged. For example, `a b"c` becomes `a%20b%22c`,
     * since "%%%02X" writes a literal % and two hex digits.
     */
    private fun encodeUrlForTemplate(value: String): String {
        val sb = StringBuilder(value.length)
        for (c in value) {
            if (c.code < 0x20 || c.code == 0x7F || c in "\"'<>\\` ") {
                sb.append("%%%02X".format(c.code))
            } else {
                sb.append(c)
            }
        }
        return sb.toString()
    }

    // Tears the WebView down after a short delay.
    fun scheduleRelease() {
        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.postDelayed({
          releaseWebView()
        }, 2000)
    }

    /**
     * Detaches the WebView from its parent before stopping it, clears its history and cache
     * (including disk files), then destroys it. The webView field itself keeps its reference.
     */
    private fun releaseWebView() {
        try {
            (webView?.parent as? ViewGroup)?.removeView(webView)
            webView?.stopLoading()
            webView?.onPause()
            webView?.clearHistory()
            webView?.clearCache(true)
            webView?.removeAllViews()
            webView?.destroy()
        } catch (_: Throwable) {
        }
    }

    private fun renderAd() {
        // A null mediaFiles list still passes, because `isEmpty() != true` holds for null. Any
        // failed condition ends at "Media File Absent Error" with code 401, including a second
        // call after a successful render.
        if (!started.get() && vastAd?.creative != null && vastAd?.creative?.mediaFiles?.isEmpty() != true) {
            started.set(true)
            webView = WebView(context).apply {
                setBackgroundColor(Color.TRANSPARENT)
            }

            if (autoSize.get()) {
                // Converts dp to pixels. For example, at density 2.625, 300 dp gives 787.5, and
                // toInt truncates it to 787.
                val defaultWidthPx =
                    runCatching {
                        TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            defaultWidth.toFloat(),
                            context.resources.displayMetrics,
                        ).toInt()
                    }.getOrElse { 0 }
                val defaultHeightPx =
                    runCatching {
                        TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            defaultHeight.toFloat(),
                            context.resources.displayMetrics,
                        ).toInt()
                    }.getOrElse { 0 }
                addView(
                    webView,
                    LayoutParams(
                        defaultWidthPx,
                        defaultHeightPx,
                        Gravity.CENTER
                    )
                )
            } else {
                addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            }

            try {
                isScrollContainer = false
                isVerticalScrollBarEnabled = false
                isHorizontalScrollBarEnabled = false
                scrollBarStyle = SCROLLBARS_OUTSIDE_OVERLAY
                overScrollMode = OVER_SCROLL_NEVER

                val mediaFileRanks =
                    AdTypes.videoTypes.withIndex().associate { it.value to it.index }
                // Sorts first by the MIME type's rank in AdTypes.videoTypes, then by ascending
                // bitrate. The first file is therefore the lowest-bitrate file of the most
                // preferred type.
                val mediaSelect = vastAd?.creative?.mediaFiles?.sortedWith(
                    compareBy(
                        TrackerPriorityFunction(mediaFileRanks),
                        { it.bitrate })
                )

                val mf = mediaSelect?.firstOrNull()
                selectedMediaId = mf?.bitrate.toString()
                val finalMediaUrl = mf?.url ?: ""
                // Runs loadHtml in a later main-thread dispatch rather than inline.
                CoroutineScope(Dispatchers.Main).launch {
                    loadHtml(finalMediaUrl, mf?.mimeType ?: "")
                }
            } catch (t: Throwable) {
                listener?.onAdFailedToDisplay(t.message + "\n" + t.stackTrace.joinToString("\n"))
                vastAd?.errorTrackers?.let {
                    ClickTracker.track(it, 900)
                }
            }
            return
        }
        listener?.onAdFailedToDisplay("Media File Absent Error")
        vastAd?.errorTrackers?.let {
            ClickTracker.track(it, 401)
        }
    }

    /**
     * Viewable means VISIBLE, alpha above 0 and a non-empty on-screen rectangle. The base URL lets
     * the template's relative asset references resolve from the app's assets.
     */
    private fun checkVisibleAndLoad(url: String, modifiedHtml: String): Boolean {
        val rect = Rect()
        val isViewable = (visibility == VISIBLE) && (alpha > 0f) && getGlobalVisibleRect(rect) &&
                rect.height() > 0 && rect.width() > 0

        if (!skipRequested.get()) {
            // pageLoaded makes sure the HTML is loaded only once, on the first viewable frame.
            if (isViewable && !pageLoaded.get()) {
                pageLoaded.set(true)
                webView?.loadDataWithBaseURL(url, modifiedHtml, "text/html", "UTF-8", null)
            }
            updateVisibility(isViewable)
        } else {
            updateMraidViewability(isViewable)
        }

        return true
    }

    /**
     * Acts only on transitions. Example: viewable true, true, false gives resume (if ready),
     * nothing, then pause. If ready is false at the first true, the flag still flips, so no resume
     * follows until a false-then-true cycle.
     */
    private fun updateVisibility(nowVisible: Boolean) {
        if (!pageLoaded.get()) return
        // A hidden view or window pauses once, if playback was showing, whatever the on-screen
        // rectangle says.
        if (!visibleNow.get()) {
            if (wasPlaybackVisible.get()) {
                wasPlaybackVisible.set(false)
                pausePlayback()
            }
            return
        }
        if (wasPlaybackVisible.get() == nowVisible) return
        wasPlaybackVisible.set(nowVisible)

        try {
            if (nowVisible) {
                if (ready.get()) {
                    webView?.onResume()
                    vastAd?.creative?.trackingEvents?.let { events ->
                        ClickTracker.track(events.filter { it.key == "resume" }
                            .flatMap { it.value })
                    }
                    eventLog.add(Pair(System.currentTimeMillis(), "resume"))
                    CoroutineScope(Dispatchers.Main).launch {
                        mediaEvents?.resume()
                    }
                }
            } else {
                pausePlayback()
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Sends only changes in viewability. When the window or view is hidden, it forces a single
     * false.
     */
    private fun updateMraidViewability(nowVisible: Boolean) {
        if (!mraidReady.get()) return

        if (visibleNow.get()) {
            if (mraidViewable.get() != nowVisible) {
                mraidViewable.set(nowVisible)
                // The bridge receives viewability as a command string with isVisibleState set to
                // true or false.
                mraidBridge?.handleCommand(
                    "fireMraidViewabilityChangeEvent?isVisibleState=$nowVisible"
                )
            }
        } else if (mraidViewable.get()) {
            mraidViewable.set(false)
            mraidBridge?.handleCommand(
                "fireMraidViewabilityChangeEvent?isVisibleState=false"
            )
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets startActivity work from a non-Activity context. If no app can
     * open the link, the error is swallowed.
     */
    fun openUrl(link: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (_: Throwable) {
        }
    }

    /**
     * Unlike openUrl, this has no try, so a failed startActivity propagates to the caller before
     * the trackers fire.
     */
    fun openClickThrough(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        ClickTracker.track(clickTrackers)
        CoroutineScope(Dispatchers.Main).launch {
            mediaEvents?.adUserInteraction(InteractionType.CLICK)
        }
    }

    /**
     * Runs on a WebView background thread, not the main thread, which is why measurement calls are
     * launched on Dispatchers.Main.
     */
    @JavascriptInterface
    fun handleClickVideo() {
        try {
            if (ready.get()) {
                // An empty click-through URL opens nothing and fires no trackers.
                val fileUrl = vastAd?.clickThroughUrl ?: redirectLink
                if (fileUrl != "") {
                    listener?.onAdClicked()
                    vastAd?.let { ClickTracker.track(it.clickTrackers) }
                    openUrl(fileUrl)
                    eventLog.add(Pair(System.currentTimeMillis(), "click"))
                    CoroutineScope(Dispatchers.Main).launch {
                        mediaEvents?.adUserInteraction(InteractionType.CLICK)
                    }
                }
            }
        } catch (_: Throwable) {
        }
    }

    @JavascriptInterface
    fun handleClickEndCard() {
        try {
            val fileUrl = endCards?.getOrNull(0)?.clickThroughUrl ?: redirectLink
            if (fileUrl != "") {
                endCards?.getOrNull(0)?.let { ClickTracker.track(it.clickTrackers) }
                eventLog.add(Pair(System.currentTimeMillis(), "clickEndCard"))
                openUrl(fileUrl)
                CoroutineScope(Dispatchers.Main).launch {
                    mediaEvents?.adUserInteraction(InteractionType.CLICK)
                }
            }
        } catch (_: Throwable) {
        }
    }

    @JavascriptInterface
    fun handleClickPrivacyIcon() {
        try {
            if (ready.get()) {
                val fileUrl = privacyIcons?.getOrNull(0)?.clickThroughUrl ?: redirectLink
                if (fileUrl != "") {
                    privacyIcons?.getOrNull(0)?.let { ClickTracker.track(it.clickTrackers) }
                    eventLog.add(Pair(System.currentTimeMillis(), "clickIcon"))
                    openUrl(fileUrl)
                }
            }
        } catch (_: Throwable) {
        }
    }

    @JavascriptInterface
    fun handleClickSkip() {
        // Set even after completion, so visibility keeps going to MRAID viewability.
        skipRequested.set(true)
        if (!completed.get()) {
            try {
                vastAd?.creative?.trackingEvents?.let { events ->
                    ClickTracker.track(events.filter { it.key == "skip" }
                        .flatMap { it.value })
                }
                eventLog.add(Pair(System.currentTimeMillis(), "skip"))
                CoroutineScope(Dispatchers.Main).launch {
                    mediaEvents?.skipped()
                }
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * With end cards, it creates the MRAID bridge and reports loaded and start(0, 0) to
     * measurement. Without end cards, it fires closeLinear and clears the log when the earlier
     * snapshot showed the device online.
     */
    @JavascriptInterface
    fun trackCompleteVideo() {
        skipRequested.set(true)
        try {
            if (!endCards.isNullOrEmpty()) {
                mraidBridge = webView?.let { MraidBridge(it) }
                CoroutineScope(Dispatchers.Main).launch {
                    adEvents?.loaded()
                    mediaEvents?.start(0f, 0f)
                }
            } else {
                vastAd?.creative?.trackingEvents?.let { events ->
                    ClickTracker.track(events.filter { it.key == "closeLinear" }
                        .flatMap { it.value })
                }
                eventLog.add(Pair(System.currentTimeMillis(), "closeLinear"))

                if (isOnline.get()) {
                    eventLog = Collections.synchronizedList(arrayListOf())
                }
            }
        } catch (_: Throwable) {
        }

        vastAd?.creative?.trackingEvents?.let { events ->
            ClickTracker.track(events.filter { it.key == "complete" }
                .flatMap { it.value })
        }
        eventLog.add(Pair(System.currentTimeMillis(), "complete"))
        // Completion reaches the listener as the fourth-quartile callback.
        listener?.onAdFourthQuartileGenerated()
        CoroutineScope(Dispatchers.Main).launch {
            mediaEvents?.complete()
        }
        // Set last, so mute or unmute calls that arrive during completion still fire their
        // trackers.
        completed.set(true)
    }

    @JavascriptInterface
    fun trackFirstQuartile() {
        vastAd?.creative?.trackingEvents?.let { events ->
            ClickTracker.track(events.filter { it.key == "firstQuartile" }
                .flatMap { it.value })
        }
        eventLog.add(Pair(System.currentTimeMillis(), "firstQuartile"))
        // The listener is called from the JavaScript thread, not the main thread.
        listener?.onAdFirstQuartileGenerated()
        CoroutineScope(Dispatchers.Main).launch {
            mediaEvents?.firstQuartile()
        }
    }

    @JavascriptInterface
    fun trackMidPoint() {
        vastAd?.creative?.trackingEvents?.let { events ->
            ClickTracker.track(events.filter { it.key == "midpoint" }
                .flatMap { it.value })
        }
        eventLog.add(Pair(System.currentTimeMillis(), "midpoint"))
        listener?.onAdSecondQuartileGenerated()
        CoroutineScope(Dispatchers.Main).launch {
            mediaEvents?.midpoint()
        }
    }

    @JavascriptInterface
    fun trackThirdQuartile() {
        vastAd?.creative?.trackingEvents?.let { events ->
            ClickTracker.track(events.filter { it.key == "thirdQuartile" }
                .flatMap { it.value })
        }
        eventLog.add(Pair(System.currentTimeMillis(), "thirdQuartile"))
        listener?.onAdThirdQuartileGenerated()
        CoroutineScope(Dispatchers.Main).launch {
            mediaEvents?.thirdQuartile()
        }
    }

    @JavascriptInterface
    fun trackImpression() {
        // Fires the ad's impression trackers and records the impression with measurement.
        listener?.onAdImpression()
        vastAd?.let {
            ClickTracker.track(it.impressionTrackers)
        }
        eventLog.add(Pair(System.currentTimeMillis(), "impressions"))
        CoroutineScope(Dispatchers.Main).launch {
            adEvents?.impressionOccurred()
        }
    }

    @JavascriptInterface
    fun trackStart(dur: Double) {
        listener?.onAdDisplayed()
        vastAd?.creative?.trackingEvents?.let { events ->
            ClickTracker.track(events.filter { it.key == "start" }
                .flatMap { it.value })
        }
        eventLog.add(Pair(System.currentTimeMillis(), "start"))
        CoroutineScope(Dispatchers.Main).launch {
            adEvents?.loaded()
            mediaEvents?.start(dur.toFloat(), 0f)
            adEvents?.impressionOccurred()
        }
    }

    @JavascriptInterface
    fun muteAudio() {
        if (completed.get()) return
        vastAd?.creative?.trackingEvents?.let { events ->
            ClickTracker.track(events.filter { it.key == "mute" }
                .flatMap { it.value })
        }
        eventLog.add(Pair(System.currentTimeMillis(), "mute"))
        CoroutineScope(Dispatchers.Main).launch {
            // Measurement is told the volume is 0.
            mediaEvents?.volumeChange(0f)
        }
    }

    @JavascriptInterface
    fun unMuteAudio() {
        if (completed.get()) return
        vastAd?.creative?.trackingEvents?.let { events ->
            ClickTracker.track(events.filter { it.key == "unMute" }
                .flatMap { it.value })
        }
        eventLog.add(Pair(System.currentTimeMillis(), "unMute"))
        CoroutineScope(Dispatchers.Main).launch {
            // Unmute always reports a fixed volume of 0.05, not the player's actual volume.
            mediaEvents?.volumeChange(0.05f)
        }
    }
}
