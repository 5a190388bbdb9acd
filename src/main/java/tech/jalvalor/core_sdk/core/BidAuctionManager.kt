package tech.jalvalor.core_sdk.core

import android.content.Context
import java.util.concurrent.ConcurrentLinkedQueue
import tech.jalvalor.core_sdk.AdsError

/**
 * Runs a bid auction across the in-app SSPs of an ad unit.
 *
 * A cached bid for the same ad unit is taken first when one is available. Bids are then requested
 * from each SSP; once all have answered, the highest-priced bid is passed to the success callback
 * and the other reusable bids are cached for later requests.
 */
object BidAuctionManager {
    /**
     * Shared cache across all auctions. Entries leave it when expired, when their markup is empty,
     * or when taken as the cached bid for a request.
     */
    val pendingBids = ConcurrentLinkedQueue<AdResponse>()

    /** Formats whose configured bid token is sent as it is; for the others a token is made. */
    private val tokenFormats: Set<AdFormat> = emptySet()

    fun requestBids(
        context: Context,
        inAppSspFloorPriceList: List<Network>,
        adFormats: List<AdFormat>,
        adUnitInfo: AdConfig,
        isRefresh: Boolean,
        errorFunc: (AdsError) -> Unit,
        onSuccess: (AdResponse) -> Unit,
    ) {
        try {
            val allReceivedBids = mutableListOf<AdResponse>()
            // One expected answer per SSP. Formatted bids add to this, and SSPs that fail or are
            // skipped subtract from it.
            var pendingRequests = inAppSspFloorPriceList.size

            // Drop expired or empty cached bids, then take the best one matching this ad unit
            pendingBids.removeAll { it.expiresAt < System.currentTimeMillis() || it.adUnitId.isEmpty() }
            // With no matching cached bid, an empty AdResponse is used.
            val pendingBid = pendingBids
                .filter { bid ->
                    bid.title == adUnitInfo.id &&
                    inAppSspFloorPriceList.any { it.ssp.name == bid.sspName }
                }
                .maxByOrNull { it.price }
                ?.also { pendingBids.remove(it) }
                ?: AdResponse()

            inAppSspFloorPriceList.forEach { network ->
                val ssp = network.ssp
                val sspConfig = adUnitInfo.sspConfigs.items.find { it.name == ssp.name }

                var bidResponse = sspConfig?.bidToken ?: ""
                // A token is generated when no bid token is configured, or when the first format
                // is not in the registry. An empty adFormats list throws here, and the error
                // callback runs below.
                val isBidFromTokenSupported = bidResponse.isEmpty() || !tokenFormats.contains(adFormats[0])

                if (isBidFromTokenSupported)
                    // The floor is the higher of the network floor and the cached bid's price. For
                    // example, floor 1.5 and cached 2.0 give 2.0, so a new bid must beat the
                    // cached one.
                    bidResponse = SspUnits.adUnitIdFor(adUnitInfo, context, ssp, maxOf(network.floor, pendingBid.price))

                // A valid cached bid counts as this SSP's answer, and no new request is made.
                if (InAppBids.isValid(pendingBid) && ssp.name == pendingBid.sspName) {
                    allReceivedBids.add(pendingBid)
                    completeAuction(pendingRequests, errorFunc, allReceivedBids, onSuccess, AdErrors.internalError)
                } else if (bidResponse.isNotEmpty()) {
                    val price = maxOf(network.floor, pendingBid.price)
                    val bids = SspUnits.addOnAdUnitIds(adUnitInfo, context, ssp, price)
                    pendingRequests += bids.size
                    ssp.getBid(
                        context,
                        bidResponse,
                        if (isBidFromTokenSupported) adFormats[0] else AdFormat.UnknownAdFormat,
                        price,
                        bids,
                        bids.isNotEmpty(),
                        adUnitInfo.id,
                        object : BidListener {
                            override fun onBidSuccess(bid: AdResponse) {
                                allReceivedBids.add(bid)
                                completeAuction(pendingRequests, errorFunc, allReceivedBids, onSuccess, AdErrors.internalError)
                            }

                            override fun onBidFailed(adsError: AdsError) {
                                pendingRequests--
                                completeAuction(pendingRequests, errorFunc, allReceivedBids, onSuccess, adsError)
                            }
                        },
                    )
                    RequestThrottle.record(ssp.name, adUnitInfo)
                    AdEventTracker.trackSspRequest(adUnitInfo.id, ssp.name, isRefresh)
                } else {
                    pendingRequests--
                    completeAuction(pendingRequests, errorFunc, allReceivedBids, onSuccess, AdErrors.internalError)
                }
            }
        } catch (e: Throwable) {
            ErrorReporter.report(e.stackTraceToString(), "MAX_BID_EXCEPTION")
            errorFunc(AdErrors.internalError)
        }
    }

    fun completeAuction(
        pendingRequests: Int,
        errorFunc: (AdsError) -> Unit,
        allReceivedBids: MutableList<AdResponse>,
        onSuccess: (AdResponse) -> Unit,
        adsError: AdsError,
    ) {
        // Zero pending means every SSP failed or was skipped, so the last error is reported.
        if (pendingRequests == 0) {
            errorFunc(adsError)
        } else if (allReceivedBids.size == pendingRequests) {
            if (allReceivedBids.size > 1)
                allReceivedBids.sortByDescending { it.price }
            if (allReceivedBids.size > 1)
                // Only reusable losing bids are cached. The winner at index 0 is never cached.
                pendingBids.addAll(allReceivedBids.subList(1, allReceivedBids.size).filter { it.reusable })
            onSuccess.invoke(allReceivedBids[0])
        }
    }
}
