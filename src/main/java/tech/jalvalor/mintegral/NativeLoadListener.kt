/*
 * Handles a Mintegral bid native load. A null or empty campaign list releases the bid, fails the
 * load and sends a diagnostic report. A non-empty list turns its first campaign into a native ad
 * through the adapter and passes it to ErrorReporter.cacheAd, then reports the price and the load.
 * There is no shared flag as in the banner listener, so each success calls onAdLoaded.
 */
package tech.jalvalor.mintegral

import android.content.Context
import com.mbridge.msdk.out.Campaign
import com.mbridge.msdk.out.Frame
import com.mbridge.msdk.out.MBBidNativeHandler
import com.mbridge.msdk.out.NativeListener
import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.ErrorReporter
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.s5.ZZS5

/** Listener for Mintegral native ad loads. Converts the first campaign
 *  to a Crackle native ad, reports the load and fires
 *  [CrackleAdViewAdListener.onAdLoaded].
 */
class NativeLoadListener(
    private val listener: CrackleAdViewAdListener,
    private val handler: MBBidNativeHandler,
    private val uuid: Ref.ObjectRef<String>,
    private val price: Double,
    private val context: Context,
    private val adapter: ZZS5,
    private val format: AdFormat,
    private val timeout: Int,
    private val placement: String,
    private val onPrice: (Double) -> Unit,
    private val onImpression: () -> Unit
) : NativeListener.NativeAdListener {
    override fun onAdLoaded(campaigns: List<Campaign>?, template: Int) {
        if (campaigns.isNullOrEmpty()) {
            handler.bidRelease()
            // The failure reaches the listener before the report is built. The return then skips
            // the cache and price steps for an empty list.
            listener.onAdFailedToLoad(adapter.getInternalErrorMsg())

            // Report the empty campaign list
            val errorMessage = "native?p0=$campaigns&p1=$template"
            val stringBuilder = StringBuilder("ssp=s")
            val urlWithParams = appendCoreParams(adapter, stringBuilder, "&core=1.2.4&sv=")
            report(adapter, urlWithParams, "&av=1.2.4.1", ErrorReporter, errorMessage)
            return
        }
        // Suffixes the shared key with the current time, so onLoggingImpression tracks under the
        // same key that cacheAd receives.
        uuid.element += "_${System.currentTimeMillis()}"
        // Native ads carry no size, so the record holds only the price, with zero width and
        // height. A zero or negative timeout falls back to 55 below.
        val ad = CrackleAd(
            price,
            0,
            0,
        )

        ErrorReporter.cacheAd(
            context.applicationContext,
            adapter.name,
            format,
            adapter.convertToCrackleNativeAd(
                campaigns[0],
                handler,
                context,
            ),
            if (timeout <= 0) 55 else timeout,
            placement,
            ad,
            uuid.element,
        )

        EcpmReporter.report(price, 1000.0, onPrice)

        listener.onAdLoaded(price)
    }

    override fun onAdLoadError(message: String?) {
        // Releases the bid before reporting, as in the empty-list case.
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
        onImpression()
    }
}
