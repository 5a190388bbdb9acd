/*
 * Handles the outcome of a Mintegral banner load. On success it wraps the banner in a centred
 * container, passes it to ErrorReporter.cacheAd with a price-only ad record, reports the price and
 * tells the listener at most once. On failure it releases the view. The shared adKey gets a
 * timestamp suffix on success and is reused for impression tracking, so impressions are tracked
 * under the key the view was cached with.
 */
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
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.s5.MintegralSsp
import tech.jalvalor.s5.ZZS5

/**
 * failures counts outstanding parallel loads, and notified is set by the first success. Together
 * they allow at most one loaded call, and a failure call only when every load failed without a
 * success. ZZS5 loads one banner at a time: its constructor starts them at one load and no success.
 */
class BannerLoadListener(
    private val ad: MBBannerView,
    private val failures: AtomicInteger,
    private val notified: AtomicBoolean,
    private val listener: CrackleAdViewAdListener,
    private val adKey: Ref.ObjectRef<String>,
    private val context: Context,
    private val price: Double,
    private val size: BannerSize,
    private val adapter: MintegralSsp,
    private val format: AdFormat,
    private val timeout: Int,
    private val placementId: String,
    private val onPrice: (Double) -> Unit,
    private val onImpression: () -> Unit
) : BannerAdListener {
    /**
     * With the counter at one and the flag clear, the first failure brings the count to zero and
     * reports at once, unless a success came first.
     */
    constructor(
        view: MBBannerView,
        listener: CrackleAdViewAdListener,
        key: Ref.ObjectRef<String>,
        context: Context,
        price: Double,
        size: BannerSize,
        adapter: ZZS5,
        adFormat: AdFormat,
        timeout: Int,
        placement: String,
        onPrice: (Double) -> Unit,
        onLogged: () -> Unit
    ) : this(
        view, AtomicInteger(1), AtomicBoolean(false), listener, key, context, price, size, adapter,
        adFormat, timeout, placement, onPrice, onLogged
    )

    override fun onLoadSuccessed(mBridgeIds: MBridgeIds?) {
        // Appending the current time makes the key differ on each success, so "k" becomes
        // "k_<millis>". Because adKey is a shared reference, the caller and onLogImpression see
        // the new value.
        adKey.element = "${adKey.element}_${System.currentTimeMillis()}"
        // An Android view can have only one parent, so the banner is detached before addView. This
        // clears every child of the old parent, not only the banner.
        if (ad.parent != null) {
            (ad.parent as? ViewGroup)?.removeAllViews()
        }
        // The container and the banner both get the banner size converted from dp to pixels by the
        // adapter. A zero or negative timeout falls back to 55 before caching.
        val showBannerAdView = FrameLayout(context)
        showBannerAdView.layoutParams = FrameLayout.LayoutParams(
            adapter.dpToPx(
                context, size.width.toFloat()
            ),
            adapter.dpToPx(
                context, size.height.toFloat()
            ),
            Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
        )
        showBannerAdView.removeAllViews()
        // Size the banner view to the requested banner size.
        ad.layoutParams = ViewGroup.LayoutParams(
            adapter.dpToPx(
                context, size.width.toFloat()
            ),
            adapter.dpToPx(
                context, size.height.toFloat()
            )
        )
        showBannerAdView.addView(ad)

        val crackleAd = CrackleAd(price, size.width, size.height)

        ErrorReporter.cacheAd(
            context.applicationContext, adapter.name, format,
            listOf(showBannerAdView),
            if (timeout > 0) timeout else 55,
            placementId,
            crackleAd,
            adKey.element
        )
        EcpmReporter.report(price, 1000.0, onPrice)
        // Success never decrements failures, so only this compare-and-set limits onAdLoaded to one
        // call. With two loads sharing the flag, the second success is dropped.
        if (notified.compareAndSet(false, true)) listener.onAdLoaded(price)
    }

    override fun showFullScreen(mBridgeIds: MBridgeIds?) {

    }

    override fun closeFullScreen(mBridgeIds: MBridgeIds?) {

    }

    override fun onClick(mBridgeIds: MBridgeIds?) {
        listener.onAdClicked()
    }

    override fun onLeaveApp(mBridgeIds: MBridgeIds?) {

    }

    override fun onLoadFailed(mBridgeIds: MBridgeIds?, errMsg: String?) {
        ad.release()
        // Worked case: two loads share failures at 2. The first failure leaves 1 and stays quiet;
        // the second reaches 0 and reports only if no success has set notified.
        if (failures.decrementAndGet() == 0 && !notified.get()) {
            listener.onAdFailedToLoad(
                AdsError(0, errMsg ?: ""
                )
            )
        }
    }

    override fun onLogImpression(mBridgeIds: MBridgeIds?) {
        // This uses the key as rewritten in onLoadSuccessed, so an impression logged before
        // success would be tracked under the unsuffixed key.
        ErrorReporter.trackImpression(adKey.element)
        onImpression()
    }

    override fun onCloseBanner(mBridgeIds: MBridgeIds?) {

    }
}
