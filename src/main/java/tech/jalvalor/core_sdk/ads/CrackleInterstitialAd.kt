/*
 * Loads, caches and shows full-screen ads for one ad unit. The instance holds the cached ad, the
 * bid price and the listener, while the companion object runs the load pipeline that all instances
 * share. A load passes through AdRequestHandler into loadAdWithDefaults, which gives two load
 * tasks to LoadCoordinator. The SSP cascade then moves through runWaterfall, loadSsp and
 * requestInterstitial, and timers or listeners lead back into onSspTimeout, onSspFailed and
 * onWaterfallExhausted. With concurrency 1, bid-capable SSPs are auctioned first and the rest are
 * tried one at a time; otherwise a batch of concurrency SSPs is requested at once. Each step is
 * keyed by the adRequestId, which RequestRegistry and ResponseCounter use to track completion and
 * failures.
 */
package tech.jalvalor.core_sdk.ads

import android.app.Activity
import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.BidLossReason
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdEventTracker
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdRequest
import tech.jalvalor.core_sdk.core.AdRequestHandler
import tech.jalvalor.core_sdk.core.AdResponse
import tech.jalvalor.core_sdk.core.AdConfig
import tech.jalvalor.core_sdk.core.InHouseAd
import tech.jalvalor.core_sdk.core.BidAuctionManager
import tech.jalvalor.core_sdk.core.BidNotifier
import tech.jalvalor.core_sdk.core.CachedAdValidator
import tech.jalvalor.core_sdk.core.CachedAd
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
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.ssp.SSP
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min

/**
 * Interstitial (full-screen) ad implementation.
 */
class CrackleInterstitialAd {

    /**
     * Used to initialize the SDK, and passed into every load started from this instance.
     */
    internal val context: Context
    /**
     * Null selects the default interstitial config in AdRequest.getAdUnitInfo. A null value is
     * sent as an empty string in win and loss notices.
     */
    internal var adUnitId: String? = null
    /**
     * The price this instance competes at. It is set by sendBidPrice or sfp, reset to 0.0 by
     * releaseInstance, and passed into every load, readiness check and show.
     */
    internal var bidPrice: Double = 0.0
    /**
     * Receives load results on the main thread. While it is null, results are dropped, as they are
     * after releaseInstance or any loss notice.
     */
    internal var listener: CrackleAdListener? = null

    /**
     * Set in each constructor and read again on every loadAd, so config changes take effect on the
     * next load. The companion functions get it as a parameter and do not read this field.
     */
    internal var adUnitInfo: AdConfig

    /**
     * The loaded ad waiting to be shown. Every reader except sendWinNotice first passes it through
     * CachedAdValidator and writes the result back.
     */
    internal var cachedAd: CachedAd? = null

    // ================================================================
    // Region: Constructors
    // ================================================================

    constructor(context: Context) {
        this.context = context
        // Initialization is requested with an empty completion callback, and the ad unit config is
        // read right after it.
        CrackleSdk.initialize(context) {}

        this.adUnitId = null
        // With no ad unit id, getAdUnitInfo is asked for the interstitial config with null.
        adUnitInfo = AdRequest.getAdUnitInfo(AdFormat.Interstitial, null)
    }

    constructor(context: Context, adUnitId: String?) {
        this.context = context
        CrackleSdk.initialize(context) {}
        this.adUnitId = adUnitId
        adUnitInfo = AdRequest.getAdUnitInfo(AdFormat.Interstitial, adUnitId)
    }

    // ================================================================
    // Region: Public API
    // ================================================================

    val isReady: Boolean
        get() {
            // Whatever the validator returns replaces the field, so reading isReady can clear the
            // cached ad as a side effect.
            val currentCached = CachedAdValidator.validate(cachedAd)
            cachedAd = currentCached
            return AdRequestHandler.isReady(currentCached, adUnitInfo, bidPrice)
        }

    fun loadAd() {
        // A disabled SDK reports noFill instead of loading. Like every listener call in this
        // class, the report is posted to the main thread.
        if (SdkState.isDisabled()) {
            MainThreadRunner.runOnMainThread {
                listener?.onAdFailedToLoad(AdErrors.noFill)
            }
            return
        }

        // Return early if an ad is already cached
        val currentCached = CachedAdValidator.validate(cachedAd)
        cachedAd = currentCached
        // A cached ad that is still valid is reported as loaded at once, with no request. Its eCpm
        // is shared only when sdkConfig.shareEcpm is set; otherwise 0.0 is reported.
        if (currentCached != null) {
            MainThreadRunner.runOnMainThread {
                listener?.onAdLoaded(if (AdRequest.sdkConfig.shareEcpm) currentCached.adInfo.eCpm else 0.0)
            }
            return
        }

        val format = AdFormat.Interstitial
        // A bid price under the floor registered for the interstitial format ends the load with
        // noFill. sfp is what adds floors to FloorPrices.
        if (FloorPrices.isBelowFloor(format.key, bidPrice)) {
            MainThreadRunner.runOnMainThread {
                listener?.onAdFailedToLoad(AdErrors.noFill)
            }
            return
        }

        // The config is read again only once the early exits are passed.
        adUnitInfo = AdRequest.getAdUnitInfo(format, adUnitId)

        // The current time in milliseconds, unique in the process, serves as this load's request id.
        val timeStamp: String = AdRequest.currentTimestamp()
        // Hands the request to AdRequestHandler along with three entry points: loadAndCacheAd for
        // a preload, loadAdForRequest for the id-keyed load, and a setter that stores the cached
        // ad that results.
        AdRequestHandler.requestAd(
            bidPrice, timeStamp,
            this::loadAndCacheAd,
            this::loadAdForRequest,
            { cachedAd = it },
            adUnitInfo,
            listener
        )

        // The load request is tracked only when no early exit fired, and only after requestAd
        // returns.
        AdEventTracker.trackLoadRequest(adUnitInfo.id)
    }

