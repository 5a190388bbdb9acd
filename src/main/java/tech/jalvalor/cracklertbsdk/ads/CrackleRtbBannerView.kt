/*
 * Requests a bid for this view's ad unit and sizes, decodes it, and shows the creative inside this
 * FrameLayout, either as HTML in a BannerWebView or, for VAST markup, as video in a
 * CrackleRtbMrecVideo. fetchAd checks its preconditions, runs the request on an IO coroutine, sets
 * isWebViewAd and the tracker fields, then hands the decoded bid to a callback. loadAd fetches
 * without rendering, loadAndShowAd renders the fetched bid, and showAd renders bid JSON the caller
 * already holds. Rendering is posted to the main thread and always calls destroy first, so at most
 * one ad view is held at a time.
 */
package tech.jalvalor.cracklertbsdk.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tech.jalvalor.cracklertbsdk.AdSize
import tech.jalvalor.cracklertbsdk.CrackleRtbSdk
import tech.jalvalor.cracklertbsdk.core.data.network.model.response.BidResponse
import tech.jalvalor.cracklertbsdk.core.data.network.service.ApiRequests
import tech.jalvalor.cracklertbsdk.core.domain.banner.webview.BannerWebView
import tech.jalvalor.cracklertbsdk.core.domain.manager.BidRequestManager
import tech.jalvalor.cracklertbsdk.core.domain.utils.AdErrors
import tech.jalvalor.cracklertbsdk.core.domain.utils.MiscUtils
import tech.jalvalor.cracklertbsdk.data.AdData
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbBannerViewListener
import tech.jalvalor.cracklertbsdk.network.DataState

class CrackleRtbBannerView : FrameLayout {

    /**
     * Filled by setAdSizes and passed as-is to generateBidRequest; fetchAd reports
     * AD_SIZES_MISSING while it is empty.
     */
    private val adSizes = ArrayList<AdSize>()
    /**
     * Empty means unset, and fetchAd then reports INVALID_REQUEST without sending a request.
     */
    private var adUnit: String = ""

    /**
     * Every call through it uses ?., so while it is null, events are dropped without notice.
     */
    @JvmField
    internal var listener: CrackleRtbBannerViewListener? = null

    /**
     * Only destroy writes it in this class, resetting it to false before each render.
     */
    @JvmField
    internal val loadInProgress = AtomicBoolean(false)
    @JvmField
    internal val loadCompleted = AtomicBoolean(false)

    /**
     * Assigned only inside fetchAd's coroutine, so reading it before the first fetch returns
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var response: DataState<String>

    private var webView: BannerWebView? = null
    private var mrecVideo: CrackleRtbMrecVideo? = null

    /**
     * Stays empty until a fetch succeeds; showAd does not set it, so render errors on that path
     * are logged with an empty id.
     */
    private var impressionTracker: String = ""
    private var demandPartner: String = ""
    private var adMarkup: String = ""
    /**
     * Chooses which of webView or mrecVideo is rendered. It is set by the most recent fetch or
     * showAd.
     */
    private val isWebViewAd = AtomicBoolean(false)
    /**
     * Defaults to 0.0 and is sent with each bid request.
     */
    private var floorPrice: Double = 0.0


