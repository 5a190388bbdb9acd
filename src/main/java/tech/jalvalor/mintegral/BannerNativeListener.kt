/*
 * Turns Mintegral bid native callbacks into banner-sized results for a CrackleAdViewAdListener. On
 * a non-empty load it stamps the shared uuid ref. It then chooses container size, ad dimensions
 * and view binder by format, and renders the first campaign through the ZZS5 adapter. After that
 * it caches the view with the handler and calls EcpmReporter and onAdLoaded, in that order. Empty
 * loads and load errors release the bid before reporting failure. Impressions are tracked under
 * the uuid as stamped at load time.
 */
package tech.jalvalor.mintegral

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.mbridge.msdk.out.Campaign
import com.mbridge.msdk.out.Frame
import com.mbridge.msdk.out.MBBidNativeHandler
import com.mbridge.msdk.out.NativeListener
import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.R
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.ErrorReporter
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.s5.ZZS5

/** Listener for Mintegral native ads shown in banner sizes. Wraps the
 *  native ad view in a centered container sized for the [format],
 *  reports the load and fires [CrackleAdViewAdListener.onAdLoaded].
 *  Impressions are reported and forwarded to [onImpression]; clicks
 *  fire [CrackleAdViewAdListener.onAdClicked].
 */
class BannerNativeListener(
    private val listener: CrackleAdViewAdListener,
    private val handler: MBBidNativeHandler,
    private val uuid: Ref.ObjectRef<String>,
    private val context: Context,
    private val price: Double,
    private val format: AdFormat,
    private val adapter: ZZS5,
    private val timeout: Int,
    private val placement: String,
    private val onPrice: (Double) -> Unit,
    private val onImpression: () -> Unit
) : NativeListener.NativeAdListener {

    override fun onAdLoaded(campaigns: List<Campaign>?, template: Int) {
        // A null or empty list counts as a failed load: the bid is released first, the listener
        // then gets the adapter's internal error, and a report is still sent carrying the list and
        // template number.
        if (campaigns.isNullOrEmpty()) {
            handler.bidRelease()
            listener.onAdFailedToLoad(adapter.getInternalErrorMsg())

            // Report the empty campaign list
            val errorMessage = "banner?p0=$campaigns&p1=$template"
            val stringBuilder = StringBuilder("ssp=s")
            val urlWithParams = appendCoreParams(adapter, stringBuilder, "&core=1.2.4&sv=")
            report(adapter, urlWithParams, "&av=1.2.4.1", ErrorReporter, errorMessage)
            return
        }

        // Ref.ObjectRef is shared with the caller, so the suffix is visible outside this class;
        // the suffixed value is the key passed to cacheAd and later to trackImpression, e.g. "abc"
        // becomes "abc_" plus the current millis.
        uuid.element += "_${System.currentTimeMillis()}"

        val mediaViewLayout = RelativeLayout(context)
        // These defaults describe a 320x50 dp banner; the when below replaces layout params, ad
        // size and binder only for LB and RB, so any other format keeps them.
        var layoutParams = FrameLayout.LayoutParams(
            adapter.dpToPx(context, 320f),
            adapter.dpToPx(context, 50f)
        )
        layoutParams.gravity = Gravity.CENTER
        mediaViewLayout.layoutParams = layoutParams

        // The width and height mirror the dp sizes above without conversion and are changed in
        // place by the LB and RB branches.
        val crackleNativeAd = CrackleAd(price, 320, 50)

        var binder = CrackleNativeAdViewBinder.Builder(R.layout.native_banner_layout_template)
            .setHeadlineTextViewId(R.id.headline_txt)
            .setAdvertiserTextViewId(R.id.secondary_txt)
            .setIconImageViewId(R.id.ad_icon)
            .setOptionsContentViewGroupId(R.id.options_view)
            .setCallToActionButtonId(R.id.cta)
            .build()

        when {
            // LB is matched with is and RB with ==; LB gets a 320x100 container, ad height 100,
            // and a larger template that adds body text and a star rating.
            format is AdFormat.LB -> {
                layoutParams = FrameLayout.LayoutParams(
                    adapter.dpToPx(context, 320f),
                    adapter.dpToPx(context, 100f)
                )
                layoutParams.gravity = Gravity.CENTER
                mediaViewLayout.layoutParams = layoutParams

                crackleNativeAd.height = 100

                binder = CrackleNativeAdViewBinder.Builder(R.layout.native_large_layout_template)
                    .setHeadlineTextViewId(R.id.headline_txt)
                    .setBodyTextViewId(R.id.body_txt)
                    .setAdvertiserTextViewId(R.id.secondary_txt)
                    .setIconImageViewId(R.id.ad_icon)
                    .setStarRatingContentViewGroupId(R.id.rating_bar_frame)
                    .setOptionsContentViewGroupId(R.id.options_view)
                    .setCallToActionButtonId(R.id.cta)
                    .build()
            }
            // RB becomes 300x250 and is the only binder that includes a media view group, next to
            // body text and rating.
            format == AdFormat.RB -> {
                layoutParams = FrameLayout.LayoutParams(
                    adapter.dpToPx(context, 300f),
                    adapter.dpToPx(context, 250f)
                )
                layoutParams.gravity = Gravity.CENTER
                mediaViewLayout.layoutParams = layoutParams

                crackleNativeAd.width = 300
                crackleNativeAd.height = 250

                binder = CrackleNativeAdViewBinder.Builder(R.layout.native_rectangle_layout_template)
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
        }

        mediaViewLayout.removeAllViews()
        // Only the first campaign is rendered; indexing cannot fail because the empty case
        // returned earlier.
        val mediaView = adapter.showNativeAd(
            context,
            adapter.convertToCrackleNativeAd(
                campaigns[0],
                handler,
                context
            ),
            binder
        )
        mediaViewLayout.addView(mediaView)

        // The cache entry holds both the container and the handler.
        val components = listOf(
            mediaViewLayout,
            handler
        )

        // A non-positive timeout falls back to 55: timeout 0 gives 55, timeout 30 stays 30.
        // Caching runs before onAdLoaded, so the entry exists when the listener is told.
        ErrorReporter.cacheAd(
            context.applicationContext,
            adapter.name,
            format,
            components,
            if (timeout <= 0) 55 else timeout,
            placement,
            crackleNativeAd,
            uuid.element
        )

        EcpmReporter.report(price, 1000.0, onPrice)

        listener.onAdLoaded(price)
    }

    /**
     * The bid is released before reporting, as in the empty-list path; a null message becomes an
     * empty string with code 0.
     */
    override fun onAdLoadError(message: String?) {
        handler.bidRelease()
        listener.onAdFailedToLoad(AdsError(0, message ?: ""))
    }

    override fun onAdClick(campaign: Campaign?) {
        listener.onAdClicked()
    }

    override fun onAdFramesLoaded(frames: List<Frame>?) {}

    override fun onLoggingImpression(adSourceType: Int) {
        // Report the impression
        ErrorReporter.trackImpression(uuid.element)
        // The impression key is the suffixed uuid from onAdLoaded, so it matches the cache key;
        // the callback runs only after tracking.
        onImpression()
    }
}
