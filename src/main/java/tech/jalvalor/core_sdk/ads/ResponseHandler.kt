/*
 * Adapts an AdResponse callback into a CrackleMediationAdView.loadSspAd call for one SSP. The
 * constructor captures the SSP, load flag, config, listener, retry counters and placement data.
 * invoke adds the received response and the first list of namePair, then forwards everything in a
 * single call.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import tech.jalvalor.core_sdk.core.AdConfig
import tech.jalvalor.core_sdk.core.InHouseAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdResponse
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.ssp.SSP
import java.util.concurrent.atomic.AtomicBoolean

class ResponseHandler(
    private val namePair: Pair<List<String>, Collection<String>>,
    private val ssp: SSP,
    private val context: Context,
    private val loadedFlag: AtomicBoolean,
    private val config: AdConfig,
    private val formats: List<AdFormat>,
    private val adId: String,
    private val listener: CrackleAdViewAdListener?,
    private val price: Double,
    private val muted: Boolean,
    private val onLoad: () -> Unit,
    private val onFailure: () -> Unit,
    private val index: Int,
    private val maxRetries: Int,
    private val retryCount: Int,
    private val flag: Boolean,
    private val placement: String,
    private val position: Int,
    private val directAd: InHouseAd?
) : (AdResponse) -> Unit {
    /**
     * Every argument except the bid comes from construction, so repeated calls forward the same
     * ssp, index, retryCount, position and directAd. Only the bid-derived values change from one
     * call to the next, and namePair.first is passed just before the trailing true.
     */
    override fun invoke(bid: AdResponse) {
        // Passes bid.adUnitId and bid.price separately as well as bid itself, and true as the last argument.
        // loadSspAd therefore gets both the response's fields and the whole response.
        CrackleMediationAdView.loadSspAd(
            ssp,
            context,
            loadedFlag,
            config,
            formats,
            adId,
            listener,
            price,
            muted,
            onLoad,
            onFailure,
            index,
            maxRetries,
            retryCount,
            flag,
            placement,
            position,
            directAd,
            bid.adUnitId,
            bid.price,
            bid,
            namePair.first,
            true
        )
    }
}
