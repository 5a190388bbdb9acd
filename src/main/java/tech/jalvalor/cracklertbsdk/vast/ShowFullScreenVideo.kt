/*
 * Runs a VAST video ad as a full-screen activity whose player is an HTML page in a WebView.
 * onCreate reads the ad data from intent extras, sets up the layout and starts SetupTask;
 * loadVideo fills one of the bundled player templates and loads it. The page then calls the
 * JavaScript bridge methods as playback advances, and each one notifies the static listener,
 * appends a timestamped entry to events and starts the matching task on the main thread. Skipping
 * leads to closeOrShowEndCard, which either finishes with the collected events or swaps in an end
 * card. The paused, started and completed flags gate which callbacks still count.
 */
package tech.jalvalor.cracklertbsdk.vast

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.iab.omid.library.crackletech.adsession.AdEvents
import com.iab.omid.library.crackletech.adsession.AdSession
import com.iab.omid.library.crackletech.adsession.AdSessionConfiguration
import com.iab.omid.library.crackletech.adsession.AdSessionContext
import com.iab.omid.library.crackletech.adsession.Partner
import com.iab.omid.library.crackletech.adsession.media.MediaEvents
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tech.jalvalor.cracklertbsdk.R
import tech.jalvalor.cracklertbsdk.core.domain.banner.BannerState
import tech.jalvalor.cracklertbsdk.core.domain.banner.mraid.MraidBridge
import tech.jalvalor.cracklertbsdk.core.domain.extension.ContextExtensions

@SuppressLint("SetJavaScriptEnabled")
class ShowFullScreenVideo : AppCompatActivity() {
    /**
     * Passed to ClickTracker.track on every counted resume; pauseUrls serves the same role for
     * pauses. Both are empty lists, not null, once onCreate has run.
     */
    var resumeUrls: ArrayList<String>? = null
    /**
     * Cached copy of the video, preferred over the remote URL when non-empty; onDestroy clears it
     * together with the icon and end card copies.
     */
    var localVideoUrl: String = ""
    var localIconUrl: String = ""
    var localEndCardUrl: String = ""
    var webView: WebView? = null
    var adSessionConfiguration: AdSessionConfiguration? = null
    var adSessionContext: AdSessionContext? = null
    var partner: Partner? = null
    var adSession: AdSession? = null
    var adEvents: AdEvents? = null
    var mediaEvents: MediaEvents? = null
    var mraidBridge: MraidBridge? = null
    var pauseUrls: ArrayList<String>? = null
    /**
     * True between a pause and the resume that follows it; openExternalUrl also sets it before
     * leaving the app.
     */
    val paused: AtomicBoolean  = AtomicBoolean(false)
    /**
     * Set by trackStart; until then clicks are ignored and the five-second watchdog in onCreate
     * will close the activity.
     */
    val started: AtomicBoolean = AtomicBoolean(false)
    /**
     * Once set, mute, unmute, pause, resume and skip are no longer tracked.
     */
    val completed: AtomicBoolean  = AtomicBoolean(false)
    val skipped: AtomicBoolean  = AtomicBoolean(false)
    // Set once a pause is tracked, so a focus loss and the real pause that follows it track one
    private val pauseTracked: AtomicBoolean = AtomicBoolean(false)
    var loadState: BannerState = BannerState.LOADING
    val closed: AtomicBoolean  = AtomicBoolean(false)
    /**
     * Network availability sampled in loadVideo; it decides whether a remote video may be
     * streamed.
     */
    val isOnline : AtomicBoolean  = AtomicBoolean(false)
    /**
     * Entries are (epoch milliseconds, event name), handed to onAdClosed and then replaced by a
     * fresh list.
     */
    @JvmField
    // The page's bridge adds events on its own thread while the lifecycle adds them on the main one
    var events: MutableList<Pair<Long, String>> = Collections.synchronizedList(mutableListOf())

    /**
     * Read from the offsetTime extra, 5 when absent.
     */
    var offsetTime: Int = 5
    var iconResourceUrl: String = ""
    var clickUrl: String = ""
    var iconClickUrl: String = ""
    /**
     * An end card is shown only when at least one of the mime type and the three resource fields
     * is non-empty; the click URL alone does not count.
     */
    var endCardMimeType: String = ""
    var endCardStaticResourceUrl: String = ""
    var endCardIframeResource: String = ""
    var endCardHtmlResource: String = ""
    var endCardClickUrl: String = ""

