package tech.jalvalor.mintegral

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout

import com.mbridge.msdk.out.BannerAdListener
import com.mbridge.msdk.out.BannerSize
import com.mbridge.msdk.out.MBBannerView
import com.mbridge.msdk.out.MBridgeIds

import kotlin.jvm.internal.Ref

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.ErrorReporter
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

/**
 * key is a shared Ref, so the suffixed key set on load is the same one that is later used to log
 * impressions.
 */
class BannerLoadListener(
    private val view: MBBannerView,
    private val listener: CrackleAdViewAdListener,
    private val key: Ref.ObjectRef<String>,
    private val context: Context,
    private val price: Double,
    private val size: BannerSize,
    private val adapter: ZZS5,
    private val adFormat: AdFormat,
    private val timeout: Int,
    private val placement: String,
    private val onPrice: (Double) -> Unit,
    private val onLogged: () -> Unit
) : BannerAdListener {

    override fun onLoadSuccessed(message: MBridgeIds?) {
        // Appends a millisecond timestamp, so "abc" becomes "abc_123…". A repeated load appends
        // again rather than replacing the old suffix.
        key.element += "_${System.currentTimeMillis()}"

        // A view can have only one parent, and addView below would throw otherwise. This also
        // clears any other children of that parent.
        if (view.parent != null) {
            (view.parent as? ViewGroup)?.removeAllViews()
        }
        // Wraps the banner in a centred FrameLayout. The wrapper and the banner get the same
        // dp-to-px width and height from size.
        val layout = FrameLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                adapter.dpToPx(context, size.width),
                adapter.dpToPx(context, size.height),
                Gravity.CENTER
            )
            removeAllViews()
            view.apply {
                layoutParams = ViewGroup.LayoutParams(
                    adapter.dpToPx(this@BannerLoadListener.context, size.width),
                    adapter.dpToPx(this@BannerLoadListener.context, size.height)
                )
            }
            addView(view)
        }
        // The wrapper, not the bare banner, is cached under the suffixed key. A timeout of zero or
        // below falls back to 55.
        ErrorReporter.cacheAd(
            context.applicationContext,
            adapter.name,
            adFormat,
            listOf(layout),
            if (timeout > 0) timeout else 55,
            placement,
            CrackleAd(price, size.width, size.height),
            key.element
        )
        EcpmReporter.notifyPrice(price, 1000.0, onPrice)
        listener.onAdLoaded(price)
    }

    override fun onLogImpression(ids: MBridgeIds?) {
        ErrorReporter.logImpression(key.element)
        onLogged()
    }

    override fun onCloseBanner(ids: MBridgeIds?) {

    }

    override fun closeFullScreen(ids: MBridgeIds?) {
    }

    override fun showFullScreen(ids: MBridgeIds?) {

    }

    /**
     * The banner view is released before the failure is reported.
     */
    override fun onLoadFailed(ids: MBridgeIds?, msg: String?) {
        view.release()
        listener.onAdFailedToLoad(AdsError(0, msg ?: ""))
    }

    override fun onLeaveApp(ids: MBridgeIds?) {

    }

    override fun onClick(ids: MBridgeIds?) {
        listener.onAdClicked()
    }
}
