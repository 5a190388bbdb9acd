/*
 * Loads, caches and shows one app-open ad for one ad unit, choosing the source among SSPs through
 * a bid auction, a ranked waterfall, an in-app bid and a backup bid. An instance holds the cached
 * ad, the bid price and the listener. loadAd and loadWithToken hand work to
 * AdRequestHandler.requestAd or to the companion's loadAdWithDefaults, and showAd asks the cached
 * ad's SSP to display it and then drops the cache. The companion steps pass one request's whole
 * state along as parameters: loadWithSspWaterfall picks and ranks SSPs, loadSspWithFallback starts
 * one SSP, and loadAppOpenAdFromSsp calls it with a listener from createLoadTask. Failures and
 * timeouts go through loadFromSspChain and checkSspCountAndLoad to the next SSP or to
 * loadWithBackupSsp, with per-request state kept in RequestRegistry and ResponseCounter under the
 * request id.
 */
package tech.jalvalor.core_sdk.ads

import android.app.Activity
import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.BidLossReason
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdRequestHandler
import tech.jalvalor.core_sdk.core.AdConfig
import tech.jalvalor.core_sdk.core.InHouseAd
import tech.jalvalor.core_sdk.core.AdEventTracker
import tech.jalvalor.core_sdk.core.AdRequest
import tech.jalvalor.core_sdk.core.AdResponse
import tech.jalvalor.core_sdk.core.BidNotifier
import tech.jalvalor.core_sdk.core.BidAuctionManager
import tech.jalvalor.core_sdk.core.CachedAd
import tech.jalvalor.core_sdk.core.CachedAdValidator
import tech.jalvalor.core_sdk.core.ErrorReporter
import tech.jalvalor.core_sdk.core.FloorPrices
import tech.jalvalor.core_sdk.core.InitializedSsps
import tech.jalvalor.core_sdk.core.InAppBids
import tech.jalvalor.core_sdk.core.LoadCoordinator
import tech.jalvalor.core_sdk.core.MainThreadRunner
import tech.jalvalor.core_sdk.core.Network
import tech.jalvalor.core_sdk.core.RequestRegistry
import tech.jalvalor.core_sdk.core.ResponseCounter
import tech.jalvalor.core_sdk.core.RetryBackoff
import tech.jalvalor.core_sdk.core.SdkState
import tech.jalvalor.core_sdk.core.SspRanker
import tech.jalvalor.core_sdk.core.RequestThrottle
import tech.jalvalor.core_sdk.core.SspUnits
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.ssp.SSP