    companion object {
        /**
         * Shared by every instance through the companion, so it must be set before the activity
         * starts.
         */
        @JvmField
        var listener: AdEventListener? = null

        // Configures the WebView and loads the player page that matches the video MIME type.
        @JvmStatic
        fun loadVideo(video: ShowFullScreenVideo, videoUrl: String, videoType: String) {
            try {
                val settings = video.webView?.settings
                video.webView?.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                // Exposes this activity's @JavascriptInterface methods to the page as
                // window.android; the WebView calls them on its own thread.
                video.webView?.addJavascriptInterface(video, "android")
                settings?.cacheMode = WebSettings.LOAD_DEFAULT
                settings?.javaScriptEnabled = true
                // Lets the page start the video without a tap.
                settings?.mediaPlaybackRequiresUserGesture = false
                settings?.setSupportZoom(false)
                settings?.builtInZoomControls = false
                settings?.displayZoomControls = false
                settings?.domStorageEnabled = true
                settings?.loadsImagesAutomatically = true
                settings?.setSupportMultipleWindows(false)
                settings?.loadWithOverviewMode = true
                settings?.useWideViewPort = true
                settings?.javaScriptCanOpenWindowsAutomatically = true
                settings?.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                // Cached media is played from file:// URLs in the cache directory
                settings?.allowFileAccess = true
                settings?.allowContentAccess = false
                video.webView?.webChromeClient = VideoChromeClient()
                video.webView?.webViewClient = EndCardWebViewClient(video, videoUrl)
                try {
                    // Picks the template by MIME type; any other type reports error 200 and closes
                    // before the network is checked.
                    val stream = when (videoType) {
                        "video/mp4", "video/webm", "video/3gpp", "video/x-quicktime" ->
                            video.assets.open("video_ad.html")
                        "application/x-mpegURL", "application/x-mpegurl" ->
                            video.assets.open("video_ad_hls.html")
                        "application/dash+xml" ->
                            video.assets.open("video_ad_dash.html")
                        else -> {
                            listener?.onAdError(200, "Invalid Ad Format Error")
                            video.finish()
                            return
                        }
                    }
                    // Sampled here, right before it is needed to decide whether a remote video can
                    // be used.
                    video.isOnline.set(ContextExtensions.isNetworkAvailable(video))
                    val template = BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
                    // The portrait stylesheet is used only for SCREEN_ORIENTATION_PORTRAIT; sensor
                    // landscape gets style_rewd.css.
                    val withCss = if (video.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                        template.replace("CSS_FILE", "style.css")
                    } else {
                        template.replace("CSS_FILE", "style_rewd.css")
                    }
                    // videoType can only be one of the listed MIME strings here, since any other
                    // returned above.
                    val withType = withCss.replace("VIDEO_TYPE", videoType)
                    // The cached privacy icon wins; otherwise the remote icon URL is used, which
                    // may be empty.
                    val withIcon = if (video.localIconUrl != "") {
                        withType.replace("PRIVACY_IMG", encodeUrlForPage(video.localIconUrl))
                    } else {
                        withType.replace("PRIVACY_IMG", encodeUrlForPage(video.iconResourceUrl))
                    }
                    // A cached video plays even offline; a remote one needs a connection, or error
                    // 900 is reported and the activity finishes. The video URL is substituted
                    // last, so text inside it is not touched by the earlier replacements.
                    val page = if (video.localVideoUrl != "") {
                        withIcon.replace("URL_PLACEHOLDER", encodeUrlForPage(video.localVideoUrl))
                    } else {
                        if (!video.isOnline.get()) {
                            listener?.onAdError(900, "NETWORK ISSUE FAILED TO CACHE Video Ad ")
                            video.finish()
                            return
                        }
                        withIcon.replace("URL_PLACEHOLDER", encodeUrlForPage(videoUrl))
                    }
                    // The asset base URL lets the template's relative stylesheet and script paths
                    // resolve from the app's assets.
                    video.webView?.loadDataWithBaseURL("file:///android_asset/", page, "text/html", "UTF-8", null)
                } catch (t: Throwable) {
                    // The error text carries the message followed by the stack trace, one frame
                    // per line.
                    listener?.onAdError(900, "${t.message}\n${t.stackTrace.joinToString("\n")}")
                    video.finish()
                }
            } catch (_: Throwable) {
            }
        }

        // Percent-encodes characters that are not valid in a URL so the value stays a plain URL inside the page.
        private fun encodeUrlForPage(url: String): String {
            // Each listed character becomes a percent sign and two upper-case hex digits, for
            // example "a b\"c" becomes "a%20b%22c". All other characters, including non-ASCII
            // ones, are copied unchanged.
            val sb = StringBuilder(url.length)
            for (c in url) {
                when {
                    // Quotes, angle brackets, backslash and backtick could end an HTML attribute
                    // or a script string; control characters below 0x20 and DEL 0x7F are escaped
                    // as well.
                    c == '"' || c == '\'' || c == '<' || c == '>' || c == '\\' || c == '`' || c == ' ' ||
                        c.code < 0x20 || c.code == 0x7F -> sb.append("%%%02X".format(c.code))
                    else -> sb.append(c)
                }
            }
            return sb.toString()
        }
    }