    fun releaseInstance() {
        // Clears the per-instance state but keeps context and adUnitInfo. Loads already started in
        // the companion keep their own copies of the listener and bid price.
        listener = null
        adUnitId = null
        cachedAd = null
        bidPrice = 0.0
    }

    fun sendBidPrice(bidPrice: Double) {
        // The stored price is 0.01 above the given one. For example, sendBidPrice(1.50) stores
        // 1.51, which loads, floor checks and sendWinNotice then use.
        this.bidPrice = bidPrice + 0.01
    }

    fun sendLossNotice() {
        // Defaults to LostToHigherBid with a winning price of 0.0.
        sendLossNotice(BidLossReason.LostToHigherBid, 0.0)
    }

    fun sendLossNotice(winBidPrice: Double) {
        sendLossNotice(BidLossReason.LostToHigherBid, winBidPrice)
    }

    fun sendLossNotice(bidLossReason: BidLossReason) {
        sendLossNotice(bidLossReason, 0.0)
    }

    fun sendLossNotice(bidLossReason: BidLossReason, winBidPrice: Double) {
        // The notice carries the validated cached ad. Because releaseInstance follows, listener,
        // ad unit id, cached ad and bid price are all cleared after any loss notice.
        val currentCached = CachedAdValidator.validate(cachedAd)
        cachedAd = currentCached

        BidNotifier.sendLoss(
            AdFormat.Interstitial,
            adUnitId ?: "",
            winBidPrice,
            currentCached
        )
        releaseInstance()
    }

    /**
     * Reports the current bidPrice, which includes the 0.01 added by sendBidPrice.
     */
    fun sendWinNotice() {
        // The cachedAd field is passed as it stands, without checking it through
        // CachedAdValidator.
        BidNotifier.sendWin(
            AdFormat.Interstitial,
            adUnitId ?: "",
            bidPrice,
            cachedAd
        )
    }

    fun sfp(floorPrice: Double) {
        // Registers floorPrice for the whole interstitial format, which affects later loadAd floor
        // checks. It also becomes this instance's bid price, and unlike sendBidPrice nothing is
        // added to it.
        FloorPrices.add(AdFormat.Interstitial.key, floorPrice)
        bidPrice = floorPrice
    }

    fun setListener(listener: CrackleAdListener) {
        this.listener = listener
    }

    fun showAd(activity: Activity) {
        val currentCached = CachedAdValidator.validate(cachedAd)
        cachedAd = currentCached

        // AdRequestHandler decides from the validated ad whether to show. To show, it calls the
        // lambda with the SSP and the cached ad. The listener built there uses a fresh timestamp
        // id, isShow true with NoOpCallback, zero indexes and counts, and an empty AdResponse. It
        // passes the SSP name as both the name and the sequence. Because scheduleTimeout is false,
        // no load timer is started.
        AdRequestHandler.showAd(
            activity, currentCached, adUnitInfo, bidPrice, listener,
            this::loadAndCacheAd
        ) { ssp: SSP, cacheAd: CachedAd ->
            ssp.showInterstitialAd(
                activity,
                cacheAd.ad,
                createLoadListener(
                    cacheAd.sspName,
                    activity,
                    cacheAd.adConfig,
                    AdRequest.currentTimestamp(),
                    listener,
                    bidPrice,
                    true,
                    NoOpCallback,
                    0,
                    0,
                    0,
                    AdResponse(),
                    false,
                    cacheAd.sspName,
                    0,
                    System.currentTimeMillis(),
                    cacheAd.inHouseAd,
                    false
                ),
                { AdEventTracker.trackImpression(cacheAd.adUnitId, cacheAd.inHouseAd, context, cacheAd.sspName) },
                RevenueReporter(cacheAd),
                adUnitInfo.showOptions
            )
            // Cleared once the SSP's show call returns, so the same cached ad is not handed to a
            // later showAd.
            cachedAd = null
        }
    }

    // ================================================================
    // Region: Private
    // ================================================================

    internal fun loadAdForRequest(adRequestId: String) {
        // An id RequestRegistry has already seen is not loaded again. If markHandled returns
        // false, this path stays silent; otherwise it reports noFill.
        if (RequestRegistry.isSeen(adRequestId)) {
            if (!RequestRegistry.markHandled(adRequestId)) return
            MainThreadRunner.runOnMainThread {
                listener?.onAdFailedToLoad(AdErrors.noFill)
            }
            return
        }
        // An id seen for the first time loads with isShow true. Its completion callback passes the
        // same id back to requestAd through requestLoad.
        loadAdWithDefaults(
            context, adUnitInfo, adRequestId, listener, bidPrice, true,
            { requestLoad(adRequestId) }
        )
    }

