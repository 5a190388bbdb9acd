/*
 * Handles a single MBridge native-ad load and reports straight to a CrackleAdViewAdListener, with
 * no shared pending countdown. On success it cache-registers the first campaign, converted by the
 * adapter, under a per-load id kept in adIdRef. The same ref is later used to track impressions.
 */
package tech.jalvalor.mintegral

import android.content.Context
import com.mbridge.msdk.out.Campaign
import com.mbridge.msdk.out.Frame
import com.mbridge.msdk.out.MBNativeHandler
import com.mbridge.msdk.out.NativeListener
import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.ErrorReporter
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.s5.ZZS12

internal class NativeAdLoadListener(
    private val listener: CrackleAdViewAdListener,
    private val handler: MBNativeHandler,
    private val adIdRef: Ref.ObjectRef<String>,
    private val ecpm: Double,
    private val context: Context,
    private val adapter: ZZS12,
    private val format: AdFormat,
    private val timeout: Int,
    private val placement: String,
    private val onPriceUpdate: (Double) -> Unit,
    private val onImpression: () -> Unit
) : NativeListener.NativeAdListener {
    override fun onAdClick(campaign: Campaign) {
        listener.onAdClicked()
    }

    /**
     * Any load error releases the handler and fails immediately. A null message becomes an empty
     * string.
     */
    override fun onAdLoadError(error: String?) {
        handler.release()
        listener.onAdFailedToLoad(AdsError(0, error ?: ""))
    }

    override fun onAdLoaded(campaigns: MutableList<Campaign>?, template: Int) {
        // A null or empty campaign list counts as a failure. It releases the handler, reports the
        // adapter's internal error and sends a diagnostic that includes the raw campaigns and
        // template values.
        if (campaigns.isNullOrEmpty()) {
            handler.release()
            listener.onAdFailedToLoad(adapter.getInternalErrorMsg())
            report(
                adapter,
                appendCoreParams(adapter, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                "&av=1.2.4.1",
                ErrorReporter,
                "native?p0=$campaigns&p1=$template"
            )
            return
        }

        // Make the ad id unique per load
        adIdRef.element = "${adIdRef.element}_${System.currentTimeMillis()}"
        val crackleAd = CrackleAd(ecpm, 0, 0)

        // Each load appends another suffix to the shared ref, so "abc" becomes "abc_<millis>",
        // then "abc_<millis>_<millis>". Only campaigns[0] is converted and cached.
        ErrorReporter.cacheAd(
            context.applicationContext,
            adapter.name,
            format,
            adapter.convertToCrackleNativeAd(campaigns[0], handler, context),
            if (timeout <= 0) 55 else timeout,
            placement,
            crackleAd,
            adIdRef.element
        )
        EcpmReporter.report(ecpm, 1000.0, onPriceUpdate)
        listener.onAdLoaded(ecpm)
    }

    /**
     * The impression is tracked against whatever id the latest load left in adIdRef.
     */
    override fun onLoggingImpression(adSourceType: Int) {
        ErrorReporter.trackImpression(adIdRef.element)
        onImpression()
    }

    override fun onAdFramesLoaded(frames: MutableList<Frame>?) {}
}