    @JavascriptInterface
    fun trackStart(dur: Double) {
        try {
            listener?.onAdDisplayed()
            started.set(true)
            events.add(Pair(System.currentTimeMillis(), "start"))
            // Bridge calls arrive off the main thread, so the task is started on Dispatchers.Main.
            CoroutineScope(Dispatchers.Main).launch {
                StartTask(this@ShowFullScreenVideo, dur)
            }
        } catch (_: Throwable) {
        }
    }

    @JavascriptInterface
    fun trackFirstQuartile() {
        try {
            listener?.onFirstQuartile()
            events.add(Pair(System.currentTimeMillis(), "firstQuartile"))
            CoroutineScope(Dispatchers.Main).launch {
                FirstQuartileTask(this@ShowFullScreenVideo)
            }
        } catch (_: Throwable) {
        }
    }

    @JavascriptInterface
    fun trackMidPoint() {
        try {
            listener?.onMidpoint()
            events.add(Pair(System.currentTimeMillis(), "midpoint"))
            CoroutineScope(Dispatchers.Main).launch {
                MidpointTask(this@ShowFullScreenVideo)
            }
        } catch (_: Throwable) {
        }
    }

    @JavascriptInterface
    fun trackThirdQuartile() {
        try {
            listener?.onThirdQuartile()
            events.add(Pair(System.currentTimeMillis(), "thirdQuartile"))
            CoroutineScope(Dispatchers.Main).launch {
                ThirdQuartileTask(this@ShowFullScreenVideo)
            }
        } catch (_: Throwable) {
        }
    }

    @JavascriptInterface
    fun trackCompleteVideo() {
        try {
            // Set before anything else so that a mute, pause or skip arriving right after is
            // already ignored.
            completed.set(true)
            events.add(Pair(System.currentTimeMillis(), "complete"))
            listener?.onVideoCompleted()
            CoroutineScope(Dispatchers.Main).launch {
                CompleteTask(this@ShowFullScreenVideo)
            }
        } catch (_: Throwable) {
        }
    }

    @JavascriptInterface
    fun handleClickVideo() {
        try {
            // Clicks count only after playback has started and only when a click-through URL was
            // supplied; the click is recorded before the browser opens.
            if (started.get() && clickUrl != "") {
                events.add(Pair(System.currentTimeMillis(), "click"))
                listener?.onAdClicked(true)
                openExternalUrl(clickUrl)
                CoroutineScope(Dispatchers.Main).launch {
                    VideoClickTask(this@ShowFullScreenVideo)
                }
            }
        } catch (_: Throwable) {
        }
    }

    @JavascriptInterface
    fun muteAudio() {
        // Mute and unmute requests arriving after completion are dropped without notifying the
        // listener.
        if (!completed.get()) {
            try {
                listener?.onMute()
                events.add(Pair(System.currentTimeMillis(), "mute"))
                CoroutineScope(Dispatchers.Main).launch {
                    MuteTask(this@ShowFullScreenVideo)
                }
            } catch (_: Throwable) {
            }
        }
    }

    @JavascriptInterface
    fun unMuteAudio() {
        if (!completed.get()) {
            try {
                listener?.onUnmute()
                events.add(Pair(System.currentTimeMillis(), "unMute"))
                CoroutineScope(Dispatchers.Main).launch {
                    UnmuteTask(this@ShowFullScreenVideo)
                }
            } catch (_: Throwable) {
            }
        }
    }

    @JavascriptInterface
    fun handleClickPrivacyIcon() {
        try {
            // Same gate as the video click, but no task is started for the icon.
            if (started.get() && iconClickUrl != "") {
                events.add(Pair(System.currentTimeMillis(), "clickIcon"))
                listener?.onPrivacyIconClicked()
                openExternalUrl(iconClickUrl)
            }
        } catch (_: Throwable) {
        }
    }