    private fun requestLoad(adRequestId: String) {
        // Uses the same arguments as loadAd, except that the request id is reused rather than
        // newly generated.
        AdRequestHandler.requestAd(
            bidPrice, adRequestId,
            this::loadAndCacheAd,
            this::loadAdForRequest,
            { cachedAd = it },
            adUnitInfo,
            listener
        )
    }

    // Preloads the next ad without a completion callback
    private fun loadAndCacheAd() {
        // Each preload gets a new timestamp id and the isShow false default, so createLoadListener
        // starts no load timer for it.
        loadAdWithDefaults(context, adUnitInfo, AdRequest.currentTimestamp(), listener, bidPrice)
    }

    companion object {

        /**
         * Held in the companion object, so one flag is shared by every interstitial instance in
         * the process and passed to LoadCoordinator on each start.
         */
        private val loadInFlight: AtomicBoolean = AtomicBoolean(false)

        /**
         * The defaults describe a background preload: a fresh id, no listener, a bid of 0.0,
         * isShow false and no completion callback.
         */
        internal fun loadAdWithDefaults(
            context: Context,
            adUnitInfo: AdConfig,
            adRequestId: String = AdRequest.currentTimestamp(),
            listener: CrackleAdListener? = null,
            bidPrice: Double = 0.0,
            isShow: Boolean = false,
            onAdLoadCompleted: () -> Unit = NoOpCallback,
            internalAdId: Int = 0
        ) {
            try {
                // Both tasks are built on every call. InterstitialLoadTask has no request id,
                // while InterstitialWithIdLoadTask also gets the id, the show flag and the
                // completion callback. LoadCoordinator receives both, plus isShow, the shared flag
                // and the callback.
                val preloadTask = InterstitialLoadTask(context, adUnitInfo, listener, bidPrice, internalAdId)
                val loadTask = InterstitialWithIdLoadTask(
                    context, adUnitInfo, adRequestId, listener, bidPrice, isShow, onAdLoadCompleted, internalAdId
                )

                LoadCoordinator.start(adUnitInfo, isShow, loadInFlight, onAdLoadCompleted, preloadTask, loadTask)

                // Tracked only when building and starting the tasks did not throw.
                AdEventTracker.trackLoadStart(adUnitInfo.id)
            } catch (t: Throwable) {
                // Every catch in the companion reports under the same tag with its own code
                // string, so a report shows which step threw.
                ErrorReporter.report(
                    t.stackTraceToString(),
                    "CrackleInterstitialAd_static_Function",
                    "1"
                )

                // Ensure the completion callback is invoked on error path.
                if (isShow) onAdLoadCompleted()
            }
        }

        /**
         * Moves the cascade on after one SSP gives no ad. It goes to the in-app bidder, to the
         * next ranked SSP, or to the fallback.
         */
        internal fun onSspTimeout(
            isAdStatusReturned: AtomicBoolean,
            sspName: String,
            context: Context,
            adUnitInfo: AdConfig,
            adRequestId: String,
            listener: CrackleAdListener?,
            bidPrice: Double,
            isShow: Boolean,
            onAdLoadCompleted: () -> Unit,
            sspIndex: Int,
            sspCount: Int,
            expectedResponses: Int,
            crackleInAppBid: AdResponse,
            biddingDone: Boolean,
            sspSequence: String,
            retryAttempt: Int,
            directAd: InHouseAd?
        ) {
            try {
                // The timeout and the SSP's own load result claim their shared flag before they
                // call here, so only the first of them continues; a request already resolved
                // elsewhere is ignored.
                if (!RequestRegistry.isCompleted(adRequestId) && !isAdStatusReturned.getAndSet(true)) {
                    // During a load started by a show, a valid in-app bid from another SSP comes
                    // before the ranked SSPs that remain. That bidder is loaded at its bid price
                    // with isShow true.
                    if (isShow && InAppBids.isValid(crackleInAppBid) && crackleInAppBid.sspName != sspName) {
                        val ssp = AdRequest.sspMap[crackleInAppBid.sspName]
                        if (ssp != null) {
                            loadSsp(
                                ssp, context, adUnitInfo, adRequestId, listener, bidPrice, true, onAdLoadCompleted,
                                sspIndex, sspCount, expectedResponses, crackleInAppBid.price, crackleInAppBid,
                                biddingDone, sspSequence, retryAttempt, directAd
                            )
                        } else {
                            // The bidder's name has no entry in sspMap, so the cascade goes
                            // straight to the fallback.
                            onWaterfallExhausted(
                                context, adUnitInfo, adRequestId, listener, bidPrice, isShow, onAdLoadCompleted, sspIndex,
                                sspCount, expectedResponses, crackleInAppBid, biddingDone, sspSequence, retryAttempt, directAd
                            )
                        }
                    } else if (sspIndex < sspCount - 1) {
                        // Otherwise the next ranked SSP is tried. runWaterfall rebuilds the
                        // eligible list and starts at sspIndex + 1, with the empty-list retry
                        // count reset to 0, this SSP removed from the in-app bid by
                        // InAppBids.without, and internalError as the error. For example, after
                        // SSP index 1 of 4 fails, index 2 is tried.
                        runWaterfall(
                            context, adUnitInfo, adRequestId, listener, bidPrice, isShow, onAdLoadCompleted, 0,
                            sspIndex + 1, InAppBids.without(crackleInAppBid, sspName), biddingDone,
                            AdErrors.internalError, retryAttempt
                        )
                    } else if (InAppBids.isValid(crackleInAppBid) && crackleInAppBid.sspName != sspName) {
                        // Reached at the last ranked SSP. Show loads with such a bid already took
                        // the first branch, so here the bidder is the final attempt of a non-show
                        // load. When no branch matches, nothing happens here, and at this class's
                        // call sites the onSspFailed call that follows deals with exhaustion.
                        val ssp = AdRequest.sspMap[crackleInAppBid.sspName]
                        if (ssp != null) {
                            loadSsp(
                                ssp, context, adUnitInfo, adRequestId, listener, bidPrice, isShow, onAdLoadCompleted,
                                sspIndex, sspCount, expectedResponses, crackleInAppBid.price, crackleInAppBid,
                                biddingDone, sspSequence, retryAttempt, directAd
                            )
                        } else {
                            onWaterfallExhausted(
                                context, adUnitInfo, adRequestId, listener, bidPrice, isShow, onAdLoadCompleted, sspIndex,
                                sspCount, expectedResponses, crackleInAppBid, biddingDone, sspSequence, retryAttempt, directAd
                            )
                        }
                    }
                }
            } catch (t: Throwable) {
                ErrorReporter.report(t.stackTraceToString(), "CrackleInterstitialAd_static_Function", "5")
                if (isShow) onAdLoadCompleted()
            }
        }

        internal fun onSspFailed(
            context: Context,
            adUnitInfo: AdConfig,
            adRequestId: String,
            listener: CrackleAdListener?,
            bidPrice: Double,
            isShow: Boolean,
            onAdLoadCompleted: () -> Unit,
            sspIndex: Int,
            sspCount: Int,
            expectedResponses: Int,
            crackleInAppBid: AdResponse,
            biddingDone: Boolean,
            sspSequence: String,
            retryAttempt: Int,
            directAd: InHouseAd?
        ) {
            try {
                // The counter is keyed only by adRequestId, so failures from every SSP of the
                // current batch add to one count.
                ResponseCounter.increment(adRequestId)
                // A batch only counts as failed once every SSP in it has reported failure. With
                // concurrency 1 that means all expectedResponses; otherwise it is capped by the
                // batch. For example, batchSize 3 and expectedResponses 5 gives 3. The check uses
                // ==, so the counter must be reset as soon as the threshold is hit.
                val expectedFailures =
                    if (adUnitInfo.concurrency == 1) expectedResponses else min(expectedResponses, adUnitInfo.concurrency)
                // Only move on once every SSP of the batch has failed
                if (ResponseCounter.count(adRequestId) == expectedFailures) {
                    ResponseCounter.reset(adRequestId)
                    onWaterfallExhausted(
                        context, adUnitInfo, adRequestId, listener, bidPrice, isShow, onAdLoadCompleted, sspIndex,
                        sspCount, expectedResponses, crackleInAppBid, biddingDone, sspSequence, retryAttempt, directAd
                    )
                }
            } catch (t: Throwable) {
                ErrorReporter.report(t.stackTraceToString(), "CrackleInterstitialAd_static_Function", "6")
                if (isShow) onAdLoadCompleted()
            }
        }

        /**
         * Builds the list of eligible SSPs for this request and starts the next step: an auction,
         * a batch of loads, the in-app bidder, or the fallback.
         */
        internal fun runWaterfall(
            context: Context,
            adUnitInfo: AdConfig,
            adRequestId: String,
            listener: CrackleAdListener?,
            bidPrice: Double,
            isShow: Boolean,
            onAdLoadCompleted: () -> Unit,
            emptyRetryCount: Int,
            startIndex: Int,
            crackleInAppBid: AdResponse,
            biddingDone: Boolean,
            adsError: AdsError,
            retryAttempt: Int
        ) {
            try {
                // An SSP is eligible if it is enabled for the unit, supports interstitials or
                // bidding, has a unit at the effective price and is not throttled. The key "13" is
                // left out here, and onWaterfallExhausted loads it only as the direct-ad fallback.
                // The effective price is the highest of bidPrice, the in-app bid and the floor, so
                // 1.2, 0.8 and 1.0 give 1.2. An empty list becomes null.
                val eligible = AdRequest.sspMap.entries
                    .filter { adUnitInfo.enabledSsps.items.contains(it.key) && it.key != "13" }
                    .filter { it.value.isInterstitialSupported || it.value.isBidSupported }
                    .filter {
                        SspUnits.isEligible(
                            adUnitInfo, context, it.value,
                            max(bidPrice, max(crackleInAppBid.price, adUnitInfo.floorPrice))
                        )
                    }
                    .filter { !RequestThrottle.isThrottled(it.key, adUnitInfo) }
                    .takeIf { it.isNotEmpty() }

                if (eligible != null) {
                    // Collect bids first when SSPs are tried one at a time
                    if (adUnitInfo.concurrency == 1 && !biddingDone) {
                        val bidders = eligible.filter { it.value.isBidSupported }.map { it.value }.toMutableList()
                        // With no bidders among the eligible SSPs, the auction is skipped and
                        // loading starts at once.
                        if (bidders.isNotEmpty()) {
                            // Both auction outcomes call runWaterfall again with biddingDone true.
                            // A failure keeps the old in-app bid and passes its error on; a
                            // success replaces that bid with the new one. The return ends this
                            // call, so loading waits for the auction.
                            BidAuctionManager.requestBids(
                                context,
                                SspRanker.rank(bidders, adUnitInfo, "", crackleInAppBid, bidPrice),
                                listOf(AdFormat.Interstitial),
                                adUnitInfo,
                                isShow,
                                { error: AdsError ->
                                    runWaterfall(
                                        context, adUnitInfo, adRequestId, listener, bidPrice, isShow,
                                        onAdLoadCompleted, emptyRetryCount, startIndex, crackleInAppBid, true, error,
                                        retryAttempt
                                    )
                                },
                                { bid: AdResponse ->
                                    runWaterfall(
                                        context, adUnitInfo, adRequestId, listener, bidPrice, isShow,
                                        onAdLoadCompleted, emptyRetryCount, startIndex, bid, true, adsError,
                                        retryAttempt
                                    )
                                }
                            )
                            return
                        }
                    }

                    // With concurrency 1 the auction already covered the bidders, so only
                    // non-bidding SSPs are ranked. Parallel mode ranks all of them, and each
                    // bidder then makes its own bid in loadSsp.
                    val ssps = if (adUnitInfo.concurrency == 1) {
                        eligible.filter { !it.value.isBidSupported }.map { it.value }.toMutableList()
                    } else {
                        eligible.map { it.value }.toMutableList()
                    }
                    val ranked = SspRanker.rank(ssps, adUnitInfo, adRequestId, crackleInAppBid, bidPrice)

                    // The sequence joins SSP names with no separator. With concurrency 1 it is the
                    // auction winner, then the ranked SSPs in order, then the other bidders. In
                    // parallel mode it is the ranked names sorted, so ranked B, A gives "AB".
                    val sspSequence = if (adUnitInfo.concurrency == 1) {
                        val otherBidders = eligible
                            .filter { it.value.isBidSupported && it.value.name != crackleInAppBid.sspName }
                            .map { it.value }
                            .toMutableList()
                        buildString {
                            append(crackleInAppBid.sspName)
                            for (sspPrice in ranked) {
                                append(sspPrice.ssp.name)
                            }
                            for (ssp in otherBidders) {
                                append(ssp.name)
                            }
                        }
                    } else {
                        ranked.sortedBy { it.ssp.name }.joinToString("") { it.ssp.name }
                    }

                    // The in-app bidder counts as one more expected response, so 3 ranked SSPs
                    // plus a bid from a named SSP give 4.
                    val expectedResponses = ranked.size + if (crackleInAppBid.sspName.isNotEmpty()) 1 else 0

                    // Ranked SSPs remain as long as startIndex is below the list size.
                    if (startIndex < ranked.size) {
                        // Starts a batch of concurrency SSPs from startIndex, and getOrNull skips
                        // slots past the end. With 5 ranked, concurrency 3 and startIndex 3,
                        // indices 3, 4 and 5 are visited and two loads start.
                        for (index in startIndex until adUnitInfo.concurrency + startIndex) {
                            val sspPrice = ranked.getOrNull(index)
                            if (sspPrice != null) {
                                loadSsp(
                                    sspPrice.ssp, context, adUnitInfo, adRequestId, listener, bidPrice, isShow,
                                    onAdLoadCompleted, index, ranked.size, expectedResponses, sspPrice.floor,
                                    crackleInAppBid, biddingDone, sspSequence, retryAttempt, null
                                )
                            }
                        }
                        return
                    }

                    // Once the ranked list is used up, a valid in-app bid is loaded from its own
                    // SSP at the bid price, but only if that SSP is still eligible.
                    if (InAppBids.isValid(crackleInAppBid)) {
                        val ssp = eligible.firstOrNull { it.key == crackleInAppBid.sspName }?.value
                        if (ssp != null) {
                            loadSsp(
                                ssp, context, adUnitInfo, adRequestId, listener, bidPrice, isShow, onAdLoadCompleted,
                                startIndex, ranked.size, expectedResponses, crackleInAppBid.price, crackleInAppBid,
                                biddingDone, sspSequence, retryAttempt, null
                            )
                            return
                        }
                    }

                    // Nothing is left to try, so control goes to the fallback with an empty
                    // sequence.
                    onWaterfallExhausted(
                        context, adUnitInfo, adRequestId, listener, bidPrice, isShow, onAdLoadCompleted, startIndex,
                        ranked.size, expectedResponses, crackleInAppBid, biddingDone, "", retryAttempt, null
                    )
                    return
                }

                // An empty eligible list is tried once more after 200 ms in the background, with
                // emptyRetryCount going from 0 to 1. A second empty list goes to the fallback with
                // zero SSPs and zero expected responses.
                if (emptyRetryCount < 1) {
                    MainThreadRunner.runBackgroundTaskWithDelay({
                        runWaterfall(
                            context, adUnitInfo, adRequestId, listener, bidPrice, isShow, onAdLoadCompleted,
                            emptyRetryCount + 1, startIndex, crackleInAppBid, biddingDone, adsError, retryAttempt
                        )
                    }, 200L)
                } else {
                    onWaterfallExhausted(
                        context, adUnitInfo, adRequestId, listener, bidPrice, isShow, onAdLoadCompleted, startIndex,
                        0, 0, crackleInAppBid, biddingDone, "", retryAttempt, null
                    )
                }
            } catch (t: Throwable) {
                ErrorReporter.report(t.stackTraceToString(), "CrackleInterstitialAd_static_Function", "2")
                if (isShow) onAdLoadCompleted()
            }
        }

        /**
         * Sends the actual interstitial load to one SSP and connects its impression and revenue
         * callbacks to AdEventTracker.
         */
        internal fun requestInterstitial(
            ssp: SSP,
            context: Context,
            adUnitInfo: AdConfig,
            adRequestId: String,
            listener: CrackleAdListener?,
            bidPrice: Double,
            isShow: Boolean,
            onAdLoadCompleted: () -> Unit,
            sspIndex: Int,
            sspCount: Int,
            expectedResponses: Int,
            biddingDone: Boolean,
            sspSequence: String,
            retryAttempt: Int,
            directAd: InHouseAd?,
            sspAdUnitId: String,
            floorPrice: Double,
            crackleInAppBid: AdResponse,
            initializedAdapters: List<String>,
            recordRequest: Boolean
        ) {
            try {
                // The listener carries this SSP's position, counts and sequence. scheduleTimeout
                // is false only for a bidder when concurrency is above 1.
                val loadListener = createLoadListener(
                    ssp.name, context, adUnitInfo, adRequestId, listener, bidPrice, isShow, onAdLoadCompleted,
                    sspIndex, sspCount, expectedResponses, crackleInAppBid, biddingDone, sspSequence, retryAttempt,
                    // A parallel bidder's timeout was started before its bid, in loadSsp
                    System.currentTimeMillis(), directAd, adUnitInfo.concurrency == 1 || !ssp.isBidSupported
                )
                val onImpression: () -> Unit = {
                    AdEventTracker.trackImpression(adUnitInfo.id, directAd, context, ssp.name)
                }
                val onRevenue: (Double) -> Unit = { revenue ->
                    AdEventTracker.trackRevenue(revenue, adUnitInfo.id, ssp.name)
                }
                // A direct ad renders from its own markup and ids. Otherwise the in-app bid's data
                // is passed, which for a parallel bidder is the bid just received in loadSsp.
                val renderParams = directAd?.let {
                    listOf(
                        it.adMarkup, it.bidId, it.impressionId,
                        it.dealId, it.creativeId, it.seatId
                    )
                } ?: crackleInAppBid.data
                // Add-on unit ids are looked up only for SSPs that support them for this format.
                val addOnAdUnitIds = if (ssp.isAddOnAdUnitIdSupported(AdFormat.Interstitial)) {
                    SspUnits.addOnAdUnitIds(adUnitInfo, context, ssp, floorPrice)
                } else {
                    emptyMap()
                }
                ssp.loadInterstitialAd(
                    context, sspAdUnitId, loadListener, onImpression, onRevenue, floorPrice, renderParams,
                    addOnAdUnitIds, adUnitInfo.loadTimeout,
                    AdRequest.buildRequestExtras(context, ssp, sspAdUnitId, bidPrice, sspSequence, isShow, initializedAdapters),
                    adUnitInfo.loadOptions, adUnitInfo.id
                )
                // Only requests the caller flags are recorded for RequestThrottle. These are
                // non-bidders on loadSsp's direct path and every bid-backed request from a
                // parallel bidder.
                if (recordRequest) {
                    RequestThrottle.record(ssp.name, adUnitInfo)
                }
                // Tracked after loadInterstitialAd returns, and not tracked if that call throws.
                AdEventTracker.trackSspRequest(adUnitInfo.id, ssp.name, isShow)
            } catch (t: Throwable) {
                ErrorReporter.report(t.stackTraceToString(), "CrackleInterstitialAd_static_Function", "3F")
                if (isShow) onAdLoadCompleted()
            }
        }

        /**
         * Resolves the SSP's unit id, then bids first, loads directly, or records an immediate
         * failure.
         */
        internal fun loadSsp(
            ssp: SSP,
            context: Context,
            adUnitInfo: AdConfig,
            adRequestId: String,
            listener: CrackleAdListener?,
            bidPrice: Double,
            isShow: Boolean,
            onAdLoadCompleted: () -> Unit,
            sspIndex: Int,
            sspCount: Int,
            expectedResponses: Int,
            price: Double,
            crackleInAppBid: AdResponse,
            biddingDone: Boolean,
            sspSequence: String,
            retryAttempt: Int,
            directAd: InHouseAd?
        ) {
            try {
                // With concurrency 1, the auction winner loads with the unit id from its bid. In
                // every other case a unit is looked up at the given price.
                val sspAdUnitId = if (crackleInAppBid.sspName == ssp.name && adUnitInfo.concurrency == 1) {
                    crackleInAppBid.adUnitId
                } else {
                    SspUnits.adUnitIdFor(adUnitInfo, context, ssp, price)
                }
                val format = AdFormat.Interstitial
                val adapters = InitializedSsps.get(context, format)
                // Only SSPs listed in the second element of the initialized pair are loaded, and
                // only when there is a unit id or a direct ad. The first element is passed on as
                // initializedAdapters.
                if (adapters.second.contains(ssp.name) && (sspAdUnitId.isNotEmpty() || directAd != null)) {
                    // In parallel mode a bidder first requests its own bid. A failed bid counts as
                    // this SSP's failure, and a won bid loads with the bid's unit id and price.
                    if (ssp.isBidSupported && adUnitInfo.concurrency != 1) {
                        createLoadListener(
                            ssp.name, context, adUnitInfo, adRequestId, listener, bidPrice, isShow,
                            onAdLoadCompleted, sspIndex, sspCount, expectedResponses, crackleInAppBid, biddingDone,
                            sspSequence, retryAttempt, System.currentTimeMillis(), directAd, true
                        )
                        BidAuctionManager.requestBids(
                            context,
                            listOf(Network(ssp, price)),
                            listOf(format),
                            adUnitInfo,
                            isShow,
                            { _: AdsError ->
                                onSspFailed(
                                    context, adUnitInfo, adRequestId, listener, bidPrice, isShow, onAdLoadCompleted,
                                    sspIndex, sspCount, expectedResponses, crackleInAppBid, biddingDone, sspSequence,
                                    retryAttempt, directAd
                                )
                            },
                            { bid: AdResponse ->
                                requestInterstitial(
                                    ssp, context, adUnitInfo, adRequestId, listener, bidPrice, isShow,
                                    onAdLoadCompleted, sspIndex, sspCount, expectedResponses, biddingDone, sspSequence,
                                    retryAttempt, directAd, bid.adUnitId, bid.price, bid, adapters.first, true
                                )
                            }
                        )
                    } else {
                        // A direct ad's own unit id is used in place of the one looked up.
                        val unitId = directAd?.adUnitId ?: sspAdUnitId
                        requestInterstitial(
                            ssp, context, adUnitInfo, adRequestId, listener, bidPrice, isShow, onAdLoadCompleted,
                            sspIndex, sspCount, expectedResponses, biddingDone, sspSequence, retryAttempt, directAd,
                            unitId, price, crackleInAppBid, adapters.first, !ssp.isBidSupported
                        )
                    }
                } else {
                    // An SSP that cannot be loaded fails at once. With concurrency 1 the cascade
                    // first moves on through onSspTimeout, whose guard depends only on
                    // RequestRegistry because its flag is new, and the failure is then counted.
                    if (adUnitInfo.concurrency == 1) {
                        onSspTimeout(
                            AtomicBoolean(false), ssp.name, context, adUnitInfo, adRequestId, listener, bidPrice,
                            isShow, onAdLoadCompleted, sspIndex, sspCount, expectedResponses, crackleInAppBid,
                            biddingDone, sspSequence, retryAttempt, directAd
                        )
                    }
                    onSspFailed(
                        context, adUnitInfo, adRequestId, listener, bidPrice, isShow, onAdLoadCompleted, sspIndex,
                        sspCount, expectedResponses, crackleInAppBid, biddingDone, sspSequence, retryAttempt, directAd
                    )
                }
            } catch (t: Throwable) {
                ErrorReporter.report(t.stackTraceToString(), "CrackleInterstitialAd_static_Function", "3")
                if (isShow) onAdLoadCompleted()
            }
        }

        /**
         * Builds the load listener for one SSP and, for loads started by a show, the timer that
         * acts when the SSP does not answer.
         */
        internal fun createLoadListener(
            sspName: String,
            context: Context,
            adUnitInfo: AdConfig,
            adRequestId: String,
            listener: CrackleAdListener?,
            bidPrice: Double,
            isShow: Boolean,
            onAdLoadCompleted: () -> Unit,
            sspIndex: Int,
            sspCount: Int,
            expectedResponses: Int,
            crackleInAppBid: AdResponse,
            biddingDone: Boolean,
            sspSequence: String,
            retryAttempt: Int,
            requestStartTime: Long,
            directAd: InHouseAd?,
            scheduleTimeout: Boolean
        ): InterstitialLoadListener {
            // The same flag goes to the timers below and to the returned listener.
            val isAdStatusReturned = AtomicBoolean(false)
            if (isShow) {
                try {
                    // Give up on the SSP when it does not answer within the load timeout
                    if (adUnitInfo.loadTimeout != 0L && directAd == null && scheduleTimeout) {
                        if (adUnitInfo.concurrency == 1) {
                            // A timeout counts as the SSP's failed answer, as in the listener, so the
                            // last SSP's timeout also ends the waterfall.
                            MainThreadRunner.runBackgroundTaskWithDelay({
                                if (!RequestRegistry.isCompleted(adRequestId) && !isAdStatusReturned.getAndSet(true)) {
                                    // The flag given to onSspTimeout is new, because the
                                    // listener's own flag was already claimed in the check above.
                                    onSspTimeout(
                                        AtomicBoolean(false), sspName, context, adUnitInfo, adRequestId, listener, bidPrice,
                                        isShow, onAdLoadCompleted, sspIndex, sspCount, expectedResponses, crackleInAppBid,
                                        biddingDone, sspSequence, retryAttempt, directAd
                                    )
                                    onSspFailed(
                                        context, adUnitInfo, adRequestId, listener, bidPrice, isShow, onAdLoadCompleted,
                                        sspIndex, sspCount, expectedResponses, crackleInAppBid, biddingDone, sspSequence,
                                        retryAttempt, directAd
                                    )
                                }
                            }, adUnitInfo.loadTimeout)
                        } else if (sspIndex == 0) {
                            // In parallel mode only the SSP at index 0 starts a timer. When it
                            // fires, the whole request ends through onWaterfallExhausted instead
                            // of one failure being counted. With a loadTimeout of 3000, the batch
                            // has 3000 ms from when that listener was created.
                            MainThreadRunner.runBackgroundTaskWithDelay({
                                if (!RequestRegistry.isCompleted(adRequestId) && !isAdStatusReturned.getAndSet(true)) {
                                    onWaterfallExhausted(
                                        context, adUnitInfo, adRequestId, listener, bidPrice, isShow,
                                        onAdLoadCompleted, sspIndex, sspCount, expectedResponses, crackleInAppBid,
                                        biddingDone, sspSequence, retryAttempt, directAd
                                    )
                                }
                            }, adUnitInfo.loadTimeout)
                        }
                    }
                } catch (t: Throwable) {
                    ErrorReporter.report(t.stackTraceToString(), "CrackleInterstitialAd_static_Function", "4")
                    // This catch sits inside the isShow branch, so it calls onAdLoadCompleted
                    // without checking the flag again.
                    onAdLoadCompleted()
                }
            }
            return InterstitialLoadListener(
                adRequestId, crackleInAppBid, sspName, isShow, onAdLoadCompleted, isAdStatusReturned, adUnitInfo,
                requestStartTime, context, listener, bidPrice, sspIndex, sspCount, expectedResponses, biddingDone,
                sspSequence, retryAttempt, directAd
            )
        }

        /**
         * The last stop once the cascade has nothing left: a direct-ad fallback first, then
         * possibly a delayed retry.
         */
        internal fun onWaterfallExhausted(
            context: Context,
            adUnitInfo: AdConfig,
            adRequestId: String,
            listener: CrackleAdListener?,
            bidPrice: Double,
            isShow: Boolean,
            onAdLoadCompleted: () -> Unit,
            sspIndex: Int,
            sspCount: Int,
            expectedResponses: Int,
            crackleInAppBid: AdResponse,
            biddingDone: Boolean,
            sspSequence: String,
            retryAttempt: Int,
            directAd: InHouseAd?
        ) {
            try {
                // Fall back to a direct ad served through SSP "13"
                if (directAd == null) {
                    // Only a cascade that is not already serving a direct ad looks for one, so the
                    // fallback runs at most once per pass. The price is the larger of bidPrice and
                    // the floor; 0.5 and 0.8 give 0.8.
                    val fallbackDirectAd = SspUnits.findBackup(adUnitInfo, max(bidPrice, adUnitInfo.floorPrice))
                    if (fallbackDirectAd != null) {
                        val ssp = AdRequest.sspMap["13"]
                        if (ssp != null) {
                            loadSsp(
                                ssp, context, adUnitInfo, adRequestId, listener, bidPrice, isShow, onAdLoadCompleted,
                                sspIndex, sspCount, expectedResponses, max(bidPrice, adUnitInfo.floorPrice),
                                crackleInAppBid, biddingDone, sspSequence, retryAttempt, fallbackDirectAd
                            )
                            // A started fallback skips both the retry and the completion callback,
                            // which later results reach again.
                            return
                        }
                    }
                }
                // A retry needs retry enabled for the unit, an unfinished request and an attempt
                // count under maxRetries. With maxRetries 2, attempts 0 and 1 schedule a retry and
                // attempt 2 does not.
                if (AdRequest.isRetryEnabled(adUnitInfo) &&
                    !RequestRegistry.isCompleted(adRequestId) &&
                    retryAttempt < adUnitInfo.maxRetries
                ) {
                    MainThreadRunner.runBackgroundTaskWithDelay({
                        // The retry reuses the request id but takes the other defaults, so it runs
                        // as a background preload with isShow false and no completion callback. It
                        // is delayed by RetryBackoff for the next attempt number, which is passed
                        // as internalAdId.
                        loadAdWithDefaults(
                            context, adUnitInfo, adRequestId, listener, bidPrice,
                            internalAdId = retryAttempt + 1
                        )
                    }, RetryBackoff.delayFor(retryAttempt + 1))
                }
                // The completion on the show side runs even when a retry is scheduled, since the
                // retry carries no completion callback of its own.
                if (isShow) onAdLoadCompleted()
            } catch (t: Throwable) {
                ErrorReporter.report(t.stackTraceToString(), "CrackleInterstitialAd_static_Function", "7")
                if (isShow) onAdLoadCompleted()
            }
        }
    }
}