class CrackleAppOpenAd @JvmOverloads constructor(
    @JvmField
    val context: Context,
    @JvmField
    var adUnitId : String? = null
) {

    /**
     * Holds the loaded ad until it is shown. Each public method that reads it first passes it
     * through CachedAdValidator.validate and stores the result. showAd, sendLossNotice and
     * releaseInstance set it back to null.
     */
    @JvmField
    var cachedAd: CachedAd? = null

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so the SDK is
     * initialized before adUnitInfo below is read from AdRequest. The empty callback means the
     * constructor does nothing when initialization reports back.
     */
    init {
        CrackleSdk.initialize(context) {}
    }

    /**
     * Read once at construction and read again at the start of every loadAd that gets past the
     * early returns. loadWithToken and showAd use whatever value is stored at that moment.
     */
    @JvmField
    var adUnitInfo: AdConfig = AdRequest.getAdUnitInfo(AdFormat.AO, adUnitId)

    @JvmField
    var listener: CrackleAdListener? = null

    /**
     * Stays 0.0 until sendBidPrice or sfp sets it. It is the floor passed to every load, the price
     * checked by isReady and the price sent in the win notice.
     */
    @JvmField
    var bidPrice: Double = 0.0

    /**
     * Validates the cached ad first, so the readiness check and the stored field both see the
     * validator's result.
     */
    fun isReady(): Boolean {
        val s = CachedAdValidator.validate(cachedAd).also { cachedAd = it }
        return AdRequestHandler.isReady(s, adUnitInfo, bidPrice)
    }

    /**
     * The checks run in a fixed order. A disabled SDK reports no fill. A still-valid cached ad is
     * reported as loaded without any network request. A bid price below the app-open floor reports
     * no fill. Only after these does a request start. Every listener callback here is posted to
     * the main thread.
     */
    fun loadAd() {
        if (SdkState.isDisabled()) {
            MainThreadRunner.runOnMainThread {
                listener?.onAdFailedToLoad(AdErrors.noFill)
            }
            return
        }
        cachedAd = CachedAdValidator.validate(cachedAd)
        val ad = cachedAd
        if (ad != null) {
            MainThreadRunner.runOnMainThread {
                // The cached ad's eCPM is passed to the app only when the SDK config sets
                // shareEcpm; otherwise the listener receives 0.0.
                listener?.onAdLoaded(
                    if (AdRequest.sdkConfig.shareEcpm) ad.adInfo.eCpm else 0.0
                )
            }
            return
        }
        // No request is made when the current bidPrice is below the floor set for the app-open
        // format.
        if (FloorPrices.isBelowFloor(AdFormat.AO.key, bidPrice)) {
            MainThreadRunner.runOnMainThread {
                listener?.onAdFailedToLoad(AdErrors.noFill)
            }
            return
        }
        // Reloads the config so that an adUnitId changed after construction is used by this
        // request.
        adUnitInfo = AdRequest.getAdUnitInfo(AdFormat.AO, adUnitId)
        // A request id that no other load of the process shares, as a string, is passed to requestAd.
        val timestamp = AdRequest.currentTimestamp()
        // The three reference objects give the handler access back to this instance, so the
        // handler can load, return or store the ad. The listener is passed as its current value.
        AdRequestHandler.requestAd(
            bidPrice, timestamp,
            AppOpenAdLoadAndCacheReference(this),
            AppOpenAdLoadAndReturnReference(this),
            AppOpenCachedAdSetter(this),
            adUnitInfo, listener
        )
        // The load request is tracked only after requestAd has been called, and only on this path,
        // not on the early returns above.
        AdEventTracker.trackLoadRequest(adUnitInfo.id)
    }

    /**
     * Clears the per-ad state but keeps context and adUnitInfo, so the same instance can take a
     * new bid price and load again.
     */
    fun releaseInstance() {
        listener = null
        adUnitId = null
        cachedAd = null
        bidPrice = 0.0
    }

    /**
     * Stores the given price plus 0.01. For example, 2.00 becomes 2.01. This stored value is then
     * checked against the floor in loadAd.
     */
    fun sendBidPrice(bidPrice: Double) {
        this.bidPrice = bidPrice + 0.01
    }

    /**
     * Reports a loss to a higher bid with a winning price of 0.0.
     */
    fun sendLossNotice() {
        sendLossNotice(BidLossReason.LostToHigherBid, 0.0)
    }

    /**
     * Same as above, but also reports the winning bid's price.
     */
    fun sendLossNotice(winBidPrice: Double) {
        sendLossNotice(BidLossReason.LostToHigherBid, winBidPrice)
    }

    @JvmOverloads
    fun sendLossNotice(
        bidLossReason: BidLossReason,
        winBidPrice: Double = 0.0
    ) {
        // The loss notice carries the validated cached ad. The instance is then released, so
        // cached ad, bid price, listener and id are all cleared after the notice.
        cachedAd = CachedAdValidator.validate(cachedAd).also { cachedAd = it }
        BidNotifier.sendLoss(AdFormat.AO, adUnitId ?: "", winBidPrice, cachedAd)
        releaseInstance()
    }

    fun sendWinNotice() {
        // Unlike the loss notice, this leaves the cached ad and bid price in place, so showAd can
        // still follow.
        BidNotifier.sendWin(AdFormat.AO, adUnitId ?: "", bidPrice, cachedAd)
    }

    /**
     * Adds the floor for the app-open format through FloorPrices, which is shared beyond this
     * instance. It also sets bidPrice to exactly that floor, without the 0.01 that sendBidPrice
     * adds.
     */
    fun sfp(floorPrice: Double) {
        FloorPrices.add(AdFormat.AO.key, floorPrice)
        this.bidPrice = floorPrice
    }

    fun setListener(listener: CrackleAdListener) {
        this.listener = listener
    }

    /**
     * The token doubles as the request id. An unseen token runs the waterfall with shouldRetry
     * set. Its completion callback then calls requestAd with the same id, so the handler takes
     * over only once the waterfall has finished or failed.
     */
    fun loadWithToken(adm: String) {
        // A token that RequestRegistry already reports as handled is dropped with no callback, so
        // the failure is not reported twice.
        if (RequestRegistry.isSeen(adm)) {
            // markHandled decides whether this call is the one that reports the failure. When it
            // returns false, the method returns silently.
            if (!RequestRegistry.markHandled(adm))
                return
            MainThreadRunner.runOnMainThread {
                listener?.onAdFailedToLoad(AdErrors.noFill)
            }
        } else {
            loadAdWithDefaults(
                context,
                adUnitInfo,
                adRequestId = adm,
                listener = listener,
                bidFloor = bidPrice,
                shouldRetry = true,
                onAdLoadCompleted = {
                    AdRequestHandler.requestAd(
                        bidPrice, adm,
                        AppOpenAdLoadAndCacheReference(this),
                        AppOpenAdLoadAndReturnReference(this),
                        AppOpenCachedAdSetter(this),
                        adUnitInfo, listener
                    )
                }
            )
        }
    }

    /**
     * AdRequestHandler.showAd receives loadAndCacheAd for loading again and a lambda that performs
     * the show. The lambda's load task uses fresh ids, zero counts, an empty AdResponse and
     * shouldJoin false. As a result, createLoadTask schedules no load timeout for a show, and the
     * returned listener only relays the show's events.
     */
    fun showAd(activity: Activity) {
        cachedAd = CachedAdValidator.validate(cachedAd).also { cachedAd = it }
        AdRequestHandler.showAd(
            activity, cachedAd, adUnitInfo, bidPrice, listener,
            ::loadAndCacheAd
        ) { ssp: SSP, cacheAd: CachedAd ->
            ssp.showAppOpenAd(
                activity,
                cacheAd.ad,
                createLoadTask(
                    cacheAd.sspName, activity, cacheAd.adConfig, AdRequest.currentTimestamp(),
                    listener, bidPrice, true, {}, 0, 0, 0, AdResponse(), false,
                    cacheAd.sspName, 0, System.currentTimeMillis(), cacheAd.inHouseAd, false
                ),
                AppOpenImpressionTask(this, cacheAd),
                RevenueReporter(cacheAd),
                adUnitInfo.showOptions
            )
            // Cleared right after the ad is handed to the SSP, so a later showAd or loadAd in this
            // instance does not reuse it.
            cachedAd = null
        }
    }

    /**
     * Uses a fresh timestamp id and the default shouldRetry of false, so no completion callback is
     * chained after this load.
     */
    private fun loadAndCacheAd() {
        loadAdWithDefaults(context, adUnitInfo, AdRequest.currentTimestamp(), listener, bidPrice)
    }

    companion object {

        /**
         * Kept in the companion, so one flag is shared by every instance of the class. It is
         * handed to LoadCoordinator.start together with the fallback lambdas.
         */
        @JvmField
        val isLoading = AtomicBoolean(false)

        /**
         * Entry point for a waterfall load. adListenerTryCount counts the full reloads scheduled
         * by loadWithBackupSsp, and it defaults to 0 for a fresh load. The load start is tracked
         * only when LoadCoordinator.start returns without throwing.
         */
        fun loadAdWithDefaults(
            context: Context,
            adUnitInfo: AdConfig,
            adRequestId: String = AdRequest.currentTimestamp(),
            listener: CrackleAdListener? = null,
            bidFloor: Double = 0.0,
            shouldRetry: Boolean = false,
            onAdLoadCompleted: () -> Unit = {},
            adListenerTryCount: Int = 0
        ) {
            try {
                LoadCoordinator.start(
                    adUnitInfo, shouldRetry, isLoading, onAdLoadCompleted,
                    AppOpenAdFallbackLambda(context, adUnitInfo, listener, bidFloor, adListenerTryCount),
                    AppOpenAdShowFallbackLambda(
                        context, adUnitInfo, adRequestId, listener, bidFloor,
                        shouldRetry, onAdLoadCompleted, adListenerTryCount
                    )
                )
                AdEventTracker.trackLoadStart(adUnitInfo.id)
            } catch (e: Throwable) {
                ErrorReporter.report(e.stackTraceToString(), "CrackleAppOpenAd_static_Function", "1")
                // With shouldRetry set, a thrown error still ends in onAdLoadCompleted, so a token
                // load still reaches requestAd.
                if (shouldRetry) onAdLoadCompleted()
            }
        }

        /**
         * Builds the candidate list for one pass. An SSP must be enabled for the unit, not the
         * backup key, and support app-open or bidding. It must also be eligible at the highest of
         * the three floors, and it must not be throttled. For example, with bidFloor 1.0, an
         * in-app bid of 1.5 and a unit floor of 0.8, eligibility is checked at 1.5.
         */
        fun loadWithSspWaterfall(
            context: Context,
            adUnitInfo: AdConfig,
            adRequestId: String,
            listener: CrackleAdListener?,
            bidFloor: Double,
            shouldRetry: Boolean,
            onAdLoadCompleted: () -> Unit,
            retryAttemptCount: Int,
            waterfallIndex: Int,
            crackleInAppBid: AdResponse,
            isFallbackSSPLoading: Boolean,
            adsError: AdsError,
            adListenerTryCount: Int
        ) {
            try {
                // SSP "13" is only used for backup bids, never in the regular waterfall
                AdRequest.sspMap.entries
                    .filter {
                        it.key in adUnitInfo.enabledSsps.items && it.key != "13"
                    }
                    .filter {
                        it.value.isAppOpenSupported || it.value.isBidSupported
                    }
                    .filter {
                        SspUnits.isEligible(
                            adUnitInfo, context, it.value,
                            max(bidFloor, max(crackleInAppBid.price, adUnitInfo.floorPrice))
                        )
                    }
                    .filterNot {
                        RequestThrottle.isThrottled(it.key, adUnitInfo)
                    }
                    .takeIf { it.isNotEmpty() }
                    ?.let { unfilledSsps ->
                        if (adUnitInfo.concurrency == 1 && !isFallbackSSPLoading) {
                            val bidSSPs = unfilledSsps
                                .filter { it.value.isBidSupported }
                                .map { it.value }
                                .toMutableList()

                            if (bidSSPs.isNotEmpty()) {
                                val finalBidList =
                                    SspRanker.rank(
                                        bidSSPs,
                                        adUnitInfo,
                                        "",
                                        crackleInAppBid,
                                        bidFloor
                                    )

                                val noBidSuspendFunc: (AdsError) -> Unit = {
                                    loadWithSspWaterfall(
                                        context, adUnitInfo, adRequestId, listener, bidFloor, shouldRetry,
                                        onAdLoadCompleted, retryAttemptCount, waterfallIndex,
                                        crackleInAppBid, true, it, adListenerTryCount
                                    )
                                }
                                val successSuspendFunc: (AdResponse) -> Unit = {
                                    loadWithSspWaterfall(
                                        context, adUnitInfo, adRequestId, listener, bidFloor, shouldRetry,
                                        onAdLoadCompleted, retryAttemptCount, waterfallIndex,
                                        it, true, adsError, adListenerTryCount
                                    )
                                }

                                BidAuctionManager.requestBids(
                                    context, finalBidList, listOf(AdFormat.AO), adUnitInfo,
                                    shouldRetry, noBidSuspendFunc, successSuspendFunc
                                )

                                return
                            }
                        }

                        // With concurrency 1, the ranked waterfall holds only non-bidding SSPs,
                        // because the bidders were already auctioned. With higher concurrency,
                        // every candidate is ranked.
                        val unfilledSspNames = when (adUnitInfo.concurrency) {
                            1 -> unfilledSsps
                                .filter {
                                    !it.value.isBidSupported
                                }.map { it.value }
                                .toMutableList()

                            else -> unfilledSsps.map { it.value }.toMutableList()
                        }

                        val sspBidList = SspRanker.rank(unfilledSspNames, adUnitInfo, adRequestId, crackleInAppBid, bidFloor)

                        // Builds the SSP order string passed to buildRequestExtras. Names are
                        // joined with no separator. With concurrency 1 the order is the in-app
                        // bid's SSP, then the ranked waterfall, then the other bidders. Otherwise
                        // it is the ranked list sorted by name.
                        val sspSequence = if (adUnitInfo.concurrency == 1) {
                            val externalBidders = unfilledSsps
                                .filter {
                                    it.value.isBidSupported && it.value.name != crackleInAppBid.sspName
                                }.map {
                                    it.value
                                }.toMutableList()
                            buildString {
                                append(crackleInAppBid.sspName)
                                sspBidList.forEach { append(it.ssp.name) }
                                externalBidders.forEach { append(it.name) }
                            }
                        } else {
                            sspBidList
                                .sortedWith { o1, o2 -> compareValues(o1.ssp.name, o2.ssp.name) }
                                .joinToString("") { it.ssp.name }
                        }

                        // Counts the responses a request can expect: the ranked SSPs plus one when
                        // an in-app bid names an SSP. For example, three ranked SSPs and an in-app
                        // bid give 4. checkSspCountAndLoad uses this number to decide when to fall
                        // back to the backup.
                        val totalSSPCount = sspBidList.size +
                                if (crackleInAppBid.sspName.isNotEmpty()) 1 else 0

                        // Starts up to concurrency SSPs beginning at waterfallIndex; getOrNull
                        // skips slots past the end. With three ranked SSPs and concurrency 2,
                        // index 0 starts SSPs 0 and 1, and index 2 starts only SSP 2. Each SSP
                        // gets its own index as retryAttemptCount, so loadFromSspChain can
                        // continue from the next one.
                        if (waterfallIndex < sspBidList.size) {
                            for (index in waterfallIndex until adUnitInfo.concurrency + waterfallIndex) {
                                sspBidList.getOrNull(
                                    index
                                )?.let {
                                    loadSspWithFallback(
                                        ssp = it.ssp,
                                        context = context,
                                        adUnitInfo = adUnitInfo,
                                        adRequestId = adRequestId,
                                        listener = listener,
                                        bidFloor = bidFloor,
                                        shouldRetry = shouldRetry,
                                        onAdLoadCompleted = onAdLoadCompleted,
                                        retryAttemptCount = index,
                                        waterFallCount = sspBidList.size,
                                        minimumSSPCount = totalSSPCount,
                                        highestOutsideBid = it.floor,
                                        crackleInAppBid = crackleInAppBid,
                                        isFallbackSSPLoading = isFallbackSSPLoading,
                                        sspSequence = sspSequence,
                                        adListenerTryCount = adListenerTryCount,
                                        backupBid = null
                                    )
                                }
                            }
                            return
                        }

                        // Once the waterfall index has passed the ranked list, the in-app bid's
                        // SSP is loaded at its bid price if it is still a candidate. If not,
                        // control moves on to the backup bid below.
                        if (InAppBids.isValid(crackleInAppBid)) {
                            unfilledSsps.firstOrNull { it.key == crackleInAppBid.sspName }?.value?.let {
                                loadSspWithFallback(
                                    ssp = it,
                                    context = context,
                                    adUnitInfo = adUnitInfo,
                                    adRequestId = adRequestId,
                                    listener = listener,
                                    bidFloor = bidFloor,
                                    shouldRetry = shouldRetry,
                                    onAdLoadCompleted = onAdLoadCompleted,
                                    retryAttemptCount = waterfallIndex,
                                    waterFallCount = sspBidList.size,
                                    minimumSSPCount = totalSSPCount,
                                    highestOutsideBid = crackleInAppBid.price,
                                    crackleInAppBid = crackleInAppBid,
                                    isFallbackSSPLoading = isFallbackSSPLoading,
                                    sspSequence = sspSequence,
                                    adListenerTryCount = adListenerTryCount,
                                    backupBid = null
                                )

                                return
                            }
                        }
                        loadWithBackupSsp(
                            context = context,
                            adUnitInfo = adUnitInfo,
                            adRequestId = adRequestId,
                            listener = listener,
                            bidFloor = bidFloor,
                            shouldRetry = shouldRetry,
                            onAdLoadCompleted = onAdLoadCompleted,
                            retryAttemptCount = waterfallIndex,
                            waterFallCount = sspBidList.size,
                            minimumSSPCount = totalSSPCount,
                            crackleInAppBid = crackleInAppBid,
                            isFallbackSSPLoading = isFallbackSSPLoading,
                            sspSequence = "",
                            adListenerTryCount = adListenerTryCount,
                            backupBid = null
                        )
                    }
                    ?: run {
                        // When no SSP passes the filters, the pass is retried once after 200 ms
                        // with retryAttemptCount raised by one. A second empty pass goes to the
                        // backup with zero counts.
                        if (retryAttemptCount < 1) {
                            MainThreadRunner.runBackgroundTaskWithDelay({
                                loadWithSspWaterfall(
                                    context = context,
                                    adUnitInfo = adUnitInfo,
                                    adRequestId = adRequestId,
                                    listener = listener,
                                    bidFloor = bidFloor,
                                    shouldRetry = shouldRetry,
                                    onAdLoadCompleted = onAdLoadCompleted,
                                    retryAttemptCount = retryAttemptCount + 1,
                                    waterfallIndex = waterfallIndex,
                                    crackleInAppBid = crackleInAppBid,
                                    isFallbackSSPLoading = isFallbackSSPLoading,
                                    adsError = adsError,
                                    adListenerTryCount = adListenerTryCount,
                                )
                            }, 200L)
                        } else {
                            loadWithBackupSsp(
                                context = context,
                                adUnitInfo = adUnitInfo,
                                adRequestId = adRequestId,
                                listener = listener,
                                bidFloor = bidFloor,
                                shouldRetry = shouldRetry,
                                onAdLoadCompleted = onAdLoadCompleted,
                                retryAttemptCount = waterfallIndex,
                                waterFallCount = 0,
                                minimumSSPCount = 0,
                                crackleInAppBid = crackleInAppBid,
                                isFallbackSSPLoading = isFallbackSSPLoading,
                                sspSequence = "",
                                adListenerTryCount = adListenerTryCount,
                                backupBid = null
                            )
                        }
                    }
            } catch (e: Throwable) {
                ErrorReporter.report(e.stackTraceToString(), "CrackleAppOpenAd_static_Function", "2")
                if (shouldRetry) onAdLoadCompleted()
            }
        }

        /**
         * Starts one SSP. With concurrency 1, the in-app bid's own SSP uses the bid's ad unit id.
         * Every other SSP looks one up at highestOutsideBid. The SSP is loaded only if it is among
         * the initialized SSPs for the format and has either an ad unit id or a backup bid.
         */
        fun loadSspWithFallback(
            ssp: SSP, context: Context, adUnitInfo: AdConfig, adRequestId: String, listener: CrackleAdListener?,
            bidFloor: Double, shouldRetry: Boolean, onAdLoadCompleted: () -> Unit, retryAttemptCount: Int,
            waterFallCount: Int, minimumSSPCount: Int, highestOutsideBid: Double, crackleInAppBid: AdResponse,
            isFallbackSSPLoading: Boolean, sspSequence: String, adListenerTryCount: Int, backupBid: InHouseAd?
        ) {
            try {
                val adm = if (crackleInAppBid.sspName == ssp.name && adUnitInfo.concurrency == 1) {
                    crackleInAppBid.adUnitId
                } else {
                    SspUnits.adUnitIdFor(adUnitInfo, context, ssp, highestOutsideBid)
                }

                val targetLoadInfo = InitializedSsps.get(context, AdFormat.AO)

                if (ssp.name in targetLoadInfo.second && (adm.isNotEmpty() ||
                            backupBid != null)
                ) {
                    // A bidding SSP in parallel mode calls createLoadTask first only to start its
                    // load timeout, and the returned listener is not used. Then a single-SSP bid
                    // request follows. A no-bid counts as a response, while a bid loads the ad
                    // with the bid's ad unit id and price.
                    if (ssp.isBidSupported &&
                        adUnitInfo.concurrency != 1
                    ) {
                        createLoadTask(
                            ssp.name, context, adUnitInfo,
                            adRequestId, listener, bidFloor,
                            shouldRetry, onAdLoadCompleted, retryAttemptCount, waterFallCount,
                            minimumSSPCount, crackleInAppBid, isFallbackSSPLoading,
                            sspSequence, adListenerTryCount, System.currentTimeMillis(),
                            backupBid, true
                        )
                        BidAuctionManager.requestBids(
                            context, listOf(Network(ssp, highestOutsideBid)), listOf(AdFormat.AO),
                            adUnitInfo, shouldRetry, { _: AdsError ->
                                checkSspCountAndLoad(
                                    context, adUnitInfo, adRequestId, listener, bidFloor,
                                    shouldRetry, onAdLoadCompleted, retryAttemptCount, waterFallCount,
                                    minimumSSPCount, crackleInAppBid, isFallbackSSPLoading, sspSequence,
                                    adListenerTryCount, backupBid
                                )
                            }, { bid: AdResponse ->
                                loadAppOpenAdFromSsp(
                                    mSsp = ssp,
                                    context = context,
                                    adUnitInfo = adUnitInfo,
                                    adRequestId = adRequestId,
                                    listener = listener,
                                    bidFloor = bidFloor,
                                    shouldRetry = shouldRetry,
                                    onAdLoadCompleted = onAdLoadCompleted,
                                    retryAttemptCount = retryAttemptCount,
                                    waterFallCount = waterFallCount,
                                    minimumSSPCount = minimumSSPCount,
                                    isFallbackSSPLoading = isFallbackSSPLoading,
                                    sspSequence = sspSequence,
                                    adListenerTryCount = adListenerTryCount,
                                    backupBid = backupBid,
                                    adm = bid.adUnitId,
                                    highestOutsideBid = bid.price,
                                    crackleInAppBid = bid,
                                    targetedUsers = targetLoadInfo.first,
                                    shouldAddToRanking = true
                                )
                            }
                        )
                    } else {
                        // A backup bid's ad unit id takes precedence over the looked-up one. A
                        // throttle entry is recorded only for non-bidding SSPs.
                        loadAppOpenAdFromSsp(
                            mSsp = ssp,
                            context = context,
                            adUnitInfo = adUnitInfo,
                            adRequestId = adRequestId,
                            listener = listener,
                            bidFloor = bidFloor,
                            shouldRetry = shouldRetry,
                            onAdLoadCompleted = onAdLoadCompleted,
                            retryAttemptCount = retryAttemptCount,
                            waterFallCount = waterFallCount,
                            minimumSSPCount = minimumSSPCount,
                            isFallbackSSPLoading = isFallbackSSPLoading,
                            sspSequence = sspSequence,
                            adListenerTryCount = adListenerTryCount,
                            backupBid = backupBid,
                            adm = backupBid?.adUnitId ?: adm,
                            highestOutsideBid = highestOutsideBid,
                            crackleInAppBid = crackleInAppBid,
                            targetedUsers = targetLoadInfo.first,
                            shouldAddToRanking = !ssp.isBidSupported
                        )
                    }
                } else {
                    // An SSP that cannot be loaded counts as a failed answer. With concurrency 1,
                    // the chain moves on, using a fresh flag so that the step is not skipped. In
                    // every mode, the failure is also counted toward the backup threshold.
                    if (adUnitInfo.concurrency == 1) {
                        loadFromSspChain(
                            AtomicBoolean(false), ssp.name, context, adUnitInfo,
                            adRequestId, listener, bidFloor, shouldRetry, onAdLoadCompleted,
                            retryAttemptCount, waterFallCount, minimumSSPCount, crackleInAppBid,
                            isFallbackSSPLoading, sspSequence, adListenerTryCount, backupBid
                        )
                    }
                    checkSspCountAndLoad(
                        context, adUnitInfo, adRequestId, listener, bidFloor,
                        shouldRetry, onAdLoadCompleted, retryAttemptCount, waterFallCount,
                        minimumSSPCount, crackleInAppBid,
                        isFallbackSSPLoading, sspSequence, adListenerTryCount, backupBid
                    )
                }
            } catch (e: Throwable) {
                ErrorReporter.report(e.stackTraceToString(), "CrackleAppOpenAd_static_Function", "3")
                if (shouldRetry) onAdLoadCompleted()
            }
        }

        /**
         * Counts responses per request id and falls back to the backup when the count equals the
         * expected total. With concurrency 1 the total is minimumSSPCount. Otherwise it is the
         * smaller of minimumSSPCount and concurrency. For example, five SSPs with concurrency 3
         * reach the backup after three responses, and the counter is then reset for that id.
         */
        fun checkSspCountAndLoad(context: Context, adUnitInfo: AdConfig, adRequestId: String, listener: CrackleAdListener?, bidFloor: Double, shouldRetry: Boolean,
                                 onAdLoadCompleted: () -> Unit, retryAttemptCount: Int, waterFallCount: Int, minimumSSPCount: Int, crackleInAppBid: AdResponse,
                                 isFallbackSSPLoading: Boolean, sspSequence: String, adListenerTryCount: Int, backupBid: InHouseAd?) {

            try {
                ResponseCounter.increment(adRequestId)

                val totalSSPCount = if (adUnitInfo.concurrency == 1) minimumSSPCount else
                    min(minimumSSPCount, adUnitInfo.concurrency)

                if (ResponseCounter.count(adRequestId) ==
                    totalSSPCount
                ) {
                    ResponseCounter.reset(adRequestId)

                    loadWithBackupSsp(
                        context, adUnitInfo, adRequestId, listener, bidFloor, shouldRetry, onAdLoadCompleted,
                        retryAttemptCount, waterFallCount, minimumSSPCount, crackleInAppBid,
                        isFallbackSSPLoading, sspSequence, adListenerTryCount, backupBid
                    )
                }
            } catch (e: Throwable) {
                ErrorReporter.report(e.stackTraceToString(), "CrackleAppOpenAd_static_Function", "6")
                if (shouldRetry) onAdLoadCompleted()
            }
        }

        /**
         * Moves on after one SSP fails. With shouldRetry set and a valid in-app bid from a
         * different SSP, that SSP is loaded next at its bid price. Otherwise the waterfall
         * restarts at the next index, with the failed SSP removed from the in-app bid. At the last
         * index, only a different in-app bid SSP is still tried.
         */
        fun loadFromSspChain(isAdStatusReturned: AtomicBoolean, sspName: String, context: Context, adUnitInfo: AdConfig, adRequestId: String,
                             listener: CrackleAdListener?, bidFloor: Double, shouldRetry: Boolean, onAdLoadCompleted: () -> Unit, retryAttemptCount: Int,
                             waterFallCount: Int, minimumSSPCount: Int, crackleInAppBid: AdResponse, isFallbackSSPLoading: Boolean,
                             sspSequence: String, adListenerTryCount: Int, backupBid: InHouseAd?) {
            try {
                // This step runs only while the request is still open. The timeout and the SSP's
                // own load result claim their shared flag before they call here, so only the
                // first of them moves the chain on.
                if (!RequestRegistry.isCompleted(adRequestId) &&
                    !isAdStatusReturned.getAndSet(true)) {
                    if (shouldRetry && InAppBids.isValid(crackleInAppBid) && crackleInAppBid.sspName != sspName) {
                        AdRequest.sspMap[crackleInAppBid.sspName]?.let {
                            loadSspWithFallback(
                                ssp = it, context = context, adUnitInfo = adUnitInfo, adRequestId = adRequestId, listener = listener,
                                bidFloor = bidFloor, shouldRetry = true, onAdLoadCompleted = onAdLoadCompleted,
                                retryAttemptCount = retryAttemptCount, waterFallCount = waterFallCount,
                                minimumSSPCount = minimumSSPCount, highestOutsideBid = crackleInAppBid.price,
                                crackleInAppBid = crackleInAppBid, isFallbackSSPLoading = isFallbackSSPLoading,
                                sspSequence = sspSequence, adListenerTryCount = adListenerTryCount, backupBid = backupBid,
                            )
                        }
                    } else {
                        // Compares the failed SSP's index with the waterfall size. For example,
                        // with three SSPs, index 1 continues at index 2, and index 2 is the last.
                        // retryAttemptCount is reset to 0 so that the empty-candidate retry is
                        // available again.
                        if (retryAttemptCount < waterFallCount - 1) {
                            loadWithSspWaterfall(
                                context = context, adUnitInfo = adUnitInfo, adRequestId = adRequestId, listener = listener,
                                bidFloor = bidFloor, shouldRetry = shouldRetry, onAdLoadCompleted = onAdLoadCompleted,
                                retryAttemptCount = 0, waterfallIndex = retryAttemptCount + 1,
                                crackleInAppBid = InAppBids.without(crackleInAppBid, sspName),
                                isFallbackSSPLoading = isFallbackSSPLoading,
                                adsError = AdErrors.internalError, adListenerTryCount = adListenerTryCount,
                            )
                        } else {
                            if (InAppBids.isValid(crackleInAppBid) && crackleInAppBid.sspName != sspName) {
                                AdRequest.sspMap[crackleInAppBid.sspName]?.let {
                                    loadSspWithFallback(
                                        ssp = it, context = context, adUnitInfo = adUnitInfo, adRequestId = adRequestId,
                                        listener = listener, bidFloor = bidFloor, shouldRetry = shouldRetry,
                                        onAdLoadCompleted = onAdLoadCompleted, retryAttemptCount = retryAttemptCount,
                                        waterFallCount = waterFallCount, minimumSSPCount = minimumSSPCount,
                                        highestOutsideBid = crackleInAppBid.price, crackleInAppBid = crackleInAppBid,
                                        isFallbackSSPLoading = isFallbackSSPLoading, sspSequence = sspSequence,
                                        adListenerTryCount = adListenerTryCount, backupBid = backupBid,
                                    )
                                }
                            }
                        }
                    }
                }
            } catch (e: Throwable) {
                ErrorReporter.report(e.stackTraceToString(), "CrackleAppOpenAd_static_Function", "5")
                if (shouldRetry) onAdLoadCompleted()
            }
        }

        /**
         * Builds the listener that the SSP reports to. isAdStatusReturned is shared between the
         * listener and the timeout task, so whichever claims it first acts, and the other does
         * nothing. A timeout is scheduled only when shouldRetry is set, loadTimeout is non-zero,
         * there is no backup bid and shouldJoin is true.
         */
        fun createLoadTask(sspName: String, context: Context, adUnitInfo: AdConfig, adRequestId: String,
                           listener: CrackleAdListener?, bidFloor: Double, shouldRetry: Boolean, onAdLoadCompleted: () -> Unit, retryAttemptCount: Int,
                           waterFallCount: Int, minimumSSPCount: Int, crackleInAppBid: AdResponse, isFallbackSSPLoading: Boolean,
                           sspSequence: String, adListenerTryCount: Int, loadStartTime: Long,
                           backupBid: InHouseAd?, shouldJoin: Boolean): AppOpenAdListener {

            val isAdStatusReturned = AtomicBoolean(false)
            if (shouldRetry) {
                try {
                    // Moves on if the SSP has not answered within the unit's load timeout
                    if (adUnitInfo.loadTimeout != 0L &&
                        backupBid == null &&
                        shouldJoin
                    ) {
                        // In sequential mode, each SSP gets its own timer. In parallel mode, only
                        // the task with retryAttemptCount 0 schedules one, and on expiry it goes
                        // straight to the backup.
                        if (adUnitInfo.concurrency == 1) {
                            // A timeout counts as the SSP's failed answer, as in the listener, so the
                            // last SSP's timeout also ends the waterfall.
                            MainThreadRunner.runBackgroundTaskWithDelay({
                                if (!RequestRegistry.isCompleted(adRequestId) &&
                                    !isAdStatusReturned.getAndSet(true)) {
                                    loadFromSspChain(
                                        AtomicBoolean(false), sspName, context, adUnitInfo, adRequestId,
                                        listener, bidFloor, shouldRetry, onAdLoadCompleted,
                                        retryAttemptCount, waterFallCount, minimumSSPCount, crackleInAppBid,
                                        isFallbackSSPLoading, sspSequence, adListenerTryCount, backupBid
                                    )
                                    checkSspCountAndLoad(
                                        context, adUnitInfo, adRequestId, listener, bidFloor,
                                        shouldRetry, onAdLoadCompleted, retryAttemptCount, waterFallCount,
                                        minimumSSPCount, crackleInAppBid, isFallbackSSPLoading, sspSequence,
                                        adListenerTryCount, backupBid
                                    )
                                }
                            }, adUnitInfo.loadTimeout)
                        } else if (retryAttemptCount == 0) {
                            MainThreadRunner.runBackgroundTaskWithDelay({
                                if (!RequestRegistry.isCompleted(adRequestId) &&
                                    !isAdStatusReturned.getAndSet(true)) {
                                    loadWithBackupSsp(
                                        context, adUnitInfo, adRequestId, listener, bidFloor, shouldRetry,
                                        onAdLoadCompleted, retryAttemptCount, waterFallCount, minimumSSPCount,
                                        crackleInAppBid, isFallbackSSPLoading, sspSequence, adListenerTryCount,
                                        backupBid
                                    )
                                }
                            }, adUnitInfo.loadTimeout)
                        }
                    }
                } catch (e: Throwable) {
                    // This catch sits inside the shouldRetry branch, so onAdLoadCompleted is
                    // called without a further check.
                    ErrorReporter.report(e.stackTraceToString(), "CrackleAppOpenAd_static_Function", "4")
                    onAdLoadCompleted()
                }
            }
            // The listener receives the whole waterfall state, so its callbacks can continue the
            // same chain with the same counts and bids.
            return AppOpenAdListener(adRequestId, crackleInAppBid, sspName, shouldRetry, onAdLoadCompleted, isAdStatusReturned,
                adUnitInfo, loadStartTime, context, listener, bidFloor, retryAttemptCount, waterFallCount,
                minimumSSPCount, isFallbackSSPLoading, sspSequence, adListenerTryCount, backupBid
            )
        }

        /**
         * When no backup has been tried yet, a backup is looked up at the higher of bidFloor and
         * the unit floor. For example, 1.2 and 0.9 give 1.2. It is loaded through the SSP under
         * key "13", and the method returns. A backup passed back in is not looked up again.
         */
        fun loadWithBackupSsp(context: Context, adUnitInfo: AdConfig, adRequestId: String, listener: CrackleAdListener?, bidFloor: Double,
                              shouldRetry: Boolean, onAdLoadCompleted: () -> Unit, retryAttemptCount: Int, waterFallCount: Int, minimumSSPCount: Int,
                              crackleInAppBid: AdResponse, isFallbackSSPLoading: Boolean, sspSequence: String, adListenerTryCount: Int,
                              backupBid: InHouseAd?) {
            try {
                if (backupBid == null) {
                    SspUnits.findBackup(
                        adUnitInfo, max(bidFloor, adUnitInfo.floorPrice)
                    )?.let { backup ->

                        AdRequest.sspMap[
                            "13"
                        ]?.let { ssp ->

                            loadSspWithFallback(
                                ssp, context, adUnitInfo, adRequestId, listener, bidFloor,
                                shouldRetry, onAdLoadCompleted, retryAttemptCount,
                                waterFallCount, minimumSSPCount = minimumSSPCount,
                                highestOutsideBid = max(bidFloor, adUnitInfo.floorPrice), crackleInAppBid = crackleInAppBid,
                                isFallbackSSPLoading = isFallbackSSPLoading, sspSequence = sspSequence,
                                adListenerTryCount = adListenerTryCount, backupBid = backup,
                            )
                            return
                        }
                    }
                }

                // Schedules a full reload of the same request id when retries are enabled for the
                // unit, the request is still open and the try count is below maxRetries. The delay
                // comes from RetryBackoff for the next try number.
                if (AdRequest.isRetryEnabled(adUnitInfo) &&
                    !RequestRegistry.isCompleted(adRequestId) &&
                    adListenerTryCount < adUnitInfo.maxRetries) {
                    MainThreadRunner.runBackgroundTaskWithDelay({
                        // The reload keeps the request id but uses the default shouldRetry of
                        // false. So onAdLoadCompleted is called once, below, and is not carried
                        // into the retry.
                        loadAdWithDefaults(
                            context, adUnitInfo, adRequestId, listener, bidFloor,
                            adListenerTryCount = adListenerTryCount + 1
                        )
                    }, RetryBackoff.delayFor(adListenerTryCount + 1))
                }
                // Called after the backup and retry paths are exhausted; the return above skips it
                // when a backup load was started.
                if (shouldRetry) onAdLoadCompleted()
            } catch (e: Throwable) {
                ErrorReporter.report(e.stackTraceToString(), "CrackleAppOpenAd_static_Function", "7")
                if (shouldRetry) onAdLoadCompleted()
            }
        }

        /**
         * Makes the SSP's app-open load call. shouldJoin is true for sequential loads and for
         * non-bidding SSPs. Ad data comes from the backup bid's fields when there is a backup,
         * otherwise from the in-app bid's data. Add-on ad unit ids are sent only to SSPs that
         * support them for this format.
         */
        fun loadAppOpenAdFromSsp(mSsp: SSP, context: Context, adUnitInfo: AdConfig, adRequestId: String, listener: CrackleAdListener?, bidFloor: Double,
                                 shouldRetry: Boolean, onAdLoadCompleted: () -> Unit, retryAttemptCount: Int, waterFallCount: Int, minimumSSPCount: Int,
                                 isFallbackSSPLoading: Boolean, sspSequence: String, adListenerTryCount: Int, backupBid: InHouseAd?,
                                 adm: String, highestOutsideBid: Double, crackleInAppBid: AdResponse, targetedUsers: List<String>,
                                 shouldAddToRanking: Boolean) {
            try {
                val loadTask = createLoadTask(
                    mSsp.name, context, adUnitInfo, adRequestId, listener, bidFloor, shouldRetry,
                    onAdLoadCompleted, retryAttemptCount, waterFallCount,
                    minimumSSPCount, crackleInAppBid, isFallbackSSPLoading, sspSequence, adListenerTryCount,
                    // A parallel bidder's timeout was started before its bid, in loadSspWithFallback
                    System.currentTimeMillis(), backupBid, adUnitInfo.concurrency == 1 || !mSsp.isBidSupported
                )
                // Tracks an impression for this unit and SSP; the backup bid, if any, is passed
                // along.
                val onSspEvent: () -> Unit = {
                    AdEventTracker.trackImpression(adUnitInfo.id, backupBid, context, mSsp.name)
                }
                // Tracks the price reported for this SSP as revenue for the unit.
                val onBidPrice: (Double) -> Unit = { price ->
                    AdEventTracker.trackRevenue(price, adUnitInfo.id, mSsp.name)
                }

                mSsp.loadAppOpenAd(
                    context,
                    adm,
                    loadTask,
                    onSspEvent,
                    onBidPrice,
                    highestOutsideBid,
                    backupBid?.run {
                        listOf(adMarkup, bidId, impressionId, dealId, creativeId, seatId)
                    } ?: crackleInAppBid.data,
                    if (mSsp.isAddOnAdUnitIdSupported(
                        AdFormat.AO
                    )) {
                        SspUnits.addOnAdUnitIds(adUnitInfo, context, mSsp, highestOutsideBid)
                    } else {
                        emptyMap()
                    },
                    adUnitInfo.loadTimeout,
                    AdRequest.buildRequestExtras(context, mSsp, adm, bidFloor, sspSequence, shouldRetry, targetedUsers),
                    adUnitInfo.loadOptions,
                    adUnitInfo.id
                )
                // Records the request for the throttle, which loadWithSspWaterfall checks when it
                // filters out throttled SSPs on later passes.
                if (shouldAddToRanking) {
                    RequestThrottle.record(
                        mSsp.name, adUnitInfo
                    )
                }
                // The SSP request is tracked after the load call returns. If the call throws, the
                // catch below runs instead and this tracking is skipped.
                AdEventTracker.trackSspRequest(
                    adUnitInfo.id, mSsp.name, shouldRetry
                )
            } catch (e: Throwable) {
                ErrorReporter.report(e.stackTraceToString(), "CrackleAppOpenAd_static_Function", "3F")
                if (shouldRetry) onAdLoadCompleted()
            }
        }

    }
}
