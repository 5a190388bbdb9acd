/*
 * Shows ad HTML in a WebView with a fixed dp size, and loads that HTML only on the first frame in
 * which the view is really on screen. A pre-draw listener registered in init drives both the
 * deferred load and the per-frame visibility checks, while the visibility callbacks keep
 * windowVisible current. updateViewability sends MRAID viewability changes only when the visible
 * state changes. setAdData must be called before the view first becomes visible, because the load
 * happens only once. BannerWebViewClient fills adSession, adEvents and impressionTracker after the
 * page finishes, and destroyBanner tears them down before the view is destroyed later.
 */
package tech.jalvalor.cracklertbsdk.core.domain.banner.webview

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.WebView
import com.iab.omid.library.crackletech.ScriptInjector
import com.iab.omid.library.crackletech.adsession.AdEvents
import com.iab.omid.library.crackletech.adsession.AdSession
import tech.jalvalor.cracklertbsdk.ImpressionTracker
import tech.jalvalor.cracklertbsdk.core.domain.banner.BannerState
import tech.jalvalor.cracklertbsdk.core.domain.banner.mraid.MraidBridge
import tech.jalvalor.cracklertbsdk.core.domain.manager.BidRequestManager
import tech.jalvalor.cracklertbsdk.core.domain.utils.MiscUtils
import tech.jalvalor.cracklertbsdk.vast.ClickTracker
import java.util.concurrent.atomic.AtomicBoolean

