/*
 * Turns a bid callback from the mbridge SDK into a result for the core SDK's BidListener. A bid
 * priced at or above minPrice gets a win notice and is passed on as an AdResponse. Anything else
 * fails: a loss notice goes out if there is a response, the listener gets a failure, and an error
 * report is sent. Both failure callbacks call adapter.updateAdFormatCalled for the format before
 * the listener is told.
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

class BidEntryResponseListener(
    private val adapter: ZZS5,
    private val adFormat: AdFormat,
    private val bidListener: BidListener,
    private val minPrice: Double,
    private val context: Context,
    private val tag: String,
    private val entry: Map.Entry<AdFormat, String>
) : BidListennning {

    override fun onSuccessed(response: BidResponsed?) {
        // price is null when the response or its price is missing, or when the price is below
        // minPrice; with minPrice 0.5, a price of 0.5 passes because the check is inclusive, while
        // 0.49 takes the else branch.
        val price = response?.price?.toDouble()?.takeIf { it >= minPrice }
        if (response != null && price != null) {
            response.sendWinNotice(context)
            // The payload is a two-element list of the bid token and adFormat, and the unit id is
            // entry.value; entry.key is not read.
            bidListener.onBidSuccess(
                AdResponse(
                    price,
                    // the bid stays valid for 50 minutes
                    System.currentTimeMillis() + 3000000,
                    adapter.name,
                    listOf(response.bidToken, adFormat),
                    tag,
                    true,
                    entry.value
                )
            )
        } else {
            adapter.updateAdFormatCalled(adFormat)
            // A null response skips the loss notice, but the listener still gets the failure.
            response?.sendLossNotice(context, BidLossCode.bidPriceNotHighest())
            bidListener.onBidFailed(AdsError(-1, "Has no bid"))

            // The extra text records the raw response, its price and minPrice, so a low bid can be
            // told apart from a null response.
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
        // A null message becomes an empty string, and unlike the low-price path, no report is
        // sent.
        bidListener.onBidFailed(AdsError(-1, msgInfo ?: ""))
    }
}
