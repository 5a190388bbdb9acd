/*
 * Loads ads for one ad unit, first from a shared in-memory cache and otherwise through a waterfall
 * over the SSPs in AdRequest.sspMap, and hands the result to the app's native or view callback and
 * listener. The Builder turns AdSize values into an ordered AdFormat list. loadAd picks the native
 * or format-list path; each path marks the request seen, runs the waterfall and re-enters itself
 * from the completion callback to read the cache again. The companion object filters and ranks
 * SSPs, may run a bid auction first, and loads SSPs one at a time or in parallel per
 * adConfig.concurrency. It counts answers per request id and, on timeout or exhaustion, tries a
 * backfill and schedules retries.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.AdSize
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.BidLossReason
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.R
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.core.AdConfig
import tech.jalvalor.core_sdk.core.InHouseAd
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdEventTracker
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdRequest
import tech.jalvalor.core_sdk.core.AdResponse
import tech.jalvalor.core_sdk.core.BidAuctionManager
import tech.jalvalor.core_sdk.core.BidNotifier
import tech.jalvalor.core_sdk.core.CachedAd
import tech.jalvalor.core_sdk.core.CachedAdValidator
import tech.jalvalor.core_sdk.core.ErrorReporter
import tech.jalvalor.core_sdk.core.FloorPrices
import tech.jalvalor.core_sdk.core.InAppBids
import tech.jalvalor.core_sdk.core.InitializedSsps
import tech.jalvalor.core_sdk.core.LoadCoordinator
import tech.jalvalor.core_sdk.core.MainThreadRunner
import tech.jalvalor.core_sdk.core.Network
import tech.jalvalor.core_sdk.core.RequestRegistry
import tech.jalvalor.core_sdk.core.RequestThrottle
import tech.jalvalor.core_sdk.core.ResponseCounter
import tech.jalvalor.core_sdk.core.RetryBackoff
import tech.jalvalor.core_sdk.core.SdkState
import tech.jalvalor.core_sdk.core.SspRanker
import tech.jalvalor.core_sdk.core.SspUnits
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.ssp.SSP

/**
 * A class to asynchronously load ads.
 *
 *
 * Objects of this class can be created using a [Builder].
 */
