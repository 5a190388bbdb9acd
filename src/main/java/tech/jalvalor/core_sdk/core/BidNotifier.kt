/*
 * Reports auction outcomes through AdEventTracker; a loss also returns the still-valid ad to the
 * cache.
 */
package tech.jalvalor.core_sdk.core

import tech.jalvalor.core_sdk.ads.ECpmComparator

/**
 * Win and loss notices of a mediation host's auction. A lost ad goes back into the ad cache, where
 * the next load of its format can take it.
 */
object BidNotifier {
    fun sendWin(adFormat: AdFormat, adUnitId: String, price: Double, cached: CachedAd?) {
        AdEventTracker.trackNotice("win", adFormat, adUnitId, price, cached?.sspName ?: "")
    }

    fun sendLoss(adFormat: AdFormat, adUnitId: String, winPrice: Double, cached: CachedAd?) {
        AdEventTracker.trackNotice("loss", adFormat, adUnitId, winPrice, cached?.sspName ?: "")
        // A null or expired ad is only tracked.
        val ad = CachedAdValidator.validate(cached) ?: return
        // Same lock as cacheAd and take, so the ad is added and the list resorted before any take
        // sees it.
        synchronized(AdRequest.adCache) {
            AdRequest.adCache.add(ad)
            AdRequest.adCache.sortWith(ECpmComparator())
        }
    }
}
