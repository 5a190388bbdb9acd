/*
 * Receives an SSP's bid result: a priced AdResponse or an AdsError.
 */
package tech.jalvalor.core_sdk.core

import tech.jalvalor.core_sdk.AdsError

/** Answer of SSP.getBid. */
interface BidListener {
    fun onBidSuccess(bid: AdResponse)
    fun onBidFailed(adsError: AdsError)
}