    @JavascriptInterface
    fun trackImpression() {
        try {
            listener?.onAdImpression()
            events.add(Pair(System.currentTimeMillis(), "impressions"))
            CoroutineScope(Dispatchers.Main).launch {
                ImpressionTask(this@ShowFullScreenVideo)
            }
        } catch (_: Throwable) {
        }
    }

    @JavascriptInterface
    fun handleClickSkip() {
        try {
            // onCloseClicked fires for every skip; the skip event and onVideoSkipped only when the
            // video had not completed.
            skipped.set(true)
            listener?.onCloseClicked()
            if (!completed.get()) {
                try{
                    listener?.onVideoSkipped()
                    events.add(Pair(System.currentTimeMillis(), "skip"))
                    CoroutineScope(Dispatchers.Main).launch {
                        SkipTask(this@ShowFullScreenVideo)
                    }
                } catch (_: Throwable) {}
            }
            closeOrShowEndCard()
        } catch (_: Throwable) {
        }
    }

    fun closeOrShowEndCard() {
        try {
            // With no end card data the close event is added, the listener gets the list, and
            // events is replaced before finish so later entries go to a fresh list.
            if (endCardMimeType == "" && endCardStaticResourceUrl == "" && endCardIframeResource == "" && endCardHtmlResource == "") {
                events.add(Pair(System.currentTimeMillis(), "closeLinear"))
                listener?.onAdClosed(events)
                events = Collections.synchronizedList(mutableListOf())
                finish()
            } else {
                // Otherwise the same WebView is reused for the end card, wrapped in an MraidBridge
                // that handleClickEndCard later sends the open command to.
                val closeButton = findViewById<ImageView>(R.id.btnClose)
                mraidBridge = webView?.let { MraidBridge(it) }
                CoroutineScope(Dispatchers.Main).launch {
                    EndCardLoader(closeButton, this@ShowFullScreenVideo).load()
                }
            }
        } catch (_: Throwable) {
        }
    }

