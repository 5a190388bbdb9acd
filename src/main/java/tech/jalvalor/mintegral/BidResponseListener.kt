/*
 * Turns a bid callback from the mbridge SDK into a result for the core SDK's BidListener, passing
 * unitId through. A bid at or above minPrice gets a win notice and becomes an AdResponse. A
 * missing or low bid gets a loss notice when a response exists, a failure and an error report. An
 * SDK failure only calls updateAdFormatCalled and fails the listener.
 */
package tech.jalvalor.mintegral

import android.content.Context

import com.mbridge.msdk.mbbid.out.BidListennning
import com.mbridge.msdk.mbbid.out.BidLossCode
import com.mbridge.msdk.mbbid.out.BidResponsed

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdResponse
import tech.jalvalor.core_sdk.core.BidListener
import tech.jalvalor.core_sdk.core.ErrorReporter
import tech.jalvalor.s5.ZZS5

class BidResponseListener(
    private val adapter: ZZS5,
    private val adFormat: AdFormat,
    private val bidListener: BidListener,
    private val minPrice: Double,
    private val context: Context,
    private val tag: String,
    private val unitId: String
) : BidListennning {

    override fun onSuccessed(response: BidResponsed?) {
        // Inclusive check: with minPrice 1.0, a price of 1.0 wins and 0.99 is rejected.
        val price = response?.price?.toDouble()?.takeIf { it >= minPrice }
        if (response != null && price != null) {
            response.sendWinNotice(context)
            // The payload here is the bare bid token, not a list with the format.
            bidListener.onBidSuccess(
                AdResponse(
                    price,
                    // the bid stays valid for 50 minutes
                    System.currentTimeMillis() + 3000000,
                    adapter.name,
                    response.bidToken,
                    tag,
                    true,
                    unitId
                )
            )
        } else {
            adapter.updateAdFormatCalled(adFormat)
            // Each non-null response gets either the win notice above or this loss notice, never
            // both.
            response?.sendLossNotice(context, BidLossCode.bidPriceNotHighest())
            bidListener.onBidFailed(AdsError(-1, "Has no bid"))

            report(
                adapter,
                appendCoreParams(adapter, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                "&av=1.2.4.1",
                ErrorReporter,
                "p0=$response&price=${response?.price}&c=$minPrice"
            )
        }
    }

    override fun onFailed(msgInfo: String?) {
        adapter.updateAdFormatCalled(adFormat)
        // A null message is passed on as an empty string.
        bidListener.onBidFailed(AdsError(-1, msgInfo ?: ""))
    }
}