class CrackleAdLoader(
    private val context: Context,
    private val adFormats: ArrayList<AdFormat>,
    private val adUnitId: String,
    private val nativeCallback: ((CrackleNativeAd) -> Unit)?,
    private val adViewCallback: ((CrackleAdView) -> Unit)?,
    private val listener: CrackleAdViewAdListener?
) {
    /**
     * The ad last served to the app. It is set when loadNativeAd or loadUnifiedAd takes an ad from
     * the cache, read by the win and loss notices, and cleared by releaseCachedAd and
     * sendLossNotice.
     */
    private var cachedAd: CachedAd? = null
    /**
     * View built for a non-native ad on the format-list path. releaseCachedAd calls releaseAd on
     * it when the cached ad is not native and is not put back into the cache.
     */
    private var adView: CrackleAdView? = null
    /**
     * Set once by destroy. loadAd, loadNativeAd and loadUnifiedAd all check it, so after destroy
     * both a new loadAd and the re-entry after a running waterfall return without serving an ad.
     */
    private val destroyed = AtomicBoolean(false)
    /**
     * Zero means no price was given. A nonzero value turns off the dynamic floor in both load
     * paths and becomes the minimum eCPM for cache hits. loadAd checks it against FloorPrices, and
     * sendWinNotice reports it. It is set by sendBidPrice (plus 0.01) and by sfp, and destroy
     * resets it.
     */
    private var bidPrice = 0.0

    /**
     * Used to build instances of [CrackleAdLoader].
     */
    class Builder(
        private val context: Context,
        private val adUnitId: String
    ) {
        /**
         * Secondary constructor that passes an empty ad unit id to the primary one.
         */
        constructor(context: Context) : this(context, "")

        /**
         * Required by build. When a view callback is also set, loadAd takes the format-list path
         * instead of the native one.
         */
        private var nativeCallback: ((CrackleNativeAd) -> Unit)? = null
        /**
         * Only used together with nativeCallback: loadAd ignores a view callback that is given
         * alone.
         */
        private var adViewCallback: ((CrackleAdView) -> Unit)? = null
        private var listener: CrackleAdViewAdListener? = null
        /**
         * Filled by forCrackleAdView and handed to the loader as its adFormats. Repeated calls
         * append, and each call sorts only the formats it adds.
         */
        private val adSizes = ArrayList<AdFormat>()

        /**
         * Maps each AdSize to an AdFormat and appends the results in the order
         * FormatOrderComparator gives for preferredAdNetworkOrder. The loader later uses the first
         * entry to look up the unit's config, for cache lookups and for trackers. Throws
         * IllegalArgumentException with a string resource when no size is passed.
         */
        fun forCrackleAdView(
            callback: ((CrackleAdView) -> Unit),
            vararg adSizes: AdSize,
        ): Builder {
            if (adSizes.isEmpty()) {
                throw IllegalArgumentException(context.resources.getString(R.string.banner_ad_size_txt))
            }
            adViewCallback = callback
            // Keys of LeU, AU and CU, in the order given to the comparator; the AU and CU
            // instances here are built only so their key can be read.
            val preferredAdNetworkOrder = listOf(
                AdFormat.LeU.key,
                AdFormat.AU(0, "").key,
                AdFormat.CU(0, 0).key
            )
            // Collapsible variants pass size.position into the format, while plain variants build
            // it without one. CUSTOM sizes map as follows: 320x100 becomes LU(), 300x250 becomes
            // RU, and 300x600 stays CU(300, 600).
            this.adSizes.addAll(adSizes.map { size ->
                when (size) {
                    AdSize.BANNER -> AdFormat.U()
                    is AdSize.BANNER.CollapsibleBanner -> AdFormat.U(size.position)
                    AdSize.LARGE -> AdFormat.LU()
                    is AdSize.LARGE.CollapsibleLargeBanner -> AdFormat.LU(size.position)
                    AdSize.RECTANGLE -> AdFormat.RU
                    AdSize.LEADERBOARD -> AdFormat.LeU
                    is AdSize.InlineAdaptive -> AdFormat.AU(size.width, "inline")
                    is AdSize.AnchoredAdaptive -> AdFormat.AU(size.width, "anchored")
                    is AdSize.AnchoredAdaptive.CollapsibleAdaptive -> AdFormat.AU(size.width, "anchored", size.position)
                    is AdSize.CUSTOM ->
                        // Custom sizes matching a standard size use that standard format
                        if (size.width == 320 && size.height == 50) AdFormat.U()
                        else if (size.width == 320 && (size.height == 90 || size.height == 100)) AdFormat.LU()
                        else if (size.width == 300 && size.height == 250) AdFormat.RU
                        else if (size.width == 728 && size.height == 90) AdFormat.LeU
                        else AdFormat.CU(size.width, size.height)
                }
            }.sortedWith(FormatOrderComparator(preferredAdNetworkOrder)))
            return this
        }

        /**
         * Sets the callback that receives a loaded CrackleNativeAd. build fails without it, and on
         * the format-list path it also receives cached ads that are native.
         */
        fun forNativeAd(
            callback: ((CrackleNativeAd) -> Unit),
        ): Builder {
            nativeCallback = callback
            return this
        }

        /**
         * Sets an [CrackleAdViewAdListener] that will be invoked to notify the application of
         * ad events.
         *
         * @return the [Builder] that called this function, to allow for call chaining.
         */
        fun withCrackleListener(crackleAdViewAdListener: CrackleAdViewAdListener): Builder {
            listener = crackleAdViewAdListener
            return this
        }

        /**
         * Starts SDK initialization with an empty completion callback on every call, then requires
         * nativeCallback. A Builder given only forCrackleAdView throws IllegalArgumentException
         * here.
         */
        fun build(): CrackleAdLoader {
            CrackleSdk.initialize(context) { }
            if (nativeCallback == null) {
                throw IllegalArgumentException(context.resources.getString(R.string.native_ad_error_txt))
            }

            // The loader stores the builder's adSizes list itself, so a later forCrackleAdView on
            // the same Builder also adds formats to loaders that were already built.
            return CrackleAdLoader(
                context,
                adSizes,
                adUnitId,
                nativeCallback,
                adViewCallback,
                listener
            )
        }
    }

    /**
     * Gives up the cached ad. A reserved ad goes back to AdRequest.adCache if it is unexpired, has
     * a bid id and has an auction type other than 0 and 1. Any other native ad is destroyed
     * through the SSP named in the cache entry, and a view ad is released through adView.
     * Exceptions are reported, not thrown.
     */
    private fun releaseCachedAd() {
        try {
            cachedAd?.let { cachedAdInfo ->
                val shouldMoveBackToCache = cachedAdInfo.adConfig.auctionType != 0 &&
                        cachedAdInfo.adConfig.auctionType != 1 &&
                        cachedAdInfo.bidId.isNotEmpty() &&
                        cachedAdInfo.expiresAt > System.currentTimeMillis()
                // For example, an entry with auction type 2, a bid id and an expiry one minute
                // ahead moves from reservedAds back into adCache, so a later findCachedAd can
                // serve it again.
                if (shouldMoveBackToCache) {
                    val reusableAd = AdRequest.reservedAds.firstOrNull {
                        it.bidId == cachedAdInfo.bidId
                    }
                    if (reusableAd != null) {
                        AdRequest.reservedAds.remove(reusableAd)
                        val cache = AdRequest.adCache
                        cache.add(reusableAd)
                        // ECpmComparator restores the eCPM order that findCachedAd depends on when
                        // it takes the first match.
                        if (cache.size > 1) {
                            cache.sortWith(ECpmComparator())
                        }
                        // Both fields are cleared here because the early return skips the shared
                        // clearing at the end.
                        cachedAd = null
                        adView = null
                        return
                    }
                }

                // Reached when the ad is not reusable or its entry is no longer in reservedAds. If
                // sspMap has no entry for the SSP, the native ad is dropped without a destroy
                // call.
                if (cachedAdInfo.ad is CrackleNativeAd) {
                    AdRequest.sspMap[cachedAdInfo.sspName]?.destroyNativeAd(cachedAdInfo.ad as CrackleNativeAd)
                }
                else adView?.releaseAd()
            }
            cachedAd = null
            adView = null
        } catch (e: Throwable) {
            ErrorReporter.report(
                e.stackTraceToString(),
                "DESTROY_AD_LOADER_EXCEPTION"
            )
        }
    }


    /**
     * Releases the loaded ad; later load requests are ignored.
     */
    fun destroy() {
        // getAndSet lets only the first call run, even if destroy is called again or from two
        // threads; later calls return without touching the cache.
        if (destroyed.getAndSet(true)) {
            return
        }
        releaseCachedAd()
        bidPrice = 0.0
    }

    /**
     * Reports a loss with LostToHigherBid and a winning price of 0.0. Like every overload, it ends
     * by destroying the loader.
     */
    fun sendLossNotice() {
        sendLossNotice(BidLossReason.LostToHigherBid, 0.0)
    }

    fun sendLossNotice(bidLossReason: BidLossReason) {
        sendLossNotice(bidLossReason, 0.0)
    }

    fun sendLossNotice(winBidPrice: Double) {
        sendLossNotice(BidLossReason.LostToHigherBid, winBidPrice)
    }

    /**
     * A missing or expired ad is released first, so BidNotifier.sendLoss receives null for it,
     * while an unexpired ad is passed as is. The loader is destroyed afterwards, so no further
     * loads run.
     */
    fun sendLossNotice(bidLossReason: BidLossReason, winBidPrice: Double) {
        val lastAd = cachedAd
        if (!(lastAd != null && lastAd.expiresAt > System.currentTimeMillis())) {
            //bid expired, make it null to avoid further use
            releaseCachedAd()
            cachedAd = null
        }

        // Trackers use the first requested format, or N when the loader was built without view
        // sizes.
        val adTypeForTrackers =
            if (adFormats.isEmpty()) AdFormat.N
            else adFormats[0]
        BidNotifier.sendLoss(adTypeForTrackers, adUnitId, winBidPrice, cachedAd)
        // Cleared before destroy, so destroy's release finds no ad: an unexpired ad is neither
        // returned to the cache nor destroyed on this path.
        cachedAd = null
        destroy()
    }

    /**
     * Reports a win for the current ad.
     */
    fun sendWinNotice() {
        val adTypeForTrackers =
            if (adFormats.isEmpty()) AdFormat.N
            else adFormats[0]
        // Reports bidPrice as the loader holds it, so after sendBidPrice(1.5) the win carries
        // 1.51.
        BidNotifier.sendWin(adTypeForTrackers, adUnitId, bidPrice, cachedAd)
    }

    /**
     * @param bidPrice: the bid price for this loader; stored with 0.01 added.
     */
    fun sendBidPrice(bidPrice: Double) {
        // For example, sendBidPrice(2.0) stores 2.01. That value then sets the minimum eCPM for
        // cache hits and turns off the dynamic floor.
        this.bidPrice = bidPrice + 0.01
    }

    /**
     * Registers floorPrice under U's key and also uses it as this loader's bid price. loadAd
     * checks bidPrice against that same key, so until sendBidPrice is called the floor and the
     * price are equal.
     */
    fun sfp(floorPrice: Double) {
        FloorPrices.add(AdFormat.U().key, floorPrice)
        bidPrice = floorPrice
    }

    /**
     * Native load path. When a matching ad is cached, it is served. Otherwise requestId is marked
     * seen and loadFromSspMap runs with a completion callback that calls this method again with
     * the same requestId. On that second call the cache is read again, at zero floor when no bid
     * price is set, and the listener gets either the ad or noFill. RequestRegistry.markHandled
     * lets only one answer through per requestId.
     */
    private fun loadNativeAd(nativeAdLoadedCallback: (CrackleNativeAd) -> Unit, adConfig: AdConfig, requestId: String) {
        if (destroyed.get()) return

        // Takes ownership of cachedObj: it releases the previous ad and removes cachedObj from the
        // shared cache so no other loader serves it. Reservable entries are kept in reservedAds so
        // releaseCachedAd can put them back later.
        fun releaseCachedAds(cachedObj: CachedAd) {
            releaseCachedAd()
            cachedAd = cachedObj
            AdRequest.adCache.remove(cachedObj)
            // Same rule as releaseCachedAd minus the expiry check: an auction type other than 0
            // and 1 and a nonempty bid id.
            val shouldAddInReserved = cachedObj.adConfig.auctionType != 0 &&
                    cachedObj.adConfig.auctionType != 1 &&
                    cachedObj.bidId.isNotEmpty()
            if (shouldAddInReserved)
                AdRequest.reservedAds.add(cachedObj)
        }

        try {
            // The dynamic floor applies only when it is enabled for this unit and no bid price was
            // given. For example, a floor entry of 2.0 with floorReduction 0.25 gives 1.5. A unit
            // without a floor entry gets 0.
            val dcpmBasedFloor = if (!adConfig.useDynamicFloor || bidPrice != 0.0)
                0.0
            else {
                val adNetworkOfInterest = adConfig.bidFloors.items.firstOrNull()
                (adNetworkOfInterest ?: 0.0) *
                        (1 - adConfig.floorReduction) // reduce expectation by reduction factor
            }

            // For example, bidPrice 0 with a dynamic floor of 1.5 searches at 1.5. bidPrice 2.01
            // searches at 2.01, because the dynamic floor is then 0.
            val cachedObj = findCachedAd(
                adConfig, bidPrice.coerceAtLeast(dcpmBasedFloor), AdFormat.N
            )

            // Without a bid price, retry the cache at zero floor when allowed
            val cached = if (bidPrice != 0.0 || cachedObj != null || !RequestRegistry.isSeen(requestId))
                cachedObj
            else findCachedAd(
                adConfig, 0.0, AdFormat.N
            )

            if (cached != null) {
                // When markHandled returns false, the cache is left untouched and the listener
                // hears nothing from this pass.
                if (!RequestRegistry.markHandled(requestId)) return
                releaseCachedAds(cached)
                // The listener sees the eCPM only when sdkConfig.shareEcpm is set, and 0.0
                // otherwise. It is called before the native callback, on the main thread.
                MainThreadRunner.runOnMainThread {
                    listener?.onAdLoaded(
                        if (AdRequest.sdkConfig.shareEcpm)
                            cached.adInfo.eCpm
                        else 0.0
                    )
                    nativeAdLoadedCallback(cached.ad as CrackleNativeAd)
                }
                // After a cache hit, the cache for this unit is refilled in the background with a
                // fresh request id and no completion callback, so this loader is not re-entered.
                if (AdRequest.isCacheEnabled(adConfig)) loadFromSspMap(context, adConfig, AdRequest.currentTimestamp(), listener, bidPrice, false)
            } else
                if (RequestRegistry.isSeen(requestId)) {
                    // Second pass with nothing cached, even at zero floor: noFill is reported once
                    // for this requestId.
                    if (!RequestRegistry.markHandled(requestId)) return
                    MainThreadRunner.runOnMainThread {
                        listener?.onAdFailedToLoad(
                            AdErrors.noFill
                        )
                    }
                }
                else {
                    // Marked first: the re-entry after the waterfall then ends in the zero-floor
                    // cache retry or the no-fill above.
                    RequestRegistry.markSeen(requestId)
                    // The lambda passes the same requestId back, which is what makes the second
                    // pass find isSeen true.
                    loadFromSspMap(context, adConfig, requestId, listener, bidPrice, true, {
                        loadNativeAd(nativeAdLoadedCallback, adConfig, requestId)
                    })
                }
        } catch (e: Throwable) {
            ErrorReporter.report(
                e.stackTraceToString(),
                "LOAD_NATIVE_AD_EXCEPTION"
            )
        }
    }

    /**
     * Format-list path, with the same two-pass flow as loadNativeAd. It searches the cache for U
     * or the first requested format. A hit that is a CrackleNativeAd goes to the native callback;
     * any other ad is wrapped in a new CrackleAdView. Returns at once if the loader is destroyed
     * or has no formats.
     */
    private fun loadUnifiedAd(nativeAdLoadedCallback: (CrackleNativeAd) -> Unit, adViewLoadedCallback: (CrackleAdView) -> Unit, adConfig: AdConfig, requestId: String) {
        if (destroyed.get() || adFormats.isEmpty()) return

        // Besides taking ownership of cachedObj like loadNativeAd's helper, this one also posts
        // the listener and callback calls, so they run after the cache bookkeeping done on the
        // calling thread.
        fun releaseCachedAds(cachedObj: CachedAd, nativeAdLoadedCallback: (CrackleNativeAd) -> Unit, adViewLoadedCallback: (CrackleAdView) -> Unit) {
            releaseCachedAd()
            cachedAd = cachedObj
            AdRequest.adCache.remove(cachedObj)
            val shouldAddInReserved = cachedObj.adConfig.auctionType != 0 &&
                    cachedObj.adConfig.auctionType != 1 &&
                    cachedObj.bidId.isNotEmpty()
            if (shouldAddInReserved)
                AdRequest.reservedAds.add(cachedObj)

            MainThreadRunner.runOnMainThread {
                listener?.onAdLoaded(
                    if (AdRequest.sdkConfig.shareEcpm)
                        cachedObj.adInfo.eCpm
                    else 0.0
                )
                // setAd and then renderAd run before the view reaches the app. adView is assigned
                // afterwards so that releaseCachedAd can release it later.
                when (val loadedAd = cachedObj.ad) {
                    is CrackleNativeAd -> nativeAdLoadedCallback(loadedAd)
                    else -> {
                        val localAdView = CrackleAdView(context)
                        localAdView.setAd(cachedObj)
                        localAdView.renderAd(cachedObj)
                        adViewLoadedCallback(localAdView)
                        adView = localAdView
                    }
                }
            }
        }

        try {
            // Same dynamic floor as the native path: with useDynamicFloor on and no bid price, it
            // is the first bidFloors entry times (1 - floorReduction).
            val dcpmBasedFloor = if (!adConfig.useDynamicFloor || bidPrice != 0.0)
                0.0
            else {
                val adNetworkOfInterest = adConfig.bidFloors.items.firstOrNull()
                (adNetworkOfInterest ?: 0.0) *
                        (1 - adConfig.floorReduction) // reduce expectation by reduction factor
            }
            // U is accepted alongside adFormats[0] in both searches, so for a loader with formats
            // [RU] a cached U ad also matches.
            val cachedObj = findCachedAd(
                adConfig, bidPrice.coerceAtLeast(dcpmBasedFloor), AdFormat.U(), adFormats[0]
            )

            // Without a bid price, retry the cache at zero floor when allowed
            val cached = if (bidPrice != 0.0 || cachedObj != null || !RequestRegistry.isSeen(requestId))
                cachedObj
            else findCachedAd(
                adConfig, 0.0, AdFormat.U(), adFormats[0]
            )

            if (cached != null) {
                if (!RequestRegistry.markHandled(requestId)) return
                releaseCachedAds(cached, nativeAdLoadedCallback, adViewLoadedCallback)
                // Refill after a cache hit, as on the native path, but requesting every format
                // this loader holds.
                if (AdRequest.isCacheEnabled(adConfig)) loadFormatsFromSspMap(context, adFormats, adConfig, AdRequest.currentTimestamp(), listener, bidPrice, false)
            } else
                if (RequestRegistry.isSeen(requestId)) {
                    if (!RequestRegistry.markHandled(requestId)) return
                    MainThreadRunner.runOnMainThread {
                        listener?.onAdFailedToLoad(
                            AdErrors.noFill
                        )
                    }
                }
                else {
                    RequestRegistry.markSeen(requestId)
                    // The completion lambda re-enters with the same requestId and both callbacks,
                    // so the second pass ends in a cache hit or a single noFill.
                    loadFormatsFromSspMap(context, adFormats, adConfig, requestId, listener, bidPrice, true, {
                        loadUnifiedAd(nativeAdLoadedCallback, adViewLoadedCallback, adConfig, requestId)
                    })
                }
        } catch (e: Throwable) {
            ErrorReporter.report(
                e.stackTraceToString(),
                "LOAD_UNIFIED_AD_EXCEPTION"
            )
        }
    }

    /** Load Ad*/
    fun loadAd() {
        // The checks run in order. A disabled SDK reports noFill, a destroyed loader returns
        // silently, and a bid price below the floor registered for U's key reports noFill. Only
        // after all three does a load start.
        if (SdkState.isDisabled()) {
            MainThreadRunner.runOnMainThread {
                listener?.onAdFailedToLoad(AdErrors.noFill)
            }
            return
        }

        if (destroyed.get()) return

        if (FloorPrices.isBelowFloor(AdFormat.U().key, bidPrice)) {
            MainThreadRunner.runOnMainThread {
                listener?.onAdFailedToLoad(AdErrors.noFill)
            }
            return
        }
        // Each call uses the current timestamp as a new request id, so a second loadAd starts its
        // own request with its own seen and handled state.
        try{
            // Both callbacks given: load a unified (native or view) ad
            if(nativeCallback!=null && adViewCallback!=null){
                // The ad unit config is looked up by the first requested format, and the load
                // request is tracked under that config's id after the load call returns.
                val adConfig = AdRequest.getAdUnitInfo(adFormats[0], adUnitId)
                loadUnifiedAd(nativeCallback, adViewCallback, adConfig, AdRequest.currentTimestamp())
                AdEventTracker.trackLoadRequest(adConfig.id)
            }
            // Only the native callback given: load a native ad
            else if(nativeCallback!=null){
                // With only a native callback, the config comes from format N. If neither callback
                // is set nothing is loaded, but build already rejects a missing native callback.
                val adConfig = AdRequest.getAdUnitInfo(AdFormat.N, adUnitId)
                loadNativeAd(nativeCallback, adConfig, AdRequest.currentTimestamp())
                AdEventTracker.trackLoadRequest(adConfig.id)
            }
        }
        catch (e: Throwable) {
            ErrorReporter.report(
                e.stackTraceToString(),
                "LOAD_AD_LOADER_EXCEPTION"
            )
        }
    }

    /**
     * Holds the waterfall shared by every loader. Each request is keyed by requestId in
     * RequestRegistry and ResponseCounter. Per-SSP state travels as parameters and through the
     * listener and handler classes below, so requests from different loaders meet only in those
     * registries, the shared caches and the two lock flags.
     */
    companion object LoadHelper {
        /**
         * Handed to LoadCoordinator.start by loadFromSspMap. Because it lives in the companion,
         * one flag serves the native loads of all loaders.
         */
        private val loadLock = AtomicBoolean(false)
        /**
         * The counterpart for loadFormatsFromSspMap, kept separate from loadLock.
         */
        private val formatLoadLock = AtomicBoolean(false)

        /**
         * The best unexpired ad in the cache that an SSP loaded for [adConfig] in one of
         * [formats] and that is worth at least [floor]; the cache is kept sorted by eCPM.
         */
        internal fun findCachedAd(adConfig: AdConfig, floor: Double, vararg formats: AdFormat): CachedAd? {
            // Entries for which CachedAdValidator.validate returns null are dropped from the
            // shared cache on every search, whichever ad unit asked.
            AdRequest.adCache.removeAll { CachedAdValidator.validate(it) == null }
            // For example, with the cache sorted as [3.0 RU, 2.0 U, 1.0 U] for this unit, floor
            // 1.5 and formats (U), the search returns the 2.0 entry.
            return AdRequest.adCache.firstOrNull { cached ->
                cached.adUnitId == adConfig.id && cached.adInfo.eCpm >= floor &&
                        formats.any { sameSize(it, cached.adFormat) }
            }
        }

        /** Same format key and, for adaptive and custom banners, the same width, height or type. */
        private fun sameSize(requested: AdFormat, cached: AdFormat): Boolean = when (requested) {
            is AdFormat.AU -> cached is AdFormat.AU && cached.w == requested.w && cached.t == requested.t
            is AdFormat.AB -> cached is AdFormat.AB && cached.w == requested.w && cached.t == requested.t
            is AdFormat.CU -> cached == requested
            is AdFormat.CB -> cached == requested
            else -> requested.key == cached.key
        }

        /**
         * Starts a native waterfall through LoadCoordinator with two tasks built from the same
         * arguments; only the second carries requestId and the completion callback. The defaults
         * give a fire-and-forget refill: a fresh request id, no listener and no completion
         * callback.
         */
        fun loadFromSspMap(
            context: Context,
            adConfig: AdConfig,
            requestId: String = AdRequest.currentTimestamp(),
            listener: CrackleAdViewAdListener? = null,
            bidPrice: Double = 0.0,
            retryOnErrorEnabled: Boolean = false,
            onAdLoadCompleted: () -> Unit = { },
            retryCount: Int = 0,
        ) {
            try {
                LoadCoordinator.start(
                    adConfig,
                    retryOnErrorEnabled,
                    loadLock,
                    onAdLoadCompleted,
                    ViewAdLoadTask(context, adConfig, listener, bidPrice, retryCount),
                    ViewAdWithIdLoadTask(context, adConfig, requestId, listener, bidPrice, retryOnErrorEnabled, onAdLoadCompleted, retryCount)
                )
                // Counted once per start. If LoadCoordinator throws, this line is skipped and only
                // a waiting caller is called back.
                AdEventTracker.trackLoadStart(adConfig.id)
            } catch (e: Throwable) {
                ErrorReporter.report(
                    e.stackTraceToString(),
                    "CrackleAdLoader_static_Function",
                    "1"
                )
                // Every catch block in the companion follows this rule: a waiting caller
                // (retryOnErrorEnabled) is still called back, so its second pass runs.
                if (retryOnErrorEnabled) onAdLoadCompleted()
            }
        }

        /**
         * Sequential-mode step after one SSP fails or times out. Because of isAdStatusReturned it
         * runs at most once per SSP listener, and not at all once the request is completed.
         * Preference order: the in-app bid's SSP when retrying is on, then the next ranked SSP,
         * and after the last ranked SSP the in-app bid's SSP. The in-app bid's SSP is chosen only
         * when it differs from the SSP that just failed.
         */
        fun onNativeSspFailed(
            isAdStatusReturned: AtomicBoolean,
            sspName: String,
            context: Context,
            adConfig: AdConfig,
            requestId: String,
            listener: CrackleAdViewAdListener?,
            bidPrice: Double,
            retryOnErrorEnabled: Boolean,
            onAdLoadCompleted: () -> Unit,
            index: Int,
            total: Int,
            expectedResults: Int,
            inAppBid: AdResponse,
            bidRequested: Boolean,
            sspSequence: String,
            retryCount: Int,
        ) {
            try {
                if (!RequestRegistry.isCompleted(requestId) && !isAdStatusReturned.getAndSet(true)) {
                    // For example, with an in-app bid from SSP B and retryOnErrorEnabled set, a
                    // failure of A loads B at its bid price instead of the next ranked SSP.
                    if (retryOnErrorEnabled && InAppBids.isValid(inAppBid) && inAppBid.sspName != sspName) {
                        AdRequest.sspMap[inAppBid.sspName]?.let {
                            loadNativeFromSsp(it, context, adConfig, requestId, listener, bidPrice, true, onAdLoadCompleted, index, total, expectedResults, inAppBid.price, inAppBid, bidRequested, sspSequence, retryCount)
                        }
                    } else if (index < total - 1) {
                        // Restarts the candidate search at index + 1 with attempt 0. It passes the
                        // in-app bid through InAppBids.without for the failed SSP, with
                        // AdErrors.internalError as the error.
                        requestNativeFromSsps(context, adConfig, requestId, listener, bidPrice, retryOnErrorEnabled, onAdLoadCompleted, 0, index + 1, InAppBids.without(inAppBid, sspName), bidRequested, AdErrors.internalError, retryCount)
                    } else if (InAppBids.isValid(inAppBid) && inAppBid.sspName != sspName) {
                        AdRequest.sspMap[inAppBid.sspName]?.let {
                            loadNativeFromSsp(it, context, adConfig, requestId, listener, bidPrice, retryOnErrorEnabled, onAdLoadCompleted, index, total, expectedResults, inAppBid.price, inAppBid, bidRequested, sspSequence, retryCount)
                        }
                    }
                }
            } catch (e: Throwable) {
                ErrorReporter.report(e.stackTraceToString(), "CrackleAdLoader_static_Function", "5")
                if (retryOnErrorEnabled) onAdLoadCompleted()
            }
        }

        /**
         * Format-list counterpart of onNativeSspFailed, with the same order of choices. It also
         * forwards backfill, so retrying the in-app bid's SSP keeps the backfill it had.
         */
        fun onUnifiedSspFailed(
            isAdStatusReturned: AtomicBoolean,
            sspName: String,
            context: Context,
            adFormats: List<AdFormat>,
            adConfig: AdConfig,
            requestId: String,
            listener: CrackleAdViewAdListener?,
            bidPrice: Double,
            retryOnErrorEnabled: Boolean,
            onAdLoadCompleted: () -> Unit,
            index: Int,
            total: Int,
            expectedResults: Int,
            inAppBid: AdResponse,
            bidRequested: Boolean,
            sspSequence: String,
            retryCount: Int,
            backfill: InHouseAd?,
        ) {
            try {
                if (!RequestRegistry.isCompleted(requestId) && !isAdStatusReturned.getAndSet(true)) {
                    if (retryOnErrorEnabled && InAppBids.isValid(inAppBid) && inAppBid.sspName != sspName) {
                        AdRequest.sspMap[inAppBid.sspName]?.let {
                            loadUnifiedFromSsp(it, context, adFormats, adConfig, requestId, listener, bidPrice, true, onAdLoadCompleted, index, total, expectedResults, inAppBid.price, inAppBid, bidRequested, sspSequence, retryCount, backfill)
                        }
                    } else if (index < total - 1) {
                        // Unlike the other branches, this restart drops backfill, because
                        // requestUnifiedFromSsps starts every ranked SSP with null.
                        requestUnifiedFromSsps(context, adFormats, adConfig, requestId, listener, bidPrice, retryOnErrorEnabled, onAdLoadCompleted, 0, index + 1, InAppBids.without(inAppBid, sspName), bidRequested, AdErrors.internalError, retryCount)
                    } else if (InAppBids.isValid(inAppBid) && inAppBid.sspName != sspName) {
                        AdRequest.sspMap[inAppBid.sspName]?.let {
                            loadUnifiedFromSsp(it, context, adFormats, adConfig, requestId, listener, bidPrice, retryOnErrorEnabled, onAdLoadCompleted, index, total, expectedResults, inAppBid.price, inAppBid, bidRequested, sspSequence, retryCount, backfill)
                        }
                    }
                }
            } catch (e: Throwable) {
                ErrorReporter.report(e.stackTraceToString(), "CrackleAdLoader_static_Function", "12")
                if (retryOnErrorEnabled) onAdLoadCompleted()
            }
        }

        /**
         * Counts one answer for requestId. The answer that reaches the awaited count resets the
         * counter and finishes the request.
         */
        fun onUnifiedSspFinished(
            context: Context,
            adFormats: List<AdFormat>,
            adConfig: AdConfig,
            requestId: String,
            listener: CrackleAdViewAdListener?,
            bidPrice: Double,
            retryOnErrorEnabled: Boolean,
            onAdLoadCompleted: () -> Unit,
            index: Int,
            total: Int,
            expectedResults: Int,
            inAppBid: AdResponse,
            bidRequested: Boolean,
            sspSequence: String,
            retryCount: Int,
            backfill: InHouseAd?,
        ) {
            try {
                ResponseCounter.increment(requestId)
                // For example, 5 expected results with concurrency 3 await 3 answers, while with
                // concurrency 1 all 5 are awaited.
                val awaited = if (adConfig.concurrency == 1) expectedResults else minOf(expectedResults, adConfig.concurrency)
                // Finish only once every awaited SSP has reported
                if (ResponseCounter.count(requestId) == awaited) {
                    ResponseCounter.reset(requestId)
                    finishUnifiedRequest(context, adFormats, adConfig, requestId, listener, bidPrice, retryOnErrorEnabled, onAdLoadCompleted, index, total, expectedResults, inAppBid, bidRequested, sspSequence, retryCount, backfill)
                }
            } catch (e: Throwable) {
                ErrorReporter.report(e.stackTraceToString(), "CrackleAdLoader_static_Function", "13")
                if (retryOnErrorEnabled) onAdLoadCompleted()
            }
        }

        /**
         * Picks the SSPs for a native request and starts them. A candidate must be enabled for the
         * unit, not be SSP "13", and support native ads or bidding. It must also be eligible at
         * the highest of bidPrice, the in-app bid price and the unit floor, and not be throttled.
         * With no candidates, it tries once more after 200 ms (attempt 0 to 1) and then finishes
         * the request.
         */
        fun requestNativeFromSsps(
            context: Context,
            adConfig: AdConfig,
            requestId: String,
            listener: CrackleAdViewAdListener?,
            bidPrice: Double,
            retryOnErrorEnabled: Boolean,
            onAdLoadCompleted: () -> Unit,
            attempt: Int,
            startIndex: Int,
            inAppBid: AdResponse,
            bidRequested: Boolean,
            adsError: AdsError,
            retryCount: Int,
        ) {
            try {
                val candidates = AdRequest.sspMap.entries
                    .filter { adConfig.enabledSsps.items.contains(it.key) && it.key != "13" }
                    .filter { it.value.isNativeAdSupported || it.value.isBidSupported }
                    .filter { SspUnits.isEligible(adConfig, context, it.value, maxOf(bidPrice, maxOf(inAppBid.price, adConfig.floorPrice))) }
                    .filter { !RequestThrottle.isThrottled(it.key, adConfig) }
                    .takeIf { it.isNotEmpty() }
                if (candidates != null) {
                    // Sequential mode runs the bid auction only once. Both handlers call back here
                    // with bidRequested true, and the response handler passes the winning bid as
                    // the new in-app bid.
                    if (adConfig.concurrency == 1 && !bidRequested) {
                        val bidders = candidates.filter { it.value.isBidSupported }.map { it.value }.toMutableList()
                        if (bidders.isNotEmpty()) {
                            BidAuctionManager.requestBids(
                                context,
                                SspRanker.rank(bidders, adConfig, "", inAppBid, bidPrice),
                                listOf(AdFormat.N),
                                adConfig,
                                retryOnErrorEnabled,
                                ErrorRetryHandler(context, adConfig, requestId, listener, bidPrice, retryOnErrorEnabled, onAdLoadCompleted, attempt, startIndex, inAppBid, retryCount),
                                ResponseRetryHandler(context, adConfig, requestId, listener, bidPrice, retryOnErrorEnabled, onAdLoadCompleted, attempt, startIndex, adsError, retryCount)
                            )
                            return
                        }
                    }
                    // Sequential mode ranks only SSPs without bidding support, since bidders are
                    // reached through the in-app bid; parallel mode ranks all candidates.
                    val ssps = if (adConfig.concurrency == 1)
                        candidates.filter { !it.value.isBidSupported }.map { it.value }.toMutableList()
                    else candidates.map { it.value }.toMutableList()
                    val rankedSsps = SspRanker.rank(ssps, adConfig, requestId, inAppBid, bidPrice)
                    // sspSequence is a string of SSP names joined with no separator. In sequential
                    // mode it lists the in-app bid's SSP, then the ranked SSPs, then the other
                    // bidders. In parallel mode it lists the ranked SSPs sorted by NameComparator
                    // and mapped by NameMapper. It goes into each SSP's request extras.
                    val sspSequence = if (adConfig.concurrency == 1) {
                        val otherBidders = candidates
                            .filter { it.value.isBidSupported && it.value.name != inAppBid.sspName }
                            .map { it.value }
                            .toMutableList()
                        buildString {
                            append(inAppBid.sspName)
                            rankedSsps.forEach { append(it.ssp.name) }
                            otherBidders.forEach { append(it.name) }
                        }
                    } else rankedSsps.sortedWith(NameComparator()).joinToString("", transform = NameMapper)
                    // For example, 3 ranked SSPs plus an in-app bid give 4 expected answers, and
                    // with no in-app bid they give 3.
                    val expectedResults = rankedSsps.size + (if (inAppBid.sspName.isNotEmpty()) 1 else 0)
                    if (startIndex < rankedSsps.size) {
                        // Starts up to concurrency SSPs from startIndex, and getOrNull skips
                        // indices past the end. For example, concurrency 2, startIndex 2 and 3
                        // ranked SSPs start only index 2. In sequential mode one SSP starts, and
                        // onNativeSspFailed starts the next.
                        for (index in startIndex until adConfig.concurrency + startIndex) {
                            rankedSsps.getOrNull(index)?.let {
                                loadNativeFromSsp(it.ssp, context, adConfig, requestId, listener, bidPrice, retryOnErrorEnabled, onAdLoadCompleted, index, rankedSsps.size, expectedResults, it.floor, inAppBid, bidRequested, sspSequence, retryCount)
                            }
                        }
                        return
                    }
                    // Once the ranked SSPs are used up, the in-app bid's SSP is loaded last at its
                    // bid price, provided it is still a candidate, using startIndex as its index.
                    if (InAppBids.isValid(inAppBid)) {
                        candidates.firstOrNull { it.key == inAppBid.sspName }?.value?.let {
                            loadNativeFromSsp(it, context, adConfig, requestId, listener, bidPrice, retryOnErrorEnabled, onAdLoadCompleted, startIndex, rankedSsps.size, expectedResults, inAppBid.price, inAppBid, bidRequested, sspSequence, retryCount)
                            return
                        }
                    }
                    // Nothing is left to load, so the request ends without counting answers.
                    finishNativeRequest(context, adConfig, requestId, listener, bidPrice, retryOnErrorEnabled, onAdLoadCompleted, retryCount)
                    return
                }
                // No eligible SSP yet: try once more shortly
                if (attempt < 1) {
                    MainThreadRunner.runBackgroundTaskWithDelay(
                        {
                            requestNativeFromSsps(context, adConfig, requestId, listener, bidPrice, retryOnErrorEnabled, onAdLoadCompleted, attempt + 1, startIndex, inAppBid, bidRequested, adsError, retryCount)
                        },
                        200L
                    )
                } else {
                    finishNativeRequest(context, adConfig, requestId, listener, bidPrice, retryOnErrorEnabled, onAdLoadCompleted, retryCount)
                }
            } catch (e: Throwable) {
                ErrorReporter.report(e.stackTraceToString(), "CrackleAdLoader_static_Function", "2")
                if (retryOnErrorEnabled) onAdLoadCompleted()
            }
        }

        /**
         * Sends one native load to ssp, with a listener that carries the request's waterfall state
         * and may schedule a timeout. Impressions and revenue reported by the SSP are tracked
         * against this unit and SSP. Throttle records are made only when recordRequest is set:
         * loadNativeFromSsp sets it for SSPs without bidding support, and the bid response handler
         * always sets it.
         */
        fun requestNativeAd(
            ssp: SSP,
            context: Context,
            adConfig: AdConfig,
            requestId: String,
            listener: CrackleAdViewAdListener?,
            bidPrice: Double,
            retryOnErrorEnabled: Boolean,
            onAdLoadCompleted: () -> Unit,
            index: Int,
            total: Int,
            expectedResults: Int,
            bidRequested: Boolean,
            sspSequence: String,
            retryCount: Int,
            sspAdUnitId: String,
            sspPrice: Double,
            inAppBid: AdResponse,
            adapterNames: List<String>,
            recordRequest: Boolean,
        ) {
            try {
                // startTime is taken before the SSP call, so trackLoaded and trackLoadFailed
                // measure from this point.
                val loadListener = createNativeLoadListener(ssp.name, context, adConfig, requestId, listener, bidPrice, retryOnErrorEnabled, onAdLoadCompleted, index, total, expectedResults, inAppBid, bidRequested, sspSequence, retryCount, System.currentTimeMillis())
                val onImpression = {
                    AdEventTracker.trackImpression(adConfig.id, null, context, ssp.name)
                }
                val onRevenue = { value: Double ->
                    AdEventTracker.trackRevenue(value, adConfig.id, ssp.name)
                }
                // Along with the ad unit id, the SSP receives the unit's load timeout, load
                // options, id and requestId, plus extras built from the bid price, sspSequence and
                // adapter names.
                ssp.loadNativeAd(
                    context,
                    sspAdUnitId,
                    loadListener,
                    onImpression,
                    onRevenue,
                    sspPrice,
                    inAppBid.data,
                    adConfig.loadTimeout,
                    AdRequest.buildRequestExtras(context, ssp, sspAdUnitId, bidPrice, sspSequence, retryOnErrorEnabled, adapterNames),
                    adConfig.loadOptions,
                    adConfig.id,
                    requestId
                )
                if (recordRequest) {
                    RequestThrottle.record(ssp.name, adConfig)
                }
                AdEventTracker.trackSspRequest(adConfig.id, ssp.name, retryOnErrorEnabled)
            } catch (e: Throwable) {
                ErrorReporter.report(e.stackTraceToString(), "CrackleAdLoader_static_Function", "3F")
                if (retryOnErrorEnabled) onAdLoadCompleted()
            }
        }

        /**
         * Loads one native SSP if it is initialized for format N and has an ad unit id. In
         * sequential mode, the SSP that placed the in-app bid uses the bid's ad unit id; otherwise
         * SspUnits chooses one for sspPrice. In parallel mode a bidding SSP first gets its own
         * one-network auction. An SSP that cannot load counts as an answer at once, and in
         * sequential mode it also moves the waterfall on.
         */
        fun loadNativeFromSsp(
            ssp: SSP,
            context: Context,
            adConfig: AdConfig,
            requestId: String,
            listener: CrackleAdViewAdListener?,
            bidPrice: Double,
            retryOnErrorEnabled: Boolean,
            onAdLoadCompleted: () -> Unit,
            index: Int,
            total: Int,
            expectedResults: Int,
            sspPrice: Double,
            inAppBid: AdResponse,
            bidRequested: Boolean,
            sspSequence: String,
            retryCount: Int,
        ) {
            try {
                val sspAdUnitId = if (inAppBid.sspName == ssp.name && adConfig.concurrency == 1) inAppBid.adUnitId
                else SspUnits.adUnitIdFor(adConfig, context, ssp, sspPrice)
                val format = AdFormat.N
                // InitializedSsps.get returns a pair: first is passed on as adapter names, and
                // second is checked for this SSP's name.
                val readySsps = InitializedSsps.get(context, format)
                if (readySsps.second.contains(ssp.name) && sspAdUnitId.isNotEmpty()) {
                    if (ssp.isBidSupported && adConfig.concurrency != 1) {
                        createNativeLoadListener(ssp.name, context, adConfig, requestId, listener, bidPrice, retryOnErrorEnabled, onAdLoadCompleted, index, total, expectedResults, inAppBid, bidRequested, sspSequence, retryCount, System.currentTimeMillis())
                        BidAuctionManager.requestBids(
                            context,
                            listOf(Network(ssp, sspPrice)),
                            listOf(format),
                            adConfig,
                            retryOnErrorEnabled,
                            ErrorFallbackHandler(context, adConfig, requestId, listener, bidPrice, retryOnErrorEnabled, onAdLoadCompleted, retryCount, expectedResults),
                            PairResponseHandler(readySsps, ssp, context, adConfig, requestId, listener, bidPrice, retryOnErrorEnabled, onAdLoadCompleted, index, total, expectedResults, bidRequested, sspSequence, retryCount)
                        )
                    } else {
                        requestNativeAd(ssp, context, adConfig, requestId, listener, bidPrice, retryOnErrorEnabled, onAdLoadCompleted, index, total, expectedResults, bidRequested, sspSequence, retryCount, sspAdUnitId, sspPrice, inAppBid, readySsps.first, !ssp.isBidSupported)
                    }
                } else {
                    if (adConfig.concurrency == 1) {
                        // A fresh AtomicBoolean is used because this SSP has no listener, so the
                        // step runs unless the request is already completed.
                        onNativeSspFailed(AtomicBoolean(false), ssp.name, context, adConfig, requestId, listener, bidPrice, retryOnErrorEnabled, onAdLoadCompleted, index, total, expectedResults, inAppBid, bidRequested, sspSequence, retryCount)
                    }
                    onNativeSspFinished(context, adConfig, requestId, listener, bidPrice, retryOnErrorEnabled, onAdLoadCompleted, retryCount, expectedResults)
                }
            } catch (e: Throwable) {
                ErrorReporter.report(e.stackTraceToString(), "CrackleAdLoader_static_Function", "3")
                if (retryOnErrorEnabled) onAdLoadCompleted()
            }
        }

        /**
         * Builds the per-SSP listener. When the caller waits (retryOnErrorEnabled) and loadTimeout
         * is nonzero, it also schedules a timeout that shares isAdStatusReturned with the
         * listener, so a timeout arriving after an answer finds the flag set and does nothing.
         */
        internal fun createNativeLoadListener(
            sspName: String,
            context: Context,
            adConfig: AdConfig,
            requestId: String,
            listener: CrackleAdViewAdListener?,
            bidPrice: Double,
            retryOnErrorEnabled: Boolean,
            onAdLoadCompleted: () -> Unit,
            index: Int,
            total: Int,
            expectedResults: Int,
            inAppBid: AdResponse,
            bidRequested: Boolean,
            sspSequence: String,
            retryCount: Int,
            startTime: Long,
        ): NativeAdLoadListener {
            val isAdStatusReturned = AtomicBoolean(false)
            if (retryOnErrorEnabled) {
                try {
                    // Schedule the timeout fallback
                    if (adConfig.loadTimeout != 0L) {
                        // In sequential mode, the timeout moves the waterfall on just as a failure
                        // would.
                        if (adConfig.concurrency == 1) {
                            MainThreadRunner.runBackgroundTaskWithDelay(
                                {
                                    onNativeSspFailed(isAdStatusReturned, sspName, context, adConfig, requestId, listener, bidPrice, retryOnErrorEnabled, onAdLoadCompleted, index, total, expectedResults, inAppBid, bidRequested, sspSequence, retryCount)
                                },
                                adConfig.loadTimeout
                            )
                        } else if (index == 0) {
                            // In parallel mode, only the SSP at index 0 schedules a timeout, and
                            // that timeout ends the whole request rather than one SSP. For
                            // example, concurrency 3 from startIndex 0 sets one timer, for index
                            // 0.
                            MainThreadRunner.runBackgroundTaskWithDelay(
                                {
                                    if (!RequestRegistry.isCompleted(requestId) && !isAdStatusReturned.getAndSet(true)) {
                                        finishNativeRequest(context, adConfig, requestId, listener, bidPrice, retryOnErrorEnabled, onAdLoadCompleted, retryCount)
                                    }
                                },
                                adConfig.loadTimeout
                            )
                        }
                    }
                } catch (e: Throwable) {
                    ErrorReporter.report(e.stackTraceToString(), "CrackleAdLoader_static_Function", "4")
                    // Unlike the other catch blocks, this one calls back without a check, because
                    // it is reached only when retryOnErrorEnabled is set.
                    onAdLoadCompleted()
                }
            }
            return NativeAdLoadListener(requestId, inAppBid, sspName, retryOnErrorEnabled, onAdLoadCompleted, isAdStatusReturned, adConfig, startTime, context, listener, bidPrice, index, total, expectedResults, bidRequested, sspSequence, retryCount)
        }

        /**
         * Counts one native answer for requestId and finishes the request once the awaited number
         * is reached, using the same rule as onUnifiedSspFinished.
         */
        fun onNativeSspFinished(
            context: Context,
            adConfig: AdConfig,
            requestId: String,
            listener: CrackleAdViewAdListener?,
            bidPrice: Double,
            retryOnErrorEnabled: Boolean,
            onAdLoadCompleted: () -> Unit,
            retryCount: Int,
            expectedResults: Int,
        ) {
            try {
                ResponseCounter.increment(requestId)
                val awaited = if (adConfig.concurrency == 1) expectedResults else minOf(expectedResults, adConfig.concurrency)
                // Finish only once every awaited SSP has reported
                if (ResponseCounter.count(requestId) == awaited) {
                    ResponseCounter.reset(requestId)
                    finishNativeRequest(context, adConfig, requestId, listener, bidPrice, retryOnErrorEnabled, onAdLoadCompleted, retryCount)
                }
            } catch (e: Throwable) {
                ErrorReporter.report(e.stackTraceToString(), "CrackleAdLoader_static_Function", "6")
                if (retryOnErrorEnabled) onAdLoadCompleted()
            }
        }

        /**
         * Ends a native pass. A new loadFromSspMap is scheduled after
         * RetryBackoff.delayFor(retryCount + 1) when the unit has retries enabled, the request is
         * not completed and retryCount is below maxRetries. The retry uses a fresh request id and
         * no completion callback. A waiting caller is called back at once, so the loader's second
         * pass does not wait for the retry. For example, maxRetries 2 allows retries 1 and 2, and
         * the pass with retryCount 2 schedules no further retry.
         */
        fun finishNativeRequest(
            context: Context,
            adConfig: AdConfig,
            requestId: String,
            listener: CrackleAdViewAdListener?,
            bidPrice: Double,
            retryOnErrorEnabled: Boolean,
            onAdLoadCompleted: () -> Unit,
            retryCount: Int,
        ) {
            try {
                if (AdRequest.isRetryEnabled(adConfig) && !RequestRegistry.isCompleted(requestId) && retryCount < adConfig.maxRetries) {
                    MainThreadRunner.runBackgroundTaskWithDelay(
                        {
                            loadFromSspMap(context, adConfig, AdRequest.currentTimestamp(), listener, bidPrice, false, retryCount = retryCount + 1)
                        },
                        RetryBackoff.delayFor(retryCount + 1)
                    )
                }
                if (retryOnErrorEnabled) onAdLoadCompleted()
            } catch (e: Throwable) {
                ErrorReporter.report(e.stackTraceToString(), "CrackleAdLoader_static_Function", "7")
                if (retryOnErrorEnabled) onAdLoadCompleted()
            }
        }

        /**
         * Format-list counterpart of loadFromSspMap, using formatLoadLock. An empty format list
         * starts nothing and only calls back a waiting caller.
         */
        fun loadFormatsFromSspMap(
            context: Context,
            adFormats: List<AdFormat>,
            adConfig: AdConfig,
            requestId: String = AdRequest.currentTimestamp(),
            listener: CrackleAdViewAdListener? = null,
            bidPrice: Double = 0.0,
            retryOnErrorEnabled: Boolean = false,
            onAdLoadCompleted: () -> Unit = { },
            retryCount: Int = 0,
        ) {
            try {
                if (adFormats.isEmpty()) {
                    if (retryOnErrorEnabled) onAdLoadCompleted()
                } else {
                    LoadCoordinator.start(
                        adConfig,
                        retryOnErrorEnabled,
                        formatLoadLock,
                        onAdLoadCompleted,
                        ViewAdListLoadTask(context, adFormats, adConfig, listener, bidPrice, retryCount),
                        ViewAdListWithIdLoadTask(context, adFormats, adConfig, requestId, listener, bidPrice, retryOnErrorEnabled, onAdLoadCompleted, retryCount)
                    )
                    AdEventTracker.trackLoadStart(adConfig.id)
                }
            } catch (e: Throwable) {
                ErrorReporter.report(
                    e.stackTraceToString(),
                    "CrackleAdLoader_static_Function",
                    "8"
                )
                if (retryOnErrorEnabled) onAdLoadCompleted()
            }
        }

        /**
         * Format-list counterpart of requestNativeFromSsps. A candidate must support a view ad in
         * the first requested format, or bidding, and the auction runs for all requested formats.
         * Ranked SSPs start without a backfill. When nothing is left, finishUnifiedRequest chooses
         * between a backfill, a retry and the end of the pass.
         */
        fun requestUnifiedFromSsps(
            context: Context,
            adFormats: List<AdFormat>,
            adConfig: AdConfig,
            requestId: String,
            listener: CrackleAdViewAdListener?,
            bidPrice: Double,
            retryOnErrorEnabled: Boolean,
            onAdLoadCompleted: () -> Unit,
            attempt: Int,
            startIndex: Int,
            inAppBid: AdResponse,
            bidRequested: Boolean,
            adsError: AdsError,
            retryCount: Int,
        ) {
            try {
                val candidates = AdRequest.sspMap.entries
                    .filter { adConfig.enabledSsps.items.contains(it.key) && it.key != "13" }
                    .filter { it.value.isBannerAdSupported(adFormats[0]) || it.value.isBidSupported }
                    .filter { SspUnits.isEligible(adConfig, context, it.value, maxOf(bidPrice, maxOf(inAppBid.price, adConfig.floorPrice))) }
                    .filter { !RequestThrottle.isThrottled(it.key, adConfig) }
                    .takeIf { it.isNotEmpty() }
                if (candidates != null) {
                    if (adConfig.concurrency == 1 && !bidRequested) {
                        val bidders = candidates.filter { it.value.isBidSupported }.map { it.value }.toMutableList()
                        if (bidders.isNotEmpty()) {
                            BidAuctionManager.requestBids(
                                context,
                                SspRanker.rank(bidders, adConfig, "", inAppBid, bidPrice),
                                adFormats,
                                adConfig,
                                retryOnErrorEnabled,
                                ListErrorHandler(context, adFormats, adConfig, requestId, listener, bidPrice, retryOnErrorEnabled, onAdLoadCompleted, attempt, startIndex, inAppBid, retryCount),
                                ListResponseHandler(context, adFormats, adConfig, requestId, listener, bidPrice, retryOnErrorEnabled, onAdLoadCompleted, attempt, startIndex, adsError, retryCount)
                            )
                            return
                        }
                    }
                    val ssps = if (adConfig.concurrency == 1)
                        candidates.filter { !it.value.isBidSupported }.map { it.value }.toMutableList()
                    else candidates.map { it.value }.toMutableList()
                    val rankedSsps = SspRanker.rank(ssps, adConfig, requestId, inAppBid, bidPrice)
                    val sspSequence = if (adConfig.concurrency == 1) {
                        val otherBidders = candidates
                            .filter { it.value.isBidSupported && it.value.name != inAppBid.sspName }
                            .map { it.value }
                            .toMutableList()
                        buildString {
                            append(inAppBid.sspName)
                            rankedSsps.forEach { append(it.ssp.name) }
                            otherBidders.forEach { append(it.name) }
                        }
                    } else rankedSsps.sortedWith(NameComparator()).joinToString("", transform = NameMapper)
                    val expectedResults = rankedSsps.size + (if (inAppBid.sspName.isNotEmpty()) 1 else 0)
                    if (startIndex < rankedSsps.size) {
                        for (index in startIndex until adConfig.concurrency + startIndex) {
                            rankedSsps.getOrNull(index)?.let {
                                loadUnifiedFromSsp(it.ssp, context, adFormats, adConfig, requestId, listener, bidPrice, retryOnErrorEnabled, onAdLoadCompleted, index, rankedSsps.size, expectedResults, it.floor, inAppBid, bidRequested, sspSequence, retryCount, null)
                            }
                        }
                        return
                    }
                    if (InAppBids.isValid(inAppBid)) {
                        candidates.firstOrNull { it.key == inAppBid.sspName }?.value?.let {
                            loadUnifiedFromSsp(it, context, adFormats, adConfig, requestId, listener, bidPrice, retryOnErrorEnabled, onAdLoadCompleted, startIndex, rankedSsps.size, expectedResults, inAppBid.price, inAppBid, bidRequested, sspSequence, retryCount, null)
                            return
                        }
                    }
                    // An empty sspSequence and a null backfill are passed, so finishUnifiedRequest
                    // first looks for a backfill.
                    finishUnifiedRequest(context, adFormats, adConfig, requestId, listener, bidPrice, retryOnErrorEnabled, onAdLoadCompleted, startIndex, rankedSsps.size, expectedResults, inAppBid, bidRequested, "", retryCount, null)
                    return
                }
                // No eligible SSP yet: try once more shortly
                if (attempt < 1) {
                    MainThreadRunner.runBackgroundTaskWithDelay(
                        {
                            requestUnifiedFromSsps(context, adFormats, adConfig, requestId, listener, bidPrice, retryOnErrorEnabled, onAdLoadCompleted, attempt + 1, startIndex, inAppBid, bidRequested, adsError, retryCount)
                        },
                        200L
                    )
                } else {
                    // After the second empty attempt, total and expectedResults are passed as 0.
                    finishUnifiedRequest(context, adFormats, adConfig, requestId, listener, bidPrice, retryOnErrorEnabled, onAdLoadCompleted, startIndex, 0, 0, inAppBid, bidRequested, "", retryCount, null)
                }
            } catch (e: Throwable) {
                ErrorReporter.report(e.stackTraceToString(), "CrackleAdLoader_static_Function", "9")
                if (retryOnErrorEnabled) onAdLoadCompleted()
            }
        }

        /**
         * Sends one format-list load to ssp. A backfill ad, when given, replaces the in-app bid's
         * data with its own markup and ids and is passed on when impressions are tracked. The
         * listener keeps the original formats, while the SSP receives requestedFormats.
         */
        fun requestUnifiedAd(
            ssp: SSP,
            context: Context,
            adConfig: AdConfig,
            adFormats: List<AdFormat>,
            requestId: String,
            listener: CrackleAdViewAdListener?,
            bidPrice: Double,
            retryOnErrorEnabled: Boolean,
            onAdLoadCompleted: () -> Unit,
            index: Int,
            total: Int,
            expectedResults: Int,
            bidRequested: Boolean,
            sspSequence: String,
            retryCount: Int,
            backfill: InHouseAd?,
            sspAdUnitId: String,
            sspPrice: Double,
            inAppBid: AdResponse,
            adapterNames: List<String>,
            recordRequest: Boolean,
        ) {
            var requestedFormats = adFormats
            try {
                // Without collapsible support, request the plain form of each format
                if (!adConfig.collapsibleEnabled) {
                    // For example, U(position) becomes U() and AU(320, "anchored", position)
                    // becomes AU(320, "anchored"); every other format passes through unchanged.
                    requestedFormats = adFormats.map { format ->
                        when (format) {
                            is AdFormat.U -> AdFormat.U()
                            is AdFormat.LU -> AdFormat.LU()
                            is AdFormat.AU -> AdFormat.AU(format.w, format.t)
                            else -> format
                        }
                    }
                }
                val loadListener = createUnifiedLoadListener(ssp.name, context, adFormats, adConfig, requestId, listener, bidPrice, retryOnErrorEnabled, onAdLoadCompleted, index, total, expectedResults, inAppBid, bidRequested, sspSequence, retryCount, System.currentTimeMillis(), backfill)
                val onImpression = {
                    AdEventTracker.trackImpression(adConfig.id, backfill, context, ssp.name)
                }
                val onRevenue = { value: Double ->
                    AdEventTracker.trackRevenue(value, adConfig.id, ssp.name)
                }
                val extras = backfill?.let {
                    listOf(it.adMarkup, it.bidId, it.impressionId, it.dealId, it.creativeId, it.seatId)
                } ?: inAppBid.data
                // Extra ad unit ids are looked up only when the SSP supports them for the first
                // format; otherwise an empty map is sent.
                val addOnAdUnitIds = if (ssp.isAddOnAdUnitIdSupported(adFormats[0])) SspUnits.addOnAdUnitIds(adConfig, context, ssp, sspPrice)
                else emptyMap()
                val timeoutMs = adConfig.loadTimeout
                val bundle = AdRequest.buildRequestExtras(context, ssp, sspAdUnitId, bidPrice, sspSequence, retryOnErrorEnabled, adapterNames)
                val loadOption = adConfig.loadOptions
                // True only when the unit's SSP settings contain an entry for this SSP with
                // enabled set; a missing entry gives false.
                val preferredSsp = adConfig.sspConfigs.items.firstOrNull { it.name == ssp.name }?.enabled == true
                val configId = adConfig.id
                // The unit's SSP settings carry no separate native unit id, so none is sent.
                val sspExtraId = ""
                ssp.loadUnifiedAd(
                    context,
                    sspAdUnitId,
                    requestedFormats,
                    loadListener,
                    onImpression,
                    onRevenue,
                    sspPrice,
                    extras,
                    addOnAdUnitIds,
                    timeoutMs,
                    bundle,
                    loadOption,
                    preferredSsp,
                    configId,
                    sspExtraId,
                    requestId
                )
                if (recordRequest) {
                    RequestThrottle.record(ssp.name, adConfig)
                }
                AdEventTracker.trackSspRequest(adConfig.id, ssp.name, retryOnErrorEnabled)
            } catch (e: Throwable) {
                ErrorReporter.report(e.stackTraceToString(), "CrackleAdLoader_static_Function", "10F")
                if (retryOnErrorEnabled) onAdLoadCompleted()
            }
        }

        /**
         * Format-list counterpart of loadNativeFromSsp, checked against the first requested
         * format. A backfill ad lets an SSP load without an ad unit id of its own, and the
         * backfill's adUnitId is then used for the request.
         */
        fun loadUnifiedFromSsp(
            ssp: SSP,
            context: Context,
            adFormats: List<AdFormat>,
            adConfig: AdConfig,
            requestId: String,
            listener: CrackleAdViewAdListener?,
            bidPrice: Double,
            retryOnErrorEnabled: Boolean,
            onAdLoadCompleted: () -> Unit,
            index: Int,
            total: Int,
            expectedResults: Int,
            sspPrice: Double,
            inAppBid: AdResponse,
            bidRequested: Boolean,
            sspSequence: String,
            retryCount: Int,
            backfill: InHouseAd?,
        ) {
            try {
                val sspAdUnitId = if (inAppBid.sspName == ssp.name && adConfig.concurrency == 1) inAppBid.adUnitId
                else SspUnits.adUnitIdFor(adConfig, context, ssp, sspPrice)
                val readySsps = InitializedSsps.get(context, adFormats[0])
                // For example, SSP "13" with a backfill but an empty ad unit id still loads, using
                // backfill.adUnitId.
                if (readySsps.second.contains(ssp.name) && (sspAdUnitId.isNotEmpty() || backfill != null)) {
                    if (ssp.isBidSupported && adConfig.concurrency != 1) {
                        createUnifiedLoadListener(ssp.name, context, adFormats, adConfig, requestId, listener, bidPrice, retryOnErrorEnabled, onAdLoadCompleted, index, total, expectedResults, inAppBid, bidRequested, sspSequence, retryCount, System.currentTimeMillis(), backfill)
                        BidAuctionManager.requestBids(
                            context,
                            listOf(Network(ssp, sspPrice)),
                            adFormats,
                            adConfig,
                            retryOnErrorEnabled,
                            RetryOnErrorLambda(context, adFormats, adConfig, requestId, listener, bidPrice, retryOnErrorEnabled, onAdLoadCompleted, index, total, expectedResults, inAppBid, bidRequested, sspSequence, retryCount, backfill),
                            LoadSuccessLambda(readySsps, ssp, context, adConfig, adFormats, requestId, listener, bidPrice, retryOnErrorEnabled, onAdLoadCompleted, index, total, expectedResults, bidRequested, sspSequence, retryCount, backfill)
                        )
                    } else {
                        requestUnifiedAd(ssp, context, adConfig, adFormats, requestId, listener, bidPrice, retryOnErrorEnabled, onAdLoadCompleted, index, total, expectedResults, bidRequested, sspSequence, retryCount, backfill, backfill?.adUnitId ?: sspAdUnitId, sspPrice, inAppBid, readySsps.first, !ssp.isBidSupported)
                    }
                } else {
                    if (adConfig.concurrency == 1) {
                        // As on the native path, a fresh flag lets the sequential step run for an
                        // SSP that never got a listener.
                        onUnifiedSspFailed(AtomicBoolean(false), ssp.name, context, adFormats, adConfig, requestId, listener, bidPrice, retryOnErrorEnabled, onAdLoadCompleted, index, total, expectedResults, inAppBid, bidRequested, sspSequence, retryCount, backfill)
                    }
                    onUnifiedSspFinished(context, adFormats, adConfig, requestId, listener, bidPrice, retryOnErrorEnabled, onAdLoadCompleted, index, total, expectedResults, inAppBid, bidRequested, sspSequence, retryCount, backfill)
                }
            } catch (e: Throwable) {
                ErrorReporter.report(e.stackTraceToString(), "CrackleAdLoader_static_Function", "10")
                if (retryOnErrorEnabled) onAdLoadCompleted()
            }
        }

        /**
         * Format-list counterpart of createNativeLoadListener. Loads with a backfill get no
         * timeout, so such a load ends only when its listener is called.
         */
        internal fun createUnifiedLoadListener(
            sspName: String,
            context: Context,
            adFormats: List<AdFormat>,
            adConfig: AdConfig,
            requestId: String,
            listener: CrackleAdViewAdListener?,
            bidPrice: Double,
            retryOnErrorEnabled: Boolean,
            onAdLoadCompleted: () -> Unit,
            index: Int,
            total: Int,
            expectedResults: Int,
            inAppBid: AdResponse,
            bidRequested: Boolean,
            sspSequence: String,
            retryCount: Int,
            startTime: Long,
            backfill: InHouseAd?,
        ): UnifiedAdLoadListener {
            val isAdStatusReturned = AtomicBoolean(false)
            if (retryOnErrorEnabled) {
                try {
                    // Schedule the timeout fallback
                    if (adConfig.loadTimeout != 0L && backfill == null) {
                        if (adConfig.concurrency == 1) {
                            MainThreadRunner.runBackgroundTaskWithDelay(
                                {
                                    onUnifiedSspFailed(isAdStatusReturned, sspName, context, adFormats, adConfig, requestId, listener, bidPrice, retryOnErrorEnabled, onAdLoadCompleted, index, total, expectedResults, inAppBid, bidRequested, sspSequence, retryCount, backfill)
                                },
                                adConfig.loadTimeout
                            )
                        } else if (index == 0) {
                            MainThreadRunner.runBackgroundTaskWithDelay(
                                {
                                    if (!RequestRegistry.isCompleted(requestId) && !isAdStatusReturned.getAndSet(true)) {
                                        finishUnifiedRequest(context, adFormats, adConfig, requestId, listener, bidPrice, retryOnErrorEnabled, onAdLoadCompleted, index, total, expectedResults, inAppBid, bidRequested, sspSequence, retryCount, backfill)
                                    }
                                },
                                adConfig.loadTimeout
                            )
                        }
                    }
                } catch (e: Throwable) {
                    ErrorReporter.report(e.stackTraceToString(), "CrackleAdLoader_static_Function", "11")
                    onAdLoadCompleted()
                }
            }
            return UnifiedAdLoadListener(requestId, inAppBid, sspName, retryOnErrorEnabled, onAdLoadCompleted, isAdStatusReturned, adConfig, startTime, context, adFormats, listener, bidPrice, index, total, expectedResults, bidRequested, sspSequence, retryCount, backfill)
        }

        /**
         * Ends a format-list pass. If no backfill is set yet, it looks one up at the higher of
         * bidPrice and the unit floor. When one is found and SSP "13" is in sspMap, the backfill
         * is loaded instead of ending the pass; a failure of that load comes back here with the
         * backfill set and goes on to the retry step. Otherwise a retry is scheduled as in
         * finishNativeRequest, and a waiting caller is called back.
         */
        fun finishUnifiedRequest(
            context: Context,
            adFormats: List<AdFormat>,
            adConfig: AdConfig,
            requestId: String,
            listener: CrackleAdViewAdListener?,
            bidPrice: Double,
            retryOnErrorEnabled: Boolean,
            onAdLoadCompleted: () -> Unit,
            index: Int,
            total: Int,
            expectedResults: Int,
            inAppBid: AdResponse,
            bidRequested: Boolean,
            sspSequence: String,
            retryCount: Int,
            backfill: InHouseAd?,
        ) {
            try {
                // Try a backfill ad through SSP "13" before giving up
                if (backfill == null) {
                    val foundBackfill = SspUnits.findBackup(adConfig, maxOf(bidPrice, adConfig.floorPrice))
                    if (foundBackfill != null) {
                        val backfillSsp = AdRequest.sspMap["13"]
                        if (backfillSsp != null) {
                            // The backfill is loaded with sspPrice equal to the higher of bidPrice
                            // and floorPrice. For example, bidPrice 0 and floor 0.5 search and
                            // load at 0.5.
                            loadUnifiedFromSsp(backfillSsp, context, adFormats, adConfig, requestId, listener, bidPrice, retryOnErrorEnabled, onAdLoadCompleted, index, total, expectedResults, maxOf(bidPrice, adConfig.floorPrice), inAppBid, bidRequested, sspSequence, retryCount, foundBackfill)
                            return
                        }
                    }
                }
                if (AdRequest.isRetryEnabled(adConfig) && !RequestRegistry.isCompleted(requestId) && retryCount < adConfig.maxRetries) {
                    MainThreadRunner.runBackgroundTaskWithDelay(
                        {
                            // Retries go through loadFormatsFromSspMap with a fresh request id and
                            // no completion callback, as on the native path.
                            loadFormatsFromSspMap(context, adFormats, adConfig, AdRequest.currentTimestamp(), listener, bidPrice, retryCount = retryCount + 1)
                        },
                        RetryBackoff.delayFor(retryCount + 1)
                    )
                }
                if (retryOnErrorEnabled) onAdLoadCompleted()
            } catch (e: Throwable) {
                ErrorReporter.report(e.stackTraceToString(), "CrackleAdLoader_static_Function", "14")
                if (retryOnErrorEnabled) onAdLoadCompleted()
            }
        }

        /**
         * Error callback of the sequential native auction. It keeps the in-app bid it was built
         * with and runs the waterfall again with the auction marked done.
         */
        private class ErrorRetryHandler(
            private val context: Context,
            private val p: AdConfig,
            private val n: String,
            private val q: CrackleAdViewAdListener?,
            private val r: Double,
            private val e: Boolean,
            private val v: () -> Unit,
            private val y: Int,
            private val vt: Int,
            private val type: AdResponse,
            private val w: Int
        ) : (AdsError) -> Unit {
            /**
             * bidRequested is passed as true so this request does not start the auction again, and
             * the auction's error is passed along.
             */
            override fun invoke(error: AdsError) {
                requestNativeFromSsps(context, p, n, q, r, e, v, y, vt, type, true, error, w)
            }
        }

        /**
         * Bid callback of the sequential native auction: the waterfall runs again with the
         * winning bid as its in-app bid and the error captured at construction.
         */
        private class ResponseRetryHandler(
            private val context: Context,
            private val p: AdConfig,
            private val n: String,
            private val q: CrackleAdViewAdListener?,
            private val r: Double,
            private val e: Boolean,
            private val v: () -> Unit,
            private val y: Int,
            private val vt: Int,
            private val error: AdsError,
            private val w: Int
        ) : (AdResponse) -> Unit {
            /**
             * bidRequested true stops this call from starting another auction, even though the
             * in-app bid has changed.
             */
            override fun invoke(type: AdResponse) {
                requestNativeFromSsps(context, p, n, q, r, e, v, y, vt, type, true, error, w)
            }
        }

        /** Format-list counterpart of ErrorRetryHandler. */
        private class ListErrorHandler(
            private val context: Context,
            private val x: List<AdFormat>,
            private val p: AdConfig,
            private val n: String,
            private val q: CrackleAdViewAdListener?,
            private val r: Double,
            private val e: Boolean,
            private val v: () -> Unit,
            private val y: Int,
            private val vt: Int,
            private val type: AdResponse,
            private val w: Int
        ) : (AdsError) -> Unit {
            /**
             * The constructor values are forwarded in their order, with x as the format list and
             * true for bidRequested.
             */
            override fun invoke(error: AdsError) {
                requestUnifiedFromSsps(context, x, p, n, q, r, e, v, y, vt, type, true, error, w)
            }
        }

        /** Format-list counterpart of ResponseRetryHandler. */
        private class ListResponseHandler(
            private val context: Context,
            private val x: List<AdFormat>,
            private val p: AdConfig,
            private val n: String,
            private val q: CrackleAdViewAdListener?,
            private val r: Double,
            private val e: Boolean,
            private val v: () -> Unit,
            private val y: Int,
            private val vt: Int,
            private val error: AdsError,
            private val w: Int
        ) : (AdResponse) -> Unit {
            override fun invoke(type: AdResponse) {
                requestUnifiedFromSsps(context, x, p, n, q, r, e, v, y, vt, type, true, error, w)
            }
        }

        /**
         * Bid callback of one bidding SSP in parallel mode: loads the native ad with the bid's ad
         * unit id and price. Only pair.first (the initialized SSP names) is passed on.
         */
        private class PairResponseHandler(
            private val pair: Pair<List<String>, Collection<String>>,
            private val ssp: SSP,
            private val context: Context,
            private val p: AdConfig,
            private val n: String,
            private val q: CrackleAdViewAdListener?,
            private val r: Double,
            private val e: Boolean,
            private val v: () -> Unit,
            private val y: Int,
            private val vt: Int,
            private val ae: Int,
            private val ad: Boolean,
            private val ie: String,
            private val av: Int
        ) : (AdResponse) -> Unit {
            /**
             * Loads the SSP with the bid's ad unit id and price and with the bid itself as the
             * in-app bid. recordRequest is true, so the throttle records this request.
             */
            override fun invoke(t: AdResponse) {
                requestNativeAd(ssp, context, p, n, q, r, e, v, y, vt, ae, ad, ie, av, t.adUnitId, t.price, t, pair.first, true)
            }
        }

        /**
         * Error callback of one bidding SSP in parallel mode. The AdsError is not read: the SSP
         * counts as one answer of the request.
         */
        private class ErrorFallbackHandler(
            private val context: Context,
            private val p: AdConfig,
            private val n: String,
            private val q: CrackleAdViewAdListener?,
            private val r: Double,
            private val e: Boolean,
            private val v: () -> Unit,
            private val y: Int,
            private val vt: Int
        ) : (AdsError) -> Unit {
            /**
             * vt is passed as expectedResults, so a failed auction counts toward the same awaited
             * total as an answer from a load.
             */
            override fun invoke(error: AdsError) {
                onNativeSspFinished(context, p, n, q, r, e, v, y, vt)
            }
        }

        /**
         * One SSP's answers to a native load. The listener's calls are posted to the main thread;
         * tracking and the waterfall steps run on the calling thread.
         */
        internal class NativeAdLoadListener(
            private val requestId: String,
            private val inAppBid: AdResponse,
            private val sspName: String,
            private val retryOnErrorEnabled: Boolean,
            private val onAdLoadCompleted: () -> Unit,
            private val isAdStatusReturned: AtomicBoolean,
            private val adConfig: AdConfig,
            private val startTime: Long,
            private val context: Context,
            private val listener: CrackleAdViewAdListener?,
            private val bidPrice: Double,
            private val index: Int,
            private val total: Int,
            private val expectedResults: Int,
            private val bidRequested: Boolean,
            private val sspSequence: String,
            private val retryCount: Int
        ) : CrackleAdViewAdListener {
            /**
             * Marks the request completed first, so later timeouts, failure steps and retry checks
             * for this requestId see it. A waiting caller is then called back so its second pass
             * can run.
             */
            override fun onAdLoaded(price: Double) {
                RequestRegistry.markCompleted(requestId)
                AdEventTracker.trackBidLoaded(inAppBid, sspName)
                if (retryOnErrorEnabled) onAdLoadCompleted()
                isAdStatusReturned.set(true)
                AdEventTracker.trackLoaded(startTime, retryOnErrorEnabled, adConfig.id, sspName)
            }

            override fun onAdFailedToLoad(adsError: AdsError) {
                // In sequential mode the next SSP starts first, then the answer is counted.
                if (adConfig.concurrency == 1) {
                    onNativeSspFailed(isAdStatusReturned, sspName, context, adConfig, requestId, listener, bidPrice, retryOnErrorEnabled, onAdLoadCompleted, index, total, expectedResults, inAppBid, bidRequested, sspSequence, retryCount)
                    // Set after the call because onNativeSspFailed needs the flag to be false in
                    // order to act; a later timeout then finds it set and does nothing.
                    isAdStatusReturned.set(true)
                }
                onNativeSspFinished(context, adConfig, requestId, listener, bidPrice, retryOnErrorEnabled, onAdLoadCompleted, retryCount, expectedResults)
                AdEventTracker.trackLoadFailed(startTime, adConfig.id, sspName)
            }

            /**
             * The app's click callback is posted to the main thread, and the click is tracked
             * without a backfill.
             */
            override fun onAdClicked() {
                MainThreadRunner.runOnMainThread { listener?.onAdClicked() }
                AdEventTracker.trackClick(context, sspName, null)
            }
        }

        /**
         * One SSP's answers to a format-list load. As NativeAdLoadListener, except that a failed
         * in-house ad (SSP "13") ends the request.
         */
        internal class UnifiedAdLoadListener(
            private val requestId: String,
            private val inAppBid: AdResponse,
            private val sspName: String,
            private val retryOnErrorEnabled: Boolean,
            private val onAdLoadCompleted: () -> Unit,
            private val isAdStatusReturned: AtomicBoolean,
            private val adConfig: AdConfig,
            private val startTime: Long,
            private val context: Context,
            private val adFormats: List<AdFormat>,
            private val listener: CrackleAdViewAdListener?,
            private val bidPrice: Double,
            private val index: Int,
            private val total: Int,
            private val expectedResults: Int,
            private val bidRequested: Boolean,
            private val sspSequence: String,
            private val retryCount: Int,
            private val backfill: InHouseAd?
        ) : CrackleAdViewAdListener {
            override fun onAdLoaded(price: Double) {
                RequestRegistry.markCompleted(requestId)
                AdEventTracker.trackBidLoaded(inAppBid, sspName)
                if (retryOnErrorEnabled) onAdLoadCompleted()
                isAdStatusReturned.set(true)
                AdEventTracker.trackLoaded(startTime, retryOnErrorEnabled, adConfig.id, sspName)
            }

            /**
             * A failure of SSP "13" goes straight to finishUnifiedRequest with its backfill, so it
             * is neither counted nor used to pick the next SSP.
             */
            override fun onAdFailedToLoad(adsError: AdsError) {
                if (sspName == "13") {
                    finishUnifiedRequest(context, adFormats, adConfig, requestId, listener, bidPrice, retryOnErrorEnabled, onAdLoadCompleted, index, total, expectedResults, inAppBid, bidRequested, sspSequence, retryCount, backfill)
                } else {
                    if (adConfig.concurrency == 1) {
                        onUnifiedSspFailed(isAdStatusReturned, sspName, context, adFormats, adConfig, requestId, listener, bidPrice, retryOnErrorEnabled, onAdLoadCompleted, index, total, expectedResults, inAppBid, bidRequested, sspSequence, retryCount, backfill)
                        isAdStatusReturned.set(true)
                    }
                    onUnifiedSspFinished(context, adFormats, adConfig, requestId, listener, bidPrice, retryOnErrorEnabled, onAdLoadCompleted, index, total, expectedResults, inAppBid, bidRequested, sspSequence, retryCount, backfill)
                }
                AdEventTracker.trackLoadFailed(startTime, adConfig.id, sspName)
            }

            override fun onAdClicked() {
                MainThreadRunner.runOnMainThread { listener?.onAdClicked() }
                // Clicks are tracked with this load's backfill, which is null for ranked SSPs.
                AdEventTracker.trackClick(context, sspName, backfill)
            }
        }
    }
}