    @JavascriptInterface
    fun handleClickEndCard() {
        try {
            // Works only with an end card click URL; the MRAID open command is sent only if
            // closeOrShowEndCard already created the bridge.
            if (endCardClickUrl != "") {
                events.add(Pair(System.currentTimeMillis(), "clickEndCard"))
                listener?.onAdClicked(false)
                openExternalUrl(endCardClickUrl)
                mraidBridge?.handleCommand("open")
                CoroutineScope(Dispatchers.Main).launch {
                    EndCardClickTask(this@ShowFullScreenVideo)
                }
            }
        } catch (_: Throwable) {
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            // Watchdog: if the page has not called trackStart within 5000 ms and the activity is
            // not already closing, error 901 is reported and the activity finishes.
            Handler(Looper.getMainLooper()).postDelayed({
                if(!started.get() && !isFinishing) {
                    listener?.onAdError(901, "SLOW_ACTIVITY_RENDER_ERR")
                    finish()
                }
            }, 5000)
            val orientation = intent.getIntExtra("ORIENTATION", 0)
            // Extras carry Configuration orientation constants; landscape locks to sensor
            // landscape, and anything else, including a missing extra, locks to portrait.
            requestedOrientation = when (orientation) {
                Configuration.ORIENTATION_PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                Configuration.ORIENTATION_LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
            // Every missing string extra becomes an empty string and every missing list an empty
            // list, so later checks compare against empty strings instead of null.
            val videoUrl: String = intent.getStringExtra("videoUrl") ?: ""
            val videoType: String = intent.getStringExtra("videoType") ?: ""
            offsetTime = intent.getIntExtra("offsetTime", 5)
            clickUrl = intent.getStringExtra("clickUrl") ?: ""
            iconResourceUrl = intent.getStringExtra("iconStaticResourceUrl") ?: ""
            iconClickUrl = intent.getStringExtra("iconClickUrl") ?: ""
            endCardMimeType = intent.getStringExtra("endCardMimeType") ?: ""
            endCardStaticResourceUrl = intent.getStringExtra("endCardStaticResourceUrl") ?: ""
            endCardIframeResource = intent.getStringExtra("endCardIframeResource") ?: ""
            endCardHtmlResource = intent.getStringExtra("endCardHtmlResource") ?: ""
            endCardClickUrl = intent.getStringExtra("endCardClickUrl") ?: ""
            val vendorList: ArrayList<String> = intent.getStringArrayListExtra("vendorList") ?: arrayListOf()
            val jsResourceList: ArrayList<String> = intent.getStringArrayListExtra("jsResourceList") ?: arrayListOf()
            val paramsList: ArrayList<String> = intent.getStringArrayListExtra("paramsList") ?: arrayListOf()
            resumeUrls = intent.getStringArrayListExtra("resumeUrls") ?: arrayListOf()
            pauseUrls = intent.getStringArrayListExtra("pauseUrls") ?: arrayListOf()
            localVideoUrl = intent.getStringExtra("localVideoUrl") ?: ""
            localIconUrl = intent.getStringExtra("localIconUrl") ?: ""
            localEndCardUrl = intent.getStringExtra("localEndCardUrl") ?: ""
            // The layout must be set before hideSystemUi and before findViewById can return the
            // WebView that SetupTask receives.
            setContentView(R.layout.activity_ad)
            hideSystemUi()
            webView = findViewById(R.id.webView)
            CoroutineScope(Dispatchers.Main).launch {
                SetupTask(
                    this@ShowFullScreenVideo,
                    jsResourceList,
                    vendorList,
                    paramsList,
                    videoUrl,
                    videoType
                )
            }
        } catch (t: Throwable){
            // Any failure during creation is reported with code 900 and the activity closes.
            listener?.onAdError(900, "${t.message}\n${t.stackTrace.joinToString("\n")}")
            finish()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {}

    override fun onDestroy() {
        // The coroutine is posted to the main thread, so TeardownTask runs after this method
        // returns.
        CoroutineScope(Dispatchers.Main).launch {
            TeardownTask(this@ShowFullScreenVideo)
        }
        try {
            // The WebView is detached from its parent and stopped before destroy, then the cached
            // file paths are cleared.
            val parent = webView?.parent
            if (parent is ViewGroup) parent.removeView(webView)
            webView?.stopLoading()
            webView?.onPause()
            webView?.clearHistory()
            webView?.clearCache(true)
            webView?.removeAllViews()
            webView?.destroy()
            localVideoUrl = ""
            localIconUrl = ""
            localEndCardUrl = ""
            super.onDestroy()
        } catch (_: Throwable) {
        }
    }

    override fun onPause() {
        try {
            super.onPause()
            webView?.onPause()
            paused.set(true)
            // A pause is tracked once per pause–resume cycle and never after completion; the pause
            // URLs are fired and the page's countdown is halted.
            if (!completed.get() && !pauseTracked.getAndSet(true)) {
                pauseUrls?.let { ClickTracker.track(it) }
                events.add(Pair(System.currentTimeMillis(), "pause"))
                CoroutineScope(Dispatchers.Main).launch {
                    PauseTask(this@ShowFullScreenVideo)
                }
                webView?.evaluateJavascript("countdownPaused = true;", null)
            }
        }catch (_: Throwable){}
    }

    override fun onResume() {
        try {
            super.onResume()
            webView?.onResume()
            // Only a return from a pause is a resume; the first onResume is the start
            if (paused.getAndSet(false) && !completed.get()) {
                // Re-arms pause tracking so the next pause is counted again.
                pauseTracked.set(false)
                resumeUrls?.let { ClickTracker.track(it) }
                events.add(Pair(System.currentTimeMillis(), "resume"))
                CoroutineScope(Dispatchers.Main).launch {
                    ResumeTask(this@ShowFullScreenVideo)
                }
                // Restarts the countdown that onPause stopped through the page's countdownPaused
                // global.
                webView?.evaluateJavascript("countdownPaused = false;", null)
            }
        }catch (_: Throwable){}
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Losing focus counts as a pause and regaining it as a resume; the paused flag keeps a
        // real lifecycle call and this one from both running.
        if (!hasFocus) {
            if(!paused.get()) { onPause() }
        } else {
            if(paused.get()) { onResume() }
        }
        // Reapplied on every focus change, since the system bars can reappear when focus returns.
        hideSystemUi()
    }

    fun openExternalUrl(url: String) {
        // Marking paused first means the focus loss that follows skips its own onPause call, while
        // the lifecycle onPause still records one pause and the return is tracked as a resume.
        // Failures to open the link are ignored.
        paused.set(true)
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            startActivity(intent)
        } catch (_: Throwable) {
        }
    }

    fun hideSystemUi() {
        try {
            // API 30 and later hide the bars through the insets controller; older versions use the
            // legacy flags. Either way a swipe shows the bars only briefly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.setDecorFitsSystemWindows(false)
                val controller = window.insetsController
                if (controller != null) {
                    controller.hide(WindowInsets.Type.systemBars())
                    controller.systemBarsBehavior =
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            } else {
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            }
        } catch (_: Throwable) {
        }
    }
}
