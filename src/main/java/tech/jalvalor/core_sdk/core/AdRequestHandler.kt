/*
 * Serves full-screen loads from the shared cache before falling back to a waterfall. requestAd
 * uses RequestRegistry so each request id gets one answer, and take pulls the best matching ad
 * under the adCache lock. showAd validates the ad again at show time and routes it to its
 * registered SSP.
 */
package tech.jalvalor.core_sdk.core

import android.app.Activity
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.ssp.SSP

/**
 * The ad cache side of the full-screen formats: hands a loaded ad of the unit to the instance that
 * asks for it, answers the app's listener, and shows an instance's ad through its SSP.
 */
object AdRequestHandler {
    private val notReady = AdsError(-1, "No ad ready to show")

    fun isReady(cached: CachedAd?, adUnitInfo: AdConfig, price: Double): Boolean =
        CachedAdValidator.validate(cached)?.let { it.adInfo.eCpm >= price && it.adConfig.name == adUnitInfo.name } == true

    /**
     * Answers load request [requestId]: with the best cached ad of the unit worth at least [price]
     * (given to [onCached], then onAdLoaded), else by starting the request through [loadAndReturn],
     * which calls back here once the waterfall has ended. A request is answered once.
     */
    fun requestAd(
        price: Double,
        requestId: String,
        loadAndCache: () -> Unit,
        loadAndReturn: (String) -> Unit,
        onCached: (CachedAd) -> Unit,
        adUnitInfo: AdConfig,
        listener: CrackleAdListener?
    ) {
        // A request already answered, for instance by the cache before its waterfall ended, is
        // ignored.
        if (RequestRegistry.isHandled(requestId)) return
        val cached = take(adUnitInfo, price)
        if (cached != null) {
            // markHandled is the atomic gate: if another thread answered this id after the check
            // above, the taken ad goes back into the cache instead of being lost.
            if (!RequestRegistry.markHandled(requestId)) {
                putBack(cached)
                return
            }
            onCached(cached)
            MainThreadRunner.runOnMainThread {
                listener?.onAdLoaded(if (AdRequest.sdkConfig.shareEcpm) cached.adInfo.eCpm else 0.0)
            }
            // An answer straight from the cache is replaced there by a new load.
            if (!RequestRegistry.isSeen(requestId) && AdRequest.isCacheEnabled(adUnitInfo)) loadAndCache()
            return
        }
        loadAndReturn(requestId)
        // Marked after the waterfall starts, so when its answer comes back through requestAd,
        // isSeen stops a second cache refill.
        RequestRegistry.markSeen(requestId)
    }

    /**
     * Shows [cached] through its SSP with [show]; with no valid ad the listener gets
     * onAdFailedToShow, and a new ad is loaded when the unit keeps its cache filled.
     */
    @Suppress("UNUSED_PARAMETER")
    fun showAd(
        activity: Activity,
        cached: CachedAd?,
        adUnitInfo: AdConfig,
        price: Double,
        listener: CrackleAdListener?,
        reload: () -> Unit,
        show: (SSP, CachedAd) -> Unit
    ) {
        val ad = CachedAdValidator.validate(cached)
        val ssp = ad?.let { AdRequest.sspMap[it.sspName] }
        // An ad that expired since it was cached, or whose SSP is not in sspMap, fails the show.
        if (ad == null || ssp == null) {
            MainThreadRunner.runOnMainThread { listener?.onAdFailedToShow(notReady) }
            if (AdRequest.isCacheEnabled(adUnitInfo)) reload()
            return
        }
        show(ssp, ad)
    }

    private fun take(adUnitInfo: AdConfig, price: Double): CachedAd? = synchronized(AdRequest.adCache) {
        // Runs under the adCache lock shared with cacheAd, putBack and BidNotifier. Example: eCPMs
        // 3.0 (expired), 2.0 and 1.0 at price 1.5: 3.0 is pruned, then 2.0 is taken and removed.
        AdRequest.adCache.removeAll { CachedAdValidator.validate(it) == null }
        AdRequest.adCache
            .filter { it.adFormat.key == adUnitInfo.name && it.adUnitId == adUnitInfo.id && it.adInfo.eCpm >= price }
            .maxByOrNull { it.adInfo.eCpm }
            ?.also { AdRequest.adCache.remove(it) }
    }

    private fun putBack(cached: CachedAd) = synchronized(AdRequest.adCache) {
        // Appended unsorted; take picks by maxByOrNull, so the order does not matter to it.
        AdRequest.adCache.add(cached)
    }
}