    companion object {

        /**
         * Creates the web view, rewrites the markup, sizes this view to the creative and adds the
         * web view as its child. It then reports success and only afterwards attaches the event
         * handler; any throw is logged and reported as a display failure.
         */
        private fun renderBannerAd(adView: CrackleRtbBannerView, bidResponse: BidResponse) {
            try {
                adView.createWebView(bidResponse)
                // createWebView has already reported INTERNAL_ERROR, so returning here avoids a
                // second failure callback.
                if (adView.webView == null) return
                val adm: String = bidResponse.adm
                // A new id is drawn on every render, so two renders of the same markup get
                // different ids.
                val uuid: String = UUID.randomUUID().toString()
                // Calls to crypto.randomUUID() in the markup are replaced by one fixed id
                val updatedAdm = adm.replace(Regex("crypto\\.randomUUID\\s*\\(\\s*\\)"), "\"$uuid\"")
                adView.webView?.setAdData(updatedAdm)
                // These layout params replace any the host set and center the view at the
                // creative's width and height.
                adView.layoutParams = FrameLayout.LayoutParams(MiscUtils.dpToPx(adView.context, bidResponse.creativeWidth.toFloat()), MiscUtils.dpToPx(adView.context, bidResponse.creativeHeight.toFloat()), Gravity.CENTER)
                adView.addView(adView.webView)
                adView.listener?.onAdLoadSucceeded(AdData(bidResponse.price, bidResponse.creativeWidth, bidResponse.creativeHeight, bidResponse.expiryTime, bidResponse.demandPartner))

                adView.webView?.setListener(CrackleRtbBannerEventHandler(adView, bidResponse))

            } catch (th: Throwable) {
                BidRequestManager.logError(adView.impressionTracker, "Sdk Ver: 2.2.20 RENDERING_BANNER_EXCEPTION Error is ${th.message}", adView.demandPartner)
                adView.listener?.onAdFailedToDisplay()
            }
        }

        /**
         * Plays the adm of the bidResponse passed in.
         */
        private fun renderMrecAd(adView: CrackleRtbBannerView, bidResponse: BidResponse) {
            // Unlike the banner path, it sets no layout params and reports no load success here; a
            // throw is logged and reported as a display failure.
            try {
                adView.createMrecVideo(bidResponse)
                // createMrecVideo has already reported INTERNAL_ERROR, so no further callback is
                // made.
                if (adView.mrecVideo == null) return
                adView.mrecVideo?.load(bidResponse.adm, false)
                adView.addView(adView.mrecVideo)
                adView.mrecVideo?.setListener(MrecEventHandler(adView, bidResponse))

            } catch (th: Throwable) {
                BidRequestManager.logError(adView.impressionTracker, "RENDERING_MREC_EXCEPTION Error is ${th.message}", adView.demandPartner)
                adView.listener?.onAdFailedToDisplay()
            }
        }


    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    /**
     * The ad shown before, if any, is destroyed and removed first. On failure webView stays null
     * and the listener gets INTERNAL_ERROR through onAdLoadFailed.
     */
    private fun createWebView(bidResponse: BidResponse) {
        // destroy runs first, so a failed creation still leaves the earlier ad removed.
        try {
            destroy()
            webView = BannerWebView(context, bidResponse.creativeWidth.toFloat(), bidResponse.creativeHeight.toFloat())

        } catch (th: Throwable) {
            listener?.onAdLoadFailed(AdErrors.INTERNAL_ERROR)
            BidRequestManager.logError("${th.message}", "$th", "${bidResponse.demandPartner}")
        }
    }

    /**
     * Same steps as createWebView, but for the video player, which needs only the context.
     */
    private fun createMrecVideo(bidResponse: BidResponse) {
        try {
            destroy()
            mrecVideo = CrackleRtbMrecVideo(context)

        } catch (th: Throwable) {
            listener?.onAdLoadFailed(AdErrors.INTERNAL_ERROR)
            BidRequestManager.logError("${th.message}", "$th", "${bidResponse.demandPartner}")
        }
    }

    /**
     * The fetch callback runs on an IO thread, but views may only be changed on the main looper,
     * so rendering is posted there.
     */
    private fun renderBannerOnMainThread(bidResponse: BidResponse) {
        Handler(Looper.getMainLooper()).post { renderBannerAd(this, bidResponse) }
    }

    private fun renderMrecOnMainThread(bidResponse: BidResponse) {
        Handler(Looper.getMainLooper()).post { renderMrecAd(this, bidResponse) }
    }


    /**
     * Whichever view is held is destroyed. Both references are then dropped and all children
     * removed, and any throw is ignored.
     */
    fun destroy() {
        // Flags are reset before removeAllViews, so a throw while removing views still leaves them
        // cleared.
        try {
            webView?.destroy()
            mrecVideo?.destroy()
            webView = null
            mrecVideo = null
            // The next ad's first impression and click are pinged and counted again
            loadCompleted.set(false)
            loadInProgress.set(false)

            // Removes every child, including any the host added to this layout.
            this.removeAllViews()
        } catch (th: Throwable) {
        }

    }


    /**
     * Fetches and stores the markup, trackers and render type but draws nothing; on success no
     * listener call is made.
     */
    fun loadAd() {
        fetchAd(EmptyBidCallback)
    }

    /**
     * The render path comes from isWebViewAd, which fetchAd sets on the same coroutine just before
     * it calls this callback.
     */
    fun loadAndShowAd(publisherDeadlineMs: Long) {
        fetchAd { bidResponse ->
            if (isWebViewAd.get()) {
                renderBannerOnMainThread(bidResponse)
            } else {
                renderMrecOnMainThread(bidResponse)
            }
        }
    }

    /**
     * Appends rather than replaces, so calling it twice sends both lists' sizes.
     */
    fun setAdSizes(sizes: List<AdSize>) {
        this.adSizes.addAll(sizes)
    }

    fun setAdUnit(adUnitId: String) {
        this.adUnit = adUnitId
    }

    fun setFloorPrice(floorPrice : Double){
        this.floorPrice =  floorPrice
    }

    fun setListener(crackleRtbBannerViewListener: CrackleRtbBannerViewListener) {
        this.listener = crackleRtbBannerViewListener
    }

    /**
     * Renders bid JSON supplied by the caller. The render path follows this JSON's markup. Parse
     * errors are logged and reported as a display failure.
     */
    fun showAd(ad: String) {
        try {
            val bidResponse = ApiRequests.lenientJson.decodeFromString(BidResponse.serializer(), ad)
            // A later fetch overwrites this choice.
            isWebViewAd.set(!bidResponse.adm.contains("<VAST"))

            if (isWebViewAd.get()) {
                renderBannerOnMainThread(bidResponse)
            } else {
                renderMrecOnMainThread(bidResponse)
            }


        } catch (th: Throwable) {
            BidRequestManager.logError("${th.message}", "$th", "RENDERING_CACHE_BANNER_EXCEPTION")
            listener?.onAdFailedToDisplay()
        }


    }


    private fun fetchAd(fetchAction: (bidResponse: BidResponse) -> Unit) {

        // The checks run in order (initialized, ad unit, sizes) on the caller's thread, and only
        // the first one that fails is reported.
        if (!CrackleRtbSdk.initialized.get()) {
            listener?.onAdLoadFailed(AdErrors.SDK_NOT_INITIALIZED)
            return
        }

        if (adUnit.isEmpty()) {
            listener?.onAdLoadFailed(AdErrors.INVALID_REQUEST)
            return
        }
        if (adSizes.isEmpty()) {
            listener?.onAdLoadFailed(AdErrors.AD_SIZES_MISSING)
            return
        }

        // Launched in the process-wide lifecycle scope, so the request outlives this view, and
        // every callback below runs on an IO thread.
        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.IO) {
            response = BidRequestManager.generateBidRequest(
                context,
                adUnit,
                floorPrice,
                1,
                adSizes
            )

            // Null data is reported as NO_ADS_AVAILABLE, with no further detail.
            val rawData: String? = response.data


            if (rawData != null) {
                try {
                    val bidResponse =
                        ApiRequests.lenientJson.decodeFromString(BidResponse.serializer(), rawData)

                    // Set to true only when logEnabled is exactly 1; 0 or any other value turns it
                    // off for all code that shares this flag.
                    BidRequestManager.enabled.set(bidResponse.logEnabled == 1)

                    adMarkup = bidResponse.adm

                    // VAST markup is played as video, anything else is shown in a web view
                    if (adMarkup.contains("<VAST")) {
                        isWebViewAd.set(false)
                    } else {
                        isWebViewAd.set(true)
                    }

                    impressionTracker = MiscUtils.extractImpressionId(bidResponse.impressionTracker)
                    demandPartner = bidResponse.demandPartner

                    // A throw inside the callback before it posts to the main thread is caught
                    // below and reported as INTERNAL_ERROR.
                    fetchAction(bidResponse)


                } catch (th: Throwable) {
                    // Decode and callback failures are reported only as INTERNAL_ERROR; their
                    // cause is not logged.
                    listener?.onAdLoadFailed(AdErrors.INTERNAL_ERROR)

                }

            } else {
                listener?.onAdLoadFailed(AdErrors.NO_ADS_AVAILABLE)
            }

        }
    }
}
