/*
 * Loads and renders one native ad. load checks that the SDK is initialized and the unit id is set,
 * then requests a format-4 bid on an IO coroutine, decodes it and keeps its trackers. It then
 * posts render to the main thread, which builds adView from the markup; destroy releases that view
 * and drops the listener. Listener callbacks may arrive on the caller's thread, the IO thread or
 * the main thread, depending on the step.
 */
package tech.jalvalor.cracklertbsdk.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tech.jalvalor.cracklertbsdk.CrackleRtbSdk
import tech.jalvalor.cracklertbsdk.core.data.network.model.response.BidResponse
import tech.jalvalor.cracklertbsdk.core.data.network.model.response.BidResponseSerializer
import tech.jalvalor.cracklertbsdk.core.data.network.service.ApiRequests
import tech.jalvalor.cracklertbsdk.core.domain.banner.webview.BannerWebView
import tech.jalvalor.cracklertbsdk.core.domain.manager.BidRequestManager
import tech.jalvalor.cracklertbsdk.core.domain.utils.AdErrors
import tech.jalvalor.cracklertbsdk.core.domain.utils.MiscUtils
import tech.jalvalor.cracklertbsdk.data.AdDataNative
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbNativeListener

/**
 * A native ad (bid format 4). VAST markup plays in an MREC video, other markup in an ad web view;
 * either is [adView], for the app to place.
 */
class CrackleRtbNative(private val context: Context, private val adUnitId: String) {
    /**
     * Set through setListener before load. destroy nulls it, so later callbacks go nowhere.
     */
    @JvmField
    internal var listener: CrackleRtbNativeListener? = null
    @JvmField
    val clicked = AtomicBoolean(false)
    @JvmField
    val displayed = AtomicBoolean(false)
    @JvmField
    val impressionReported = AtomicBoolean(false)
    /**
     * Copied from the decoded bid response in load.
     */
    @JvmField
    var impressionTracker: String? = null
    @JvmField
    var clickTracker: String? = null
    @JvmField
    var viewabilityUrl: String? = null
    /**
     * Null until a bid decodes; read through getAdData.
     */
    var bidResponse: BidResponse? = null
    var adView: View? = null
    internal val eventLogger = EventLogger()

    /** Records the ad's milestones in MiscUtils.eventArr. */
    internal class EventLogger {
        // eventArr is shared, so each add locks on it.
        fun logWebViewCreation() {
            synchronized(MiscUtils.eventArr) { MiscUtils.eventArr.add("native_webview_created" to System.currentTimeMillis().toString()) }
        }
    }

    fun setListener(listener: CrackleRtbNativeListener) {
        this.listener = listener
    }

    fun load(floorPrice: Double) {
        // Fails at once on the caller's thread, without sending a request.
        if (!CrackleRtbSdk.initialized.get()) {
            listener?.onAdLoadFailed(AdErrors.SDK_NOT_INITIALIZED)
            return
        }
        if (adUnitId.isEmpty()) {
            listener?.onAdLoadFailed(AdErrors.INVALID_REQUEST)
            return
        }
        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.IO) {
            // A bid result with no data means no fill.
            val data = BidRequestManager.generateBidRequest(context, adUnitId, floorPrice, 4, null).data
            if (data == null) {
                listener?.onAdLoadFailed(AdErrors.NO_ADS_AVAILABLE)
                return@launch
            }
            try {
                val response = ApiRequests.lenientJson.decodeFromString(BidResponseSerializer, data)
                // Applies the response's log switch to BidRequestManager for the whole SDK: 1
                // turns logging on, any other value turns it off.
                BidRequestManager.enabled.set(response.logEnabled == 1)
                bidResponse = response
                impressionTracker = response.impressionTracker
                clickTracker = response.clickTracker
                viewabilityUrl = response.viewabilityUrl
                // Views must be built on the main thread, so rendering is posted there.
                Handler(Looper.getMainLooper()).post { render(response) }
            } catch (t: Throwable) {
                // Any decode failure reports INTERNAL_ERROR from the IO thread.
                listener?.onAdLoadFailed(AdErrors.INTERNAL_ERROR)
            }
        }
    }

    private fun render(response: BidResponse) {
        try {
            // Markup containing "<VAST" anywhere is treated as video.
            if (response.adm.contains("<VAST")) {
                adView = CrackleRtbMrecVideo(context).also {
                    it.setListener(NativeMrecListener(this))
                    // No success is reported here; the video path leaves that to
                    // NativeMrecListener.
                    it.load(response.adm, true)
                }
            } else {
                // The web view is sized from the creative's width and height.
                adView = BannerWebView(context, response.creativeWidth.toFloat(), response.creativeHeight.toFloat()).also {
                    it.setAdData(response.adm)
                    it.setListener(CrackleRtbNativeEventHandler(this))
                }
                eventLogger.logWebViewCreation()
                // HTML ads report success as soon as the view is built, with the bid price.
                listener?.onAdLoadSucceeded(AdDataNative(CrackleRtbNativeBinder(this), response.price))
            }
        } catch (t: Throwable) {
            listener?.onAdLoadFailed(AdErrors.INTERNAL_ERROR)
        }
    }

    fun destroy() {
        // Each view type has its own teardown; any other view is simply dropped.
        when (val view = adView) {
            is CrackleRtbMrecVideo -> view.destroy()
            is BannerWebView -> view.destroyBanner()
        }
        adView = null
        listener = null
    }

    companion object {
        /** The bid behind a native ad, null before it loads. */
        @JvmStatic
        fun getAdData(ad: CrackleRtbNative): BidResponse? = ad.bidResponse
    }
}
