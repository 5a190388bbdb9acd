package tech.jalvalor.core_sdk.ads

import android.app.Activity
import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.BidLossReason
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.core.AdConfig
import tech.jalvalor.core_sdk.core.InHouseAd
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdEventTracker
import tech.jalvalor.core_sdk.core.AdRequest
import tech.jalvalor.core_sdk.core.AdRequestHandler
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
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.core_sdk.ssp.SSP

/**
 * A class to handle Crackle Rewarded Ad.
 * @constructor
 * @param context The context of the application.
 * @param adUnitId The ad unit ID of the Ad.
 * @property bidPrice The AdExchange bidder floor price for the ad.
 * @property cachedAd The cached ad request info.
 * @property adUnitId The ad unit ID of the Ad.
 * @property adUnitInfo The ad unit info of the Ad.
 */
class CrackleRewardedAd @JvmOverloads constructor(
    internal val context: Context,
    private var adUnitId: String? = null
) {

    init {
        CrackleSdk.initialize(context) {}
    }

    /**
     * Property initializers run in declaration order, so SDK initialization is called before this
     * lookup.
     */
    internal var adUnitInfo = AdRequest.getAdUnitInfo(AdFormat.R, adUnitId)

    /**
     * The listener for loading of ad
     */
    var adListener: CrackleAdListener? = null

    /**
     * A listener which is invoked when user `viewed the ad` properly and will receive a reward
     */
    var rewardListener: CrackleUserRewardListener? = null

    /**
     * The cache to store ad request info
     */
    internal var cachedAd: CachedAd? = null

    /**
     * AdExchange bidder floor price for the ad
     */
    internal var bidPrice = 0.0

    /**
     * Method use to check if ad is ready
     * @return true if the ad available else false
     */
    fun isReady(): Boolean {
        // A cached ad that is no longer valid is dropped before every use.
        cachedAd = CachedAdValidator.validate(cachedAd)
        return AdRequestHandler.isReady(cachedAd, adUnitInfo, bidPrice)
    }

    /**
     * Method to fetch the crackle ad
     */
    fun loadAd() {
        // Listener callbacks are always posted to the main thread, including this early failure.
        if (SdkState.isDisabled()) {
            MainThreadRunner.runOnMainThread {
                adListener?.onAdFailedToLoad(AdErrors.noFill)
            }
            return
        }
        // Check if ad is cached
        cachedAd = CachedAdValidator.validate(cachedAd)
        // A valid cached ad is reported as loaded without any request. Its eCPM is passed only
        // when config.sendEcpm is set; otherwise it is 0.0.
        cachedAd?.let { validCachedAd ->
            MainThreadRunner.runOnMainThread {
                adListener?.onAdLoaded(if (AdRequest.sdkConfig.shareEcpm) validCachedAd.adInfo.eCpm else 0.0)
            }
            return
        }
        // This fails with no fill when the current bidPrice is below the floor set for the
        // rewarded format.
        if (FloorPrices.isBelowFloor(AdFormat.R.key, bidPrice)) {
            MainThreadRunner.runOnMainThread {
                adListener?.onAdFailedToLoad(AdErrors.noFill)
            }
            return
        }
        // The ad unit info is read again before each network load, using the current adUnitId.
        adUnitInfo = AdRequest.getAdUnitInfo(AdFormat.R, adUnitId)
        // The request id: the current time in milliseconds, unique in the process.
        val requestId = AdRequest.currentTimestamp()
        AdRequestHandler.requestAd(
            bidPrice,
            requestId,
            LoadAndCacheRewardedAdRef(this),
            LoadAndReturnRewardedAdRef(this),
            RewardedCachedAdSetter(this),
            adUnitInfo,
            adListener
        )
        AdEventTracker.trackLoadRequest(adUnitInfo.id)
    }

    /**
     * Method to destroy the instance upon completion.
     */
    fun releaseInstance() {
        // adUnitInfo is kept; only the listeners, id, cache and price are reset.
        adListener = null
        rewardListener = null
        adUnitId = null
        cachedAd = null
        bidPrice = 0.0
    }

    /**
     * Method to set floor prices to the ad.
     * @param floorPrice: value of floor price set to the ad.
     */
    fun sfp(floorPrice: Double) {
        // The floor is registered for the rewarded format as a whole and also kept as this
        // instance's bidPrice.
        FloorPrices.add(AdFormat.R.key, floorPrice)
        this.bidPrice = floorPrice
    }


    /**
     * Method to show the rewarded ad.
     * @param activity: context of the activity.
     */
    fun showAd(activity: Activity) {
        cachedAd = CachedAdValidator.validate(cachedAd)
        AdRequestHandler.showAd(
            activity, cachedAd, adUnitInfo, bidPrice, adListener,
            this::loadAndCacheAd
        ) { ssp, cacheAd ->
            val timeOutListener = createRequestTracker(
                cacheAd.sspName,
                activity,
                cacheAd.adConfig,
                AdTimestamp.currentTimestamp(AdRequest),
                adListener,
                rewardListener,
                bidPrice,
                true,
                {},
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
            )
            ssp.showRewardedAd(
                activity,
                cacheAd.ad,
                timeOutListener,
                UserRewardCallback(rewardListener),
                RewardedAdReportTask(this, cacheAd),
                RevenueReporter(cacheAd),
                adUnitInfo.showOptions
            )
            // The shown ad is cleared, so isReady and loadAd no longer report it.
            cachedAd = null
        }
    }

    /**
     * Method to load and cache a new ad
     */
    private fun loadAndCacheAd() {
        // This gets a fresh request id and is not a manual refresh.
        requestAd(
            context,
            adUnitInfo,
            adRequestId = AdTimestamp.currentTimestamp(AdRequest),
            adListener = adListener,
            rewardListener = rewardListener,
            bidPrice = bidPrice
        )
    }

    /**
     * Loads an ad for the given request, unless that request already failed.
     * @param requestId the id of the ad request
     */
    fun loadAdForRequest(requestId: String) {
        // A request that already failed reports no fill, unless its result has already been
        // handled.
        if (RequestRegistry.isSeen(requestId)) {
            if (!RequestRegistry.markHandled(requestId)) return
            MainThreadRunner.runOnMainThread {
                adListener?.onAdFailedToLoad(AdErrors.noFill)
            }
            return
        }
        // This runs as a manual refresh. When loading ends, the registry load is started with the
        // same requestId.
        requestAd(
            context,
            adUnitInfo,
            requestId,
            adListener,
            rewardListener,
            bidPrice,
            true,
            {
                AdRequestHandler.requestAd(
                    bidPrice,
                    requestId,
                    LoadAndCacheRewardedAdRef(this),
                    LoadAndReturnRewardedAdRef(this),
                    RewardedCachedAdSetter(this),
                    adUnitInfo,
                    adListener
                )
            }
        )
    }

    /**
     * Method to send Loss Notice for Rewarded Ad
     */
    @JvmOverloads
    fun sendLossNotice(winBidPrice: Double = 0.0) {
        sendLossNotice(BidLossReason.LostToHigherBid, winBidPrice)
    }

    /**
     * Method to send Loss Notice for Rewarded Ad
     */
    fun sendLossNotice(bidLossReason: BidLossReason, winBidPrice: Double) {
        // The instance is released after the notice, so listeners, id, cache and price are all
        // cleared. A null adUnitId is sent as an empty string.
        cachedAd = CachedAdValidator.validate(cachedAd)
        BidNotifier.sendLoss(AdFormat.R, adUnitId ?: "", winBidPrice, cachedAd)
        releaseInstance()
    }

    /**
     * Method to send Loss Notice for Rewarded Ad
     */
    fun sendLossNotice(bidLossReason: BidLossReason) {
        sendLossNotice(bidLossReason, 0.0)
    }

    /**
     * Method to send Win Notice for Rewarded Ad
     */
    fun sendWinNotice() {
        BidNotifier.sendWin(AdFormat.R, adUnitId ?: "", bidPrice, cachedAd)
    }


    /**
     * Method set AdExchange bidder price
     * @param bidPrice the bidder price, raised by 0.01
     */
    fun sendBidPrice(bidPrice: Double) {
        // The stored price is raised by 0.01; for example, 1.50 becomes 1.51.
        this.bidPrice = bidPrice + 0.01
    }

    /**
     * Method to set CrackleAdListener to the rewarded ad
     * @param listener CrackleAdListener
     */
    fun setListener(listener: CrackleAdListener) {
        adListener = listener
    }

    /**
     * Method to set CrackleUserRewardListener to the rewarded ad
     * @param listener CrackleUserRewardListener
     */
    fun setRewardedListener(listener: CrackleUserRewardListener) {
        rewardListener = listener
    }

    companion object {
        /**
         * This is shared by every rewarded instance and handed to LoadCoordinator.start.
         */
        val adLoadInProgress = AtomicBoolean(false)

        /**
         * Method to request the ad from SSPs
         * @param context The context from which the ad is being requested.
         * @param adUnitInfo The ad unit info of the ad.
         * @param adRequestId The id of the ad request.
         * @param adListener The listener for loading of ad.
         * @param rewardListener The listener which is invoked when user `viewed the ad` properly and will receive a reward.
         * @param bidPrice The AdExchange bidder floor price for the ad.
         * @param isManualRefresh True if onAdLoadCompleted is to be invoked when loading ends.
         * @param onAdLoadCompleted Callback to be invoked when the ad load is completed.
         */
        @Suppress("SameParameterValue")
        fun requestAd(
            context: Context,
            adUnitInfo: AdConfig,
            adRequestId: String = AdTimestamp.currentTimestamp(AdRequest),
            adListener: CrackleAdListener? = null,
            rewardListener: CrackleUserRewardListener? = null,
            bidPrice: Double = 0.0,
            isManualRefresh: Boolean = false,
            onAdLoadCompleted: () -> Unit = {},
            retryCount: Int = 0,
        ) {
            // Each step catches every Throwable and reports it with its own code. In manual
            // refresh it also calls onAdLoadCompleted, so the caller is not left waiting.
            try {
                val retryOnErrorCallback = RewardedAdLoadLambda(
                    context, adUnitInfo, adListener, rewardListener, bidPrice, retryCount
                )
                val loadAndCacheRef = RewardedAdFailureCallback(
                    context, adUnitInfo, adRequestId, adListener, rewardListener,
                    bidPrice, isManualRefresh, onAdLoadCompleted, retryCount
                )
                LoadCoordinator.start(
                    adUnitInfo,
                    isManualRefresh,
                    adLoadInProgress,
                    onAdLoadCompleted,
                    retryOnErrorCallback,
                    loadAndCacheRef
                )
                AdEventTracker.trackLoadStart(adUnitInfo.id)
            } catch (e: Throwable) {
                ErrorReporter.report(e.stackTraceToString(), "CrackleRewardedAd_static_Function", "1")
                if (isManualRefresh) {
                    onAdLoadCompleted()
                }
            }
        }

        /**
         * Moves on from the current SSP once, unless the request has already finished.
         */
        fun retryWithNextSsp(
            isAdStatusReturned: AtomicBoolean,
            currentSsp: String,
            context: Context,
            adUnitInfo: AdConfig,
            adRequestId: String,
            adListener: CrackleAdListener?,
            rewardListener: CrackleUserRewardListener?,
            bidPrice: Double,
            isManualRefresh: Boolean,
            onAdLoadCompleted: () -> Unit,
            index: Int,
            length: Int,
            nextSspListSize: Int,
            crackleInAppBid: AdResponse,
            isBidPriceExceedFloor: Boolean,
            sspSequence: String,
            retryCount: Int,
            inHouseAd: InHouseAd?
        ) {
            try {
                if (RequestRegistry.isCompleted(adRequestId)) return
                // Only the first caller to set this flag goes on. The listener and the timeout
                // task built in createRequestTracker claim their shared flag before they call
                // here, so a late timeout and a load callback never both move the request forward.
                if (isAdStatusReturned.getAndSet(true)) return
                // In manual refresh, a valid in-app bid from another SSP is loaded at once instead
                // of going further down the list. If sspMap has no entry for that SSP, nothing
                // more happens here.
                if (isManualRefresh && InAppBids.isValid(crackleInAppBid) && crackleInAppBid.sspName != currentSsp) {
                    AdRequest.sspMap[crackleInAppBid.sspName]?.let {
                        loadSspAd(
                            it,
                            context,
                            adUnitInfo,
                            adRequestId,
                            adListener,
                            rewardListener,
                            bidPrice,
                            true,
                            onAdLoadCompleted,
                            index,
                            length,
                            nextSspListSize,
                            crackleInAppBid.price,
                            crackleInAppBid,
                            isBidPriceExceedFloor,
                            sspSequence,
                            retryCount,
                            inHouseAd
                        )
                    }
                } else if (index < length - 1) {
                    loadSspList(
                        context,
                        adUnitInfo,
                        adRequestId,
                        adListener,
                        rewardListener,
                        bidPrice,
                        isManualRefresh,
                        onAdLoadCompleted,
                        0,
                        index + 1,
                        InAppBids.without(crackleInAppBid, currentSsp),
                        isBidPriceExceedFloor,
                        AdErrors.internalError,
                        retryCount
                    )
                } else if (InAppBids.isValid(crackleInAppBid) && crackleInAppBid.sspName != currentSsp) {
                    AdRequest.sspMap[crackleInAppBid.sspName]?.let {
                        loadSspAd(
                            it,
                            context,
                            adUnitInfo,
                            adRequestId,
                            adListener,
                            rewardListener,
                            bidPrice,
                            isManualRefresh,
                            onAdLoadCompleted,
                            index,
                            length,
                            nextSspListSize,
                            crackleInAppBid.price,
                            crackleInAppBid,
                            isBidPriceExceedFloor,
                            sspSequence,
                            retryCount,
                            inHouseAd
                        )
                    }
                }
            } catch (e: Throwable) {
                ErrorReporter.report(e.stackTraceToString(), "CrackleRewardedAd_static_Function", "5")
                if (isManualRefresh) {
                    onAdLoadCompleted()
                }
            }
        }

        /**
         * Counts the SSP responses of a request and goes on once all SSPs of the round have answered.
         */
        fun checkAndLoadAd(
            context: Context,
            adUnitInfo: AdConfig,
            adRequestId: String,
            adListener: CrackleAdListener?,
            rewardListener: CrackleUserRewardListener?,
            bidPrice: Double,
            isManualRefresh: Boolean,
            onAdLoadCompleted: () -> Unit,
            index: Int,
            length: Int,
            nextSspListSize: Int,
            crackleInAppBid: AdResponse,
            isBidPriceExceedFloor: Boolean,
            sspSequence: String,
            retryCount: Int,
            inHouseAd: InHouseAd?
        ) {
            try {
                ResponseCounter.increment(adRequestId)
                // The round is over once this many SSPs have answered. In waterfall mode that is
                // the whole next list; in parallel mode it is capped at parallelCount. For
                // example, nextSspListSize 5 and parallelCount 3 give 3.
                val sspCount = if (adUnitInfo.concurrency == 1) nextSspListSize
                else nextSspListSize.coerceAtMost(adUnitInfo.concurrency)

                if (ResponseCounter.count(adRequestId) == sspCount) {
                    // The counter is cleared before going on, so the next round for the same
                    // adRequestId counts up from zero again.
                    ResponseCounter.reset(adRequestId)
                    requestAdInternal(
                        context,
                        adUnitInfo,
                        adRequestId,
                        adListener,
                        rewardListener,
                        bidPrice,
                        isManualRefresh,
                        onAdLoadCompleted,
                        index,
                        length,
                        nextSspListSize,
                        crackleInAppBid,
                        isBidPriceExceedFloor,
                        sspSequence,
                        retryCount,
                        inHouseAd
                    )
                }
            } catch (e: Throwable) {
                ErrorReporter.report(e.stackTraceToString(), "CrackleRewardedAd_static_Function", "6")
                if (isManualRefresh) {
                    onAdLoadCompleted()
                }
            }
        }

        /**
         * Method to request the ad from a list of SSPs
         * @param context The context from which the ad is being requested.
         * @param adUnitInfo The ad unit info of the ad.
         * @param adRequestId The adRequestId for the current ad request.
         * @param adListener The listener for loading of ad.
         * @param rewardListener The listener which is invoked when user `viewed the ad` properly and will receive a reward.
         * @param bidPrice The AdExchange bidder floor price for the ad.
         * @param isManualRefresh True if onAdLoadCompleted is to be invoked when loading ends.
         * @param onAdLoadCompleted Callback to be invoked when the ad load is completed.
         * @param attempt How often no SSP was available so far
         * @param index The index of the next SSP in the sorted list
         */
        fun loadSspList(
            context: Context,
            adUnitInfo: AdConfig,
            adRequestId: String,
            adListener: CrackleAdListener?,
            rewardListener: CrackleUserRewardListener?,
            bidPrice: Double,
            isManualRefresh: Boolean,
            onAdLoadCompleted: () -> Unit,
            attempt: Int,
            index: Int,
            crackleInAppBid: AdResponse,
            isBidPriceExceedFloor: Boolean,
            adsError: AdsError,
            retryCount: Int
        ) {
            // An SSP is kept only if it is listed for this ad unit, supports rewarded ads or
            // bidding, and is eligible at the highest of bidPrice, the in-app bid price and the
            // floor price. It must also not be throttled. For example, bidPrice 1.2, bid 0.8 and
            // floor 1.0 give 1.2.
            try {
                // "13" is left out here, it only serves in-house ads
                val availableSsps = AdRequest.sspMap.entries.filter { (key, _) ->
                    adUnitInfo.enabledSsps.items.contains(key) && key != "13"
                }.filter { (_, ssp) ->
                    ssp.isRewardedSupported
                            || ssp.isBidSupported
                }.filter { (_, ssp) ->
                    SspUnits.isEligible(
                        adUnitInfo,
                        context,
                        ssp,
                        max(
                            bidPrice,
                            max(
                                crackleInAppBid.price,
                                adUnitInfo.floorPrice
                            )
                        )
                    )
                }.filter { (key, _) ->
                    !RequestThrottle.isThrottled(key, adUnitInfo)
                }

                if (availableSsps.isNotEmpty()) {
                    // In waterfall mode, bidding SSPs are asked before the waterfall, in one
                    // batch. Both callbacks come back into loadSspList with isBidPriceExceedFloor
                    // set to true, so this branch runs at most once per pass. A winning bid comes
                    // back as the new crackleInAppBid; an error keeps the old bid and carries the
                    // error along.
                    if (adUnitInfo.concurrency == 1 && !isBidPriceExceedFloor) { // Bidding SSPs are asked first
                        val bidderAdInfoList = availableSsps
                            .filter { (_, ssp) -> ssp.isBidSupported }
                            .map { (_, ssp) -> ssp }.toMutableList()
                        if (bidderAdInfoList.isNotEmpty()) {
                            val bidNetworks = SspRanker.rank(
                                bidderAdInfoList,
                                adUnitInfo,
                                "",
                                crackleInAppBid,
                                bidPrice
                            )
                            BidAuctionManager.requestBids(
                                context,
                                bidNetworks,
                                listOf(AdFormat.R),
                                adUnitInfo,
                                isManualRefresh,
                                { error: AdsError ->
                                    loadSspList(
                                        context, adUnitInfo, adRequestId, adListener, rewardListener,
                                        bidPrice, isManualRefresh, onAdLoadCompleted,
                                        attempt, index, crackleInAppBid,
                                        true, error, retryCount
                                    )
                                },
                                { bid: AdResponse ->
                                    loadSspList(
                                        context, adUnitInfo, adRequestId, adListener, rewardListener,
                                        bidPrice, isManualRefresh, onAdLoadCompleted,
                                        attempt, index, bid,
                                        true, adsError, retryCount
                                    )
                                })
                            // The waterfall is not started here; it is started by the bid
                            // callback's re-entry.
                            return
                        }
                    }
                    //Sort SSP List
                    val sspInfoList = if (adUnitInfo.concurrency == 1) {
                        availableSsps
                            .filter { (_, ssp) -> !ssp.isBidSupported }
                            .map { (_, ssp) -> ssp }.toMutableList()
                    } else {
                        availableSsps.map { it.value }.toMutableList()
                    }
                    val sortedSspInfoList =
                        SspRanker.rank(
                            sspInfoList,
                            adUnitInfo,
                            adRequestId,
                            crackleInAppBid,
                            bidPrice
                        )
                    val newListSspSequence: String
                    // The waterfall sequence is the in-app bid's SSP name, then the sorted
                    // waterfall names, then the remaining bidders other than the winner, all
                    // joined with no separator. In parallel mode the names are sorted
                    // alphabetically, so the string does not depend on sort order.
                    if (adUnitInfo.concurrency == 1) {
                        val filteredSspMap = availableSsps
                            .filter { (_, ssp) -> ssp.isBidSupported && ssp.name != crackleInAppBid.sspName }
                            .map { it.value }.toMutableList()
                        val sspSequenceListBuilder = StringBuilder()
                        sspSequenceListBuilder.append(crackleInAppBid.sspName)
                        sortedSspInfoList.forEach { sspSequenceListBuilder.append(it.ssp.name) }
                        filteredSspMap.forEach { sspSequenceListBuilder.append(it.name) }
                        newListSspSequence = sspSequenceListBuilder.toString()
                    } else {
                        newListSspSequence = sortedSspInfoList
                            .sortedBy { it.ssp.name }
                            .joinToString("") { it.ssp.name }
                    }
                    // The in-app bid's SSP counts as one extra slot whenever it has a name. For
                    // example, 4 sorted SSPs plus a bid give 5.
                    val newListNextSspListSize =
                        sortedSspInfoList.size + if (crackleInAppBid.sspName.isNotEmpty()) 1 else 0

                    // This starts up to parallelCount SSPs from index on, and getOrNull skips
                    // slots past the end. For example, with size 5, index 3 and parallelCount 3,
                    // only 3 and 4 are loaded.
                    if (index < sortedSspInfoList.size) {
                        // Load the next parallelCount SSPs at once
                        val internalCycle = adUnitInfo.concurrency + index
                        for (i in index until internalCycle) {
                            val network = sortedSspInfoList.getOrNull(i) ?: continue
                            loadSspAd(
                                network.ssp, context, adUnitInfo, adRequestId, adListener, rewardListener,
                                bidPrice, isManualRefresh, onAdLoadCompleted, i, sortedSspInfoList.size,
                                newListNextSspListSize, network.floor, crackleInAppBid, isBidPriceExceedFloor,
                                newListSspSequence, retryCount, null
                            )
                        }
                        return
                    }
                    // Once the sorted list is used up, the in-app bid's SSP is tried last, but
                    // only if it is still among the available SSPs.
                    if (InAppBids.isValid(crackleInAppBid)) {
                        availableSsps.firstOrNull { (key, _) ->
                            key == crackleInAppBid.sspName
                        }?.let { entry ->
                            loadSspAd(
                                entry.value, context,
                                adUnitInfo, adRequestId, adListener, rewardListener,
                                bidPrice, isManualRefresh, onAdLoadCompleted, index,
                                sortedSspInfoList.size, newListNextSspListSize, crackleInAppBid.price,
                                crackleInAppBid, isBidPriceExceedFloor, newListSspSequence, retryCount, null
                            )
                            return
                        }
                    }
                    // Nothing is left to try, so this goes on to the in-house ad step or to
                    // auto retry, with an empty sequence.
                    requestAdInternal(
                        context, adUnitInfo, adRequestId, adListener, rewardListener,
                        bidPrice, isManualRefresh, onAdLoadCompleted, index,
                        sortedSspInfoList.size, newListNextSspListSize, crackleInAppBid,
                        isBidPriceExceedFloor, "", retryCount, null
                    )
                    return
                }
                // When no SSP is available, the list is checked once more after 200 ms. After that
                // it ends with a length and next-list size of 0.
                if (attempt < 1) {
                    MainThreadRunner.runBackgroundTaskWithDelay({
                        loadSspList(
                            context, adUnitInfo, adRequestId, adListener, rewardListener, bidPrice,
                            isManualRefresh, onAdLoadCompleted, attempt + 1, index, crackleInAppBid,
                            isBidPriceExceedFloor, adsError, retryCount
                        )
                    }, 200L)
                } else {
                    requestAdInternal(
                        context, adUnitInfo, adRequestId, adListener, rewardListener, bidPrice,
                        isManualRefresh, onAdLoadCompleted, index, 0, 0, crackleInAppBid,
                        isBidPriceExceedFloor, "", retryCount, null
                    )
                }
            } catch (e: Throwable) {
                ErrorReporter.report(e.stackTraceToString(), "CrackleRewardedAd_static_Function", "2")
                if (isManualRefresh) {
                    onAdLoadCompleted()
                }
            }
        }

        /**
         * Method to load the ad from the SSP
         * @param ssp The SSP from which the ad is being requested.
         * @param context The context from which the ad is being requested.
         * @param adUnitInfo The ad unit info of the ad.
         * @param adRequestId The adRequestId for the current ad request.
         * @param adListener The listener for loading of ad.
         * @param rewardListener The listener which is invoked when user `viewed the ad` properly and will receive a reward.
         * @param bidPrice The AdExchange bidder floor price for the ad.
         * @param isManualRefresh True if onAdLoadCompleted is to be invoked when loading ends.
         * @param onAdLoadCompleted Callback to be invoked when the ad load is completed.
         * @param index The current index of the SSP list.
         * @param length The size of the SSP list.
         * @param nextSspListSize The size of the next SSP list.
         * @param sspPrice The price of the SSP.
         */
        fun loadSspAd(
            ssp: SSP,
            context: Context,
            adUnitInfo: AdConfig,
            adRequestId: String,
            adListener: CrackleAdListener?,
            rewardListener: CrackleUserRewardListener?,
            bidPrice: Double,
            isManualRefresh: Boolean,
            onAdLoadCompleted: () -> Unit,
            index: Int,
            length: Int,
            nextSspListSize: Int,
            sspPrice: Double,
            crackleInAppBid: AdResponse,
            isBidPriceExceedFloor: Boolean,
            sspSequence: String,
            retryCount: Int,
            inHouseAd: InHouseAd?
        ) {
            try {
                // In waterfall mode, the SSP that won the in-app bid is loaded with the bid's own
                // ad unit id. Every other SSP uses the configured id for sspPrice.
                val listedSspBidId = if (crackleInAppBid.sspName == ssp.name && adUnitInfo.concurrency == 1) {
                    crackleInAppBid.adUnitId
                } else {
                    SspUnits.adUnitIdFor(
                        adUnitInfo,
                        context,
                        ssp,
                        sspPrice
                    )
                }

                // The second list holds the allowed SSP names. The first is passed on as
                // listForUnsupportedObject.
                val bidderInfoPair = InitializedSsps.get(context, AdFormat.R)
                val bidderInfoList = bidderInfoPair.first
                val allowedBidderList = bidderInfoPair.second

                // An SSP is used only if it is in the allowed bidder list and has either an ad
                // unit id or an in-house ad.
                if (allowedBidderList.contains(ssp.name)
                    && (listedSspBidId.isNotEmpty() || inHouseAd != null)
                ) {
                    // In parallel mode, each bidding SSP bids on its own. Only the timeout
                    // scheduled by this tracker matters here; the listener it returns is not
                    // passed on. A bid error counts as an answer for the round.
                    if (ssp.isBidSupported && adUnitInfo.concurrency != 1) {
                        createRequestTracker(
                            ssp.name, context, adUnitInfo, adRequestId,
                            adListener, rewardListener, bidPrice, isManualRefresh, onAdLoadCompleted,
                            index, length, nextSspListSize, crackleInAppBid, isBidPriceExceedFloor,
                            sspSequence, retryCount, System.currentTimeMillis(), inHouseAd, true
                        )
                        BidAuctionManager.requestBids(
                            context,
                            listOf(Network(ssp, sspPrice)),
                            listOf(AdFormat.R),
                            adUnitInfo,
                            isManualRefresh,
                            { _: AdsError ->
                                checkAndLoadAd(
                                    context, adUnitInfo, adRequestId, adListener, rewardListener,
                                    bidPrice, isManualRefresh, onAdLoadCompleted, index,
                                    length, nextSspListSize, crackleInAppBid,
                                    isBidPriceExceedFloor, sspSequence, retryCount, inHouseAd
                                )
                            },
                            { bid: AdResponse ->
                                loadAdFromSsp(
                                    ssp, context, adUnitInfo, adRequestId, adListener,
                                    rewardListener, bidPrice, isManualRefresh, onAdLoadCompleted, index,
                                    length, nextSspListSize, isBidPriceExceedFloor,
                                    sspSequence, retryCount, inHouseAd, bid.adUnitId, bid.price, bid,
                                    bidderInfoList, true
                                )
                            })
                    } else {
                        // An in-house ad's ad unit id takes precedence over the listed one.
                        val sspAdUnitId =
                            inHouseAd?.adUnitId ?: listedSspBidId
                        loadAdFromSsp(
                            ssp, context, adUnitInfo, adRequestId, adListener, rewardListener,
                            bidPrice, isManualRefresh, onAdLoadCompleted,
                            index, length, nextSspListSize, isBidPriceExceedFloor,
                            sspSequence, retryCount, inHouseAd, sspAdUnitId, sspPrice,
                            crackleInAppBid, bidderInfoList, !ssp.isBidSupported
                        )
                    }
                } else {
                    // A skipped SSP moves waterfall mode on at once, with a fresh flag so the
                    // guard passes. In both modes it is also counted as an answer for the round.
                    if (adUnitInfo.concurrency == 1) {
                        retryWithNextSsp(
                            AtomicBoolean(false),
                            ssp.name,
                            context,
                            adUnitInfo,
                            adRequestId,
                            adListener,
                            rewardListener,
                            bidPrice,
                            isManualRefresh,
                            onAdLoadCompleted,
                            index,
                            length,
                            nextSspListSize,
                            crackleInAppBid,
                            isBidPriceExceedFloor,
                            sspSequence,
                            retryCount,
                            inHouseAd
                        )
                    }
                    checkAndLoadAd(
                        context,
                        adUnitInfo,
                        adRequestId,
                        adListener,
                        rewardListener,
                        bidPrice,
                        isManualRefresh,
                        onAdLoadCompleted,
                        index,
                        length,
                        nextSspListSize,
                        crackleInAppBid,
                        isBidPriceExceedFloor,
                        sspSequence,
                        retryCount,
                        inHouseAd
                    )
                }
            } catch (e: Throwable) {
                ErrorReporter.report(e.stackTraceToString(), "CrackleRewardedAd_static_Function", "3")
                if (isManualRefresh) {
                    onAdLoadCompleted()
                }
            }
        }

        internal fun createRequestTracker(
            ssp: String,
            context: Context,
            adUnitInfo: AdConfig,
            adRequestId: String,
            adListener: CrackleAdListener?,
            rewardListener: CrackleUserRewardListener?,
            bidPrice: Double,
            isManualRefresh: Boolean,
            onAdLoadCompleted: () -> Unit,
            index: Int,
            length: Int,
            nextSspListSize: Int,
            crackleInAppBid: AdResponse,
            isBidPriceExceedFloor: Boolean,
            sspSequence: String,
            retryCount: Int,
            currentTimeStamp: Long,
            inHouseAd: InHouseAd?,
            shouldTrackRequest: Boolean
        ): RewardedAdListener {
            // This is shared by the timeout task and the returned listener; whichever sets it
            // first wins.
            val status = AtomicBoolean(false)
            if (isManualRefresh) {
                try {
                    // No timeout for in-house ads, nor where the caller asks for none
                    if (adUnitInfo.loadTimeout != 0L && inHouseAd == null && shouldTrackRequest) {
                        // In waterfall mode, every SSP gets its own timer that moves on to the
                        // next SSP and counts the SSP as answered, as a failure does. In parallel
                        // mode, only the index-0 request schedules one timer for the whole round.
                        if (adUnitInfo.concurrency == 1) {
                            MainThreadRunner.runBackgroundTaskWithDelay({
                                if (!RequestRegistry.isCompleted(adRequestId) && !status.getAndSet(true)) {
                                    retryWithNextSsp(
                                        AtomicBoolean(false),
                                        ssp, context, adUnitInfo, adRequestId, adListener,
                                        rewardListener, bidPrice, isManualRefresh, onAdLoadCompleted,
                                        index, length, nextSspListSize, crackleInAppBid,
                                        isBidPriceExceedFloor, sspSequence, retryCount, inHouseAd
                                    )
                                    checkAndLoadAd(
                                        context, adUnitInfo, adRequestId, adListener, rewardListener,
                                        bidPrice, isManualRefresh, onAdLoadCompleted, index,
                                        length, nextSspListSize, crackleInAppBid,
                                        isBidPriceExceedFloor, sspSequence, retryCount, inHouseAd
                                    )
                                }
                            }, adUnitInfo.loadTimeout)
                        } else if (index == 0) {
                            MainThreadRunner.runBackgroundTaskWithDelay({
                                onAdRequestTimeout(
                                    adRequestId, status, context, adUnitInfo, adListener,
                                    rewardListener, bidPrice, isManualRefresh,
                                    onAdLoadCompleted, index, length,
                                    nextSspListSize, crackleInAppBid, isBidPriceExceedFloor,
                                    sspSequence, retryCount, inHouseAd
                                )
                            }, adUnitInfo.loadTimeout)
                        }
                    }
                } catch (e: Throwable) {
                    ErrorReporter.report(e.stackTraceToString(), "CrackleRewardedAd_static_Function", "4")
                    // This is called regardless of the error's cause; the block runs only in
                    // manual refresh.
                    onAdLoadCompleted()
                }
            }
            return RewardedAdListener(
                adRequestId, crackleInAppBid, ssp, isManualRefresh, onAdLoadCompleted, status,
                adUnitInfo, currentTimeStamp, context, adListener, rewardListener, bidPrice,
                index, length, nextSspListSize, isBidPriceExceedFloor, sspSequence,
                retryCount, inHouseAd
            )
        }

        @Suppress("SameParameterValue", "CanBeParameter")
        fun loadAdFromSsp(
            ssp: SSP,
            context: Context,
            adUnitInfo: AdConfig,
            adRequestId: String,
            adListener: CrackleAdListener?,
            rewardListener: CrackleUserRewardListener?,
            bidPrice: Double,
            isManualRefresh: Boolean,
            onAdLoadCompleted: () -> Unit,
            index: Int,
            length: Int,
            nextSspListSize: Int,
            isBidPriceExceedFloor: Boolean,
            sspSequence: String,
            retryCount: Int,
            inHouseAd: InHouseAd?,
            listedSspBidId: String,
            sspPrice: Double,
            crackleInAppBid: AdResponse,
            listForUnsupportedObject: List<String>,
            shouldTrackRequest: Boolean
        ) {
            try {
                val timeOutListener =
                    createRequestTracker(
                        ssp.name,
                        context,
                        adUnitInfo,
                        adRequestId,
                        adListener,
                        rewardListener,
                        bidPrice,
                        isManualRefresh,
                        onAdLoadCompleted,
                        index,
                        length,
                        nextSspListSize,
                        crackleInAppBid,
                        isBidPriceExceedFloor,
                        sspSequence,
                        retryCount,
                        System.currentTimeMillis(),
                        inHouseAd,
                        // A parallel bidder's timeout was started before its bid, in loadSspAd
                        adUnitInfo.concurrency == 1 || !ssp.isBidSupported
                    )
                // In-house ad fields are passed in a fixed order: markup, bid id, impression
                // id, deal id, creative id and seat id. Without an in-house ad, the in-app bid's
                // params are used.
                val bidParams = inHouseAd?.let {
                    listOf(it.adMarkup, it.bidId, it.impressionId, it.dealId, it.creativeId, it.seatId)
                } ?: crackleInAppBid.data
                ssp.loadRewardedAd(
                    context,
                    listedSspBidId,
                    timeOutListener,
                    { AdEventTracker.trackImpression(adUnitInfo.id, inHouseAd, context, ssp.name) },
                    { price: Double ->
                        AdEventTracker.trackRevenue(price, adUnitInfo.id, ssp.name)
                    },
                    sspPrice,
                    bidParams,
                    if (ssp.isAddOnAdUnitIdSupported(AdFormat.R)) {
                        SspUnits.addOnAdUnitIds(adUnitInfo, context, ssp, sspPrice)
                    } else emptyMap(),
                    adUnitInfo.loadTimeout,
                    AdRequest.buildRequestExtras(
                        context,
                        ssp,
                        listedSspBidId,
                        bidPrice,
                        sspSequence,
                        isManualRefresh,
                        listForUnsupportedObject
                    ),
                    adUnitInfo.loadOptions,
                    adUnitInfo.id
                )
                // Only tracked requests count toward SspRequestLimiter throttling.
                if (shouldTrackRequest) {
                    RequestThrottle.record(ssp.name, adUnitInfo)
                }
                AdEventTracker.trackSspRequest(adUnitInfo.id, ssp.name, isManualRefresh)
            } catch (e: Throwable) {
                ErrorReporter.report(
                    e.stackTraceToString(),
                    "CrackleRewardedAd_static_Function",
                    "3F"
                )
                if (isManualRefresh) {
                    onAdLoadCompleted()
                }
            }
        }

        private fun onAdRequestTimeout(
            adRequestId: String,
            isAdStatusReturned: AtomicBoolean,
            context: Context,
            adUnitInfo: AdConfig,
            adListener: CrackleAdListener?,
            rewardListener: CrackleUserRewardListener?,
            bidPrice: Double,
            isManualRefresh: Boolean,
            onAdLoadCompleted: () -> Unit,
            index: Int,
            length: Int,
            nextSspListSize: Int,
            crackleInAppBid: AdResponse,
            isBidPriceExceedFloor: Boolean,
            sspSequence: String,
            retryCount: Int,
            inHouseAd: InHouseAd?
        ) {
            // Same guards as retryWithNextSsp. A parallel-round timeout skips the remaining SSPs
            // and goes straight to the in-house ad or retry.
            if (RequestRegistry.isCompleted(adRequestId)) return
            if (isAdStatusReturned.getAndSet(true)) return
            requestAdInternal(
                context,
                adUnitInfo,
                adRequestId,
                adListener,
                rewardListener,
                bidPrice,
                isManualRefresh,
                onAdLoadCompleted,
                index,
                length,
                nextSspListSize,
                crackleInAppBid,
                isBidPriceExceedFloor,
                sspSequence,
                retryCount,
                inHouseAd
            )
        }

        fun requestAdInternal(
            context: Context,
            adUnitInfo: AdConfig,
            adRequestId: String,
            adListener: CrackleAdListener?,
            rewardListener: CrackleUserRewardListener?,
            bidPrice: Double,
            isManualRefresh: Boolean,
            onAdLoadCompleted: () -> Unit,
            index: Int,
            length: Int,
            nextSspListSize: Int,
            crackleInAppBid: AdResponse,
            isBidPriceExceedFloor: Boolean,
            sspSequence: String,
            retryCount: Int,
            inHouseAd: InHouseAd?
        ) {
            try {
                // The in-house ad is tried at most once per chain. Its load carries a non-null
                // inHouseAd, so reaching this step again skips straight to retry. SSP "13"
                // serves in-house ads; if sspMap lacks it, this falls through.
                if (inHouseAd == null) {
                    val backup = SspUnits.findBackup(
                        adUnitInfo,
                        max(
                            bidPrice,
                            adUnitInfo.floorPrice
                        )
                    )
                    if (backup != null) {
                        AdRequest.sspMap["13"]?.let { ssp ->
                            loadSspAd(
                                ssp,
                                context,
                                adUnitInfo,
                                adRequestId,
                                adListener,
                                rewardListener,
                                bidPrice,
                                isManualRefresh,
                                onAdLoadCompleted,
                                index, length, nextSspListSize,
                                max(bidPrice, adUnitInfo.floorPrice), crackleInAppBid,
                                isBidPriceExceedFloor, sspSequence, retryCount,
                                backup
                            )
                            return
                        }
                    }
                }
                // Auto retry goes on while retryCount is below maxRetryCount and the request is
                // not finished. For example, with maxRetryCount 2, retries run with counts 1 and
                // 2, and then stop.
                if (AdRequest.isRetryEnabled(adUnitInfo) && !RequestRegistry.isCompleted(adRequestId)
                    && retryCount < adUnitInfo.maxRetries
                ) {
                    MainThreadRunner.runBackgroundTaskWithDelay({
                        retryLoad(
                            context, adUnitInfo, adRequestId, adListener,
                            rewardListener, bidPrice, retryCount
                        )
                    }, RetryBackoff.delayFor(retryCount + 1))
                }
                // The caller is told the load has ended even when a retry has been scheduled.
                if (isManualRefresh) {
                    onAdLoadCompleted()
                }
            } catch (e: Throwable) {
                ErrorReporter.report(e.stackTraceToString(), "CrackleRewardedAd_static_Function", "7")
                if (isManualRefresh) {
                    onAdLoadCompleted()
                }
            }
        }

        /**
         * This keeps the same adRequestId, so RequestRegistry.isCompleted still checks the original
         * request. The retried request is not a manual refresh.
         */
        private fun retryLoad(
            context: Context,
            adUnitInfo: AdConfig,
            adRequestId: String,
            adListener: CrackleAdListener?,
            rewardListener: CrackleUserRewardListener?,
            bidPrice: Double,
            topLevelRetryCount: Int
        ) {
            requestAd(
                context,
                adUnitInfo,
                adRequestId,
                adListener,
                rewardListener,
                bidPrice,
                retryCount = topLevelRetryCount + 1
            )
        }
    }
}
