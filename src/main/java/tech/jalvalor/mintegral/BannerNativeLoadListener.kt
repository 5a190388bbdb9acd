/*
 * Load listener for one native request that fills a banner slot. A successful load renders the
 * first campaign into a sized wrapper through a template chosen by format, caches the wrapper with
 * the handler under a per-load key, reports the price and notifies the publisher at most once. A
 * failed load releases the handler and counts down failures. failures, notified and adKey are
 * shared with the other listeners of the same request, so one instance's result changes what the
 * others report.
 */
package tech.jalvalor.mintegral

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.mbridge.msdk.out.Campaign
import com.mbridge.msdk.out.Frame
import com.mbridge.msdk.out.MBNativeHandler
import com.mbridge.msdk.out.NativeListener
import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.R
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.ErrorReporter
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.s5.ZZS12

/**
 * Same shared rules as the banner listener: at most one loaded call, and a failure only when the
 * last outstanding load fails with no success.
 */
internal class BannerNativeLoadListener(
    private val listener: CrackleAdViewAdListener,
    private val ad: MBNativeHandler,
    private val failures: AtomicInteger,
    private val notified: AtomicBoolean,
    private val adKey: Ref.ObjectRef<String>,
    private val context: Context,
    private val price: Double,
    private val format: AdFormat,
    private val adapter: ZZS12,
    private val timeout: Int,
    private val placementId: String,
    private val onPrice: (Double) -> Unit,
    private val onImpression: () -> Unit
) : NativeListener.NativeAdListener {
    /**
     * For example, if failures starts at 2 and both loads fail, the first decrement to 1 stays
     * silent and the second, to 0, reports the failure. A success never decrements, but it sets
     * notified, so a later drop to 0 stays silent.
     */
    override fun onAdLoaded(campaigns: MutableList<Campaign>?, nativeType: Int) {
        // A null or empty campaign list counts as a failed load.
        if (!campaigns.isNullOrEmpty()) {
            // Suffix per load so caching and impression tracking use a unique key, e.g. "k"
            // becomes "k_<millis>".
            adKey.element = "${adKey.element}_${System.currentTimeMillis()}"
            val showNativeAdView = RelativeLayout(context)
            showNativeAdView.layoutParams = FrameLayout.LayoutParams(
                adapter.dpToPx(
                    context, 320f
                ),
                adapter.dpToPx(
                    context, 50f
                ),
                Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
            )
            // The defaults are a 320x50 dp banner template. LB and RB below replace the wrapper
            // size, the reported size and the template together, so all three must stay in step.
            var viewBinder = CrackleNativeAdViewBinder.Builder(R.layout.native_banner_layout_template)
                .setHeadlineTextViewId(R.id.headline_txt)
                .setAdvertiserTextViewId(R.id.secondary_txt)
                .setIconImageViewId(R.id.ad_icon)
                .setOptionsContentViewGroupId(R.id.options_view)
                .setCallToActionButtonId(R.id.cta)
                .build()
            // These width and height values are the dp size the ad is reported with, and they must
            // match the wrapper.
            val crackleAd = CrackleAd(price, 320, 50)
            // LB is matched by type and RB by equality. Every other format keeps the 320x50
            // defaults.
            when (format) {
                is AdFormat.LB -> {
                    showNativeAdView.layoutParams = FrameLayout.LayoutParams(
                        adapter.dpToPx(
                            context, 320f
                        ),
                        adapter.dpToPx(
                            context, 100f
                        ),
                        Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                    )
                    // LB keeps the width at 320 and only grows the height to 100 dp. It uses the
                    // large template with body text and rating.
                    crackleAd.height = 100
                    viewBinder = CrackleNativeAdViewBinder.Builder(R.layout.native_large_layout_template)
                        .setHeadlineTextViewId(R.id.headline_txt)
                        .setBodyTextViewId(R.id.body_txt)
                        .setAdvertiserTextViewId(R.id.secondary_txt)
                        .setIconImageViewId(R.id.ad_icon)
                        .setStarRatingContentViewGroupId(R.id.rating_bar_frame)
                        .setOptionsContentViewGroupId(R.id.options_view)
                        .setCallToActionButtonId(R.id.cta)
                        .build()
                }
                AdFormat.RB -> {
                    showNativeAdView.layoutParams = FrameLayout.LayoutParams(
                        adapter.dpToPx(
                            context, 300f
                        ),
                        adapter.dpToPx(
                            context, 250f
                        ),
                        Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                    )
                    // RB is 300x250 dp and is the only template here with a media view.
                    crackleAd.width = 300
                    crackleAd.height = 250
                    viewBinder = CrackleNativeAdViewBinder.Builder(R.layout.native_rectangle_layout_template)
                        .setHeadlineTextViewId(R.id.headline_txt)
                        .setBodyTextViewId(R.id.body_txt)
                        .setAdvertiserTextViewId(R.id.secondary_txt)
                        .setIconImageViewId(R.id.ad_icon)
                        .setMediaContentViewGroupId(R.id.ad_media)
                        .setStarRatingContentViewGroupId(R.id.rating_bar_frame)
                        .setOptionsContentViewGroupId(R.id.options_view)
                        .setCallToActionButtonId(R.id.cta)
                        .build()
                }
                else -> Unit
            }

            // Empties the freshly made wrapper so it holds exactly the one rendered ad view.
            showNativeAdView.removeAllViews()
            // Only the first campaign is rendered; any others are ignored.
            showNativeAdView.addView(adapter.showNativeAd(
                context,
                adapter.convertToCrackleNativeAd(campaigns[0], ad, context),
                viewBinder
            ))

            // The handler is cached along with the wrapper view.
            ErrorReporter.cacheAd(
                context.applicationContext,
                adapter.name, format,
                listOf(showNativeAdView, ad),
                if (timeout > 0) timeout else 55,
                placementId,
                crackleAd,
                adKey.element
            )
            // Like the caching above, this runs for every success, even one that arrives after
            // another listener has notified. Only the onAdLoaded call is guarded.
            EcpmReporter.report(price, 1000.0, onPrice)
            // compareAndSet lets only the first success among the shared listeners call
            // onAdLoaded.
            if (notified.compareAndSet(false, true)) listener.onAdLoaded(price)
        } else {
            // Release the handler and count this as a failure. The empty result is then also
            // reported with the campaign list and native type.
            ad.release()
            // Only the decrement that reaches 0 can report, and only when no listener has
            // succeeded. The publisher then gets the internal error message.
            if (failures.decrementAndGet() == 0 && !notified.get()) {
                listener.onAdFailedToLoad(adapter.getInternalErrorMsg())
            }
            // Sent for every empty result, whether or not the publisher was told. The values are
            // interpolated as text, so a null list appears as "null".
            ErrorReporter.report(
                "banner?p0=$campaigns&p1=$nativeType",
                "ssp=s${adapter.name}&core=1.2.4&sv=${adapter.sdkVersion}&av=1.2.4.1"
            )
        }
    }

    /**
     * Uses adKey as it is now, i.e. with the suffix added by the latest successful load.
     */
    override fun onLoggingImpression(adSourceType: Int) {
        ErrorReporter.trackImpression(adKey.element)
        onImpression()
    }

    /**
     * SDK load errors carry no code here, so 0 is used and a null message becomes empty.
     */
    override fun onAdLoadError(message: String?) {
        // Same counting rule as an empty load, but the publisher gets the SDK's message instead of
        // the internal error, and no report is sent.
        ad.release()
        if (failures.decrementAndGet() == 0 && !notified.get()) {
            listener.onAdFailedToLoad(
                AdsError(0, message ?: ""
                )
            )
        }
    }

    /**
     * Frame results are not used.
     */
    override fun onAdFramesLoaded(frames: MutableList<Frame>?) {

    }

    /**
     * Forwards every click; the campaign argument is ignored.
     */
    override fun onAdClick(campaign: Campaign?) {
        listener.onAdClicked()
    }
}