@SuppressLint("ViewConstructor")
internal class BannerWebView(
    context: Context,
    width: Float,
    height: Float,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : WebView(context, attrs, defStyleAttr) {

    /**
     * Handed to ImpressionTracker when the page finishes. If it is null, no impression tracker is
     * created.
     */
    var eventTrackers: Map<Int, Map<Int, List<String>>>? = null

    @JvmField
    internal var listener: WebViewEventListener? = null

    /**
     * Replaced on every page finish, and finished and cleared by destroyBanner.
     */
    var adSession: AdSession? = null

    var adEvents: AdEvents? = null

    var impressionTracker: ImpressionTracker? = null

    val mraidBridge = MraidBridge(this)

    private var adData: String = ""

    internal var bannerAdState: BannerState = BannerState.LOADING

    /**
     * Set exactly once by the first visible pre-draw. Until then updateViewability sends nothing.
     */
    val dataLoaded = AtomicBoolean(false)

    private lateinit var preDrawListener: ViewTreeObserver.OnPreDrawListener

    /**
     * Starts true and is overwritten by both visibility callbacks with the combined visibility.
     */
    private val windowVisible = AtomicBoolean(true)

    /**
     * Holds the last value sent to the page. Because it starts false, the first visible frame
     * after loading sends true.
     */
    private val viewableReported = AtomicBoolean(false)

    /**
     * When this is true, the client opens link navigations. When it is false, a touch-down opens
     * redirectLink directly.
     */
    val openUrlsEnabled = AtomicBoolean(true)

    private var redirectLink: String = ""

    /**
     * Passed to ClickTracker each time an external activity starts successfully.
     */
    private var clickListeners: List<String> = ArrayList()

    // Default size in dp, replaced by the constructor values once initialisation runs
    private var width: Float = 300f

    private var height: Float = 250f

    init {
        try {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowContentAccess = false
            settings.builtInZoomControls = false
            settings.displayZoomControls = false
            this.isScrollContainer = false
            this.isVerticalScrollBarEnabled = false
            this.isHorizontalScrollBarEnabled = false
            this.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
            this.overScrollMode = OVER_SCROLL_NEVER
            settings.setSupportZoom(false)
            setLayerType(LAYER_TYPE_HARDWARE, null)
            // The constructor parameters shadow these fields, so these assignments replace the 300
            // by 250 defaults.
            this.width = width
            this.height = height
            setWebViewClient(BannerWebViewClient(this, context))
            // Runs before every draw of the view tree, so the load check and the viewability check
            // repeat on every frame.
            preDrawListener = ViewTreeObserver.OnPreDrawListener {
                val isRealVisible = try {
                    val rect = Rect()
                    // The view counts as visible only if it is VISIBLE, its alpha is above zero,
                    // and part of it is on screen with a positive width and height.
                    visibility == VISIBLE &&
                            alpha > 0f &&
                            getGlobalVisibleRect(rect) &&
                            rect.height() > 0 &&
                            rect.width() > 0
                } catch (e: Throwable) {
                    false
                }

                // getAndSet lets only the first visible frame load the page. If adData is still
                // empty at that moment, later frames never reload it.
                if (isRealVisible && !dataLoaded.getAndSet(true)) {
                    try {
                        // mraid.js is served from the assets
                        val html = adData.replace("mraid.js", "file:///android_asset/mraid.js")
                        val omActiveJs = resources.assets.open("omsdk-v1_5_2.js").bufferedReader().use { it.readText() }
                        // The asset base URL lets relative paths in the HTML resolve against the
                        // app's assets.
                        loadDataWithBaseURL(
                            "file:///android_asset/",
                            ScriptInjector.injectScriptContentIntoHtml(omActiveJs, html),
                            "text/html",
                            "UTF-8",
                            null
                        )
                    } catch (e: Throwable) {
                        BidRequestManager.logError(adData, e.toString(), "SET_DATA_EXCEPTION")
                    }
                }

                // This is called on every frame, but a message reaches the page only when the
                // state changes.
                updateViewability(isRealVisible)

                // Returning true lets the draw go ahead.
                true
            }
            viewTreeObserver.addOnPreDrawListener(preDrawListener)
        } catch (e: Throwable) {
            BidRequestManager.logError(dataLoaded.get().toString(), e.toString(), "WEBVIEW_INIT_EXCEPTION")
        }
    }

    /**
     * Parent constraints are ignored, and the measured size comes only from width and height
     * converted from dp.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        try {
            val pixelWidth = MiscUtils.dpToPx(context, width)
            val pixelHeight = MiscUtils.dpToPx(context, height)

            setMeasuredDimension(pixelWidth, pixelHeight)
        } catch (e: Throwable) {
            // Do nothing
        }
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // While opening is disabled, each ACTION_DOWN opens redirectLink and fires the click
        // trackers. The event still passes to the WebView.
        if (!openUrlsEnabled.get()) {
            when (event?.action) {
                MotionEvent.ACTION_DOWN -> {
                    openUrl(redirectLink)
                }
            }
        }

        return super.onTouchEvent(event)
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        try {
            // The view counts as visible only when both the changed view and this view are
            // VISIBLE.
            val combinedVisible = (visibility == VISIBLE && this.visibility == VISIBLE)
            windowVisible.set(combinedVisible)

            updateViewability(combinedVisible)
            super.onVisibilityChanged(changedView, visibility)
        } catch (_: Throwable) {
        }
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        try {
            val combinedVisible = (visibility == VISIBLE && this.visibility == VISIBLE)
            windowVisible.set(combinedVisible)

            updateViewability(combinedVisible)
            super.onWindowVisibilityChanged(visibility)
        } catch (_: Throwable) {
        }
    }

    /**
     * Opens redirectLink whatever the value of openUrlsEnabled.
     */
    override fun performClick(): Boolean {
        openUrl(redirectLink)
        return super.performClick()
    }

    internal fun setAdData(adData: String) {
        this.adData = adData
    }

    fun setClickListeners(listeners: List<String>?) {
        // A null or empty list keeps the previous listeners.
        if (listeners != null && listeners.isNotEmpty()) {
            clickListeners = listeners
        }
    }

    internal fun setListener(bannerWebViewListener: WebViewEventListener) {
        listener = bannerWebViewListener
    }

    fun setRedirectLink(link: String) {
        redirectLink = link
    }

    fun setJsTracker(link: String) {
    }

    /**
     * Teardown runs in order. Removing the pre-draw listener stops further loads and viewability
     * messages, the Open Measurement session is finished, and the pending impression check is
     * cancelled. destroy then runs 2000 ms later on the main looper.
     */
    fun destroyBanner() {
        try {
            if (::preDrawListener.isInitialized) {
                viewTreeObserver.removeOnPreDrawListener(preDrawListener)
            }
            adSession?.finish()
            adSession = null
            impressionTracker?.handler?.removeCallbacks(impressionTracker!!.checkRunnable)
            Handler(Looper.getMainLooper()).postDelayed({
                destroyDeferred()
            }, 2000)
            return
        } catch (e: Throwable) {
            BidRequestManager.logError(dataLoaded.get().toString(), e.toString(), "DESTROY_BANNER_EXCEPTION")
        }
    }

    private fun destroyDeferred() {
        destroy()
    }

    /**
     * For example, when data is loaded, the window is visible, the reported state is false and
     * isRealVisible is true, the reported state becomes true and "isVisibleState=true" is sent. A
     * hidden window sends false at most once, and nothing is sent before the data loads.
     */
    fun updateViewability(isRealVisible: Boolean) {
        try {
            if (dataLoaded.get()) {
                if (windowVisible.get()) {
                    if (viewableReported.get() != isRealVisible) {
                        viewableReported.set(isRealVisible)
                        mraidBridge.handleCommand("fireMraidViewabilityChangeEvent?isVisibleState=$isRealVisible")
                    }
                } else {
                    if (viewableReported.get()) {
                        viewableReported.set(false)
                        mraidBridge.handleCommand("fireMraidViewabilityChangeEvent?isVisibleState=${false}")
                    }
                }
            }
        } catch (_: Throwable) {
        }
    }

    fun openUrl(url: String) {
        try {
            // The click trackers fire only after startActivity succeeds. If it throws, for example
            // because no activity can handle the URI, the trackers are skipped silently.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)

            ClickTracker.track(clickListeners)
        } catch (e: Throwable) {
        }
    }
}
