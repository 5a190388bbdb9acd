/*
 * Lets a host app load a banner through the core's waterfall and show it in a CrackleAdView.
 * loadAd first tries the ad cache; otherwise requestMediationAd hands two load actions to
 * LoadCoordinator. The waterfall proper, handleLoadResult, picks the eligible SSPs and then either
 * runs a bid auction or calls loadSsp for up to concurrency of them. Answers flow to
 * retryMediationAd (the next SSP in sequence), to loadMediationAdFallback (which counts parallel
 * answers), and finally to loadMediationAd. RequestRegistry.markHandled lets only one path answer
 * the app per request id.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import android.view.View
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min
import tech.jalvalor.core_sdk.AdSize
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.core.AdConfig
import tech.jalvalor.core_sdk.core.InHouseAd
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdEventTracker
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdRequest
import tech.jalvalor.core_sdk.core.AdResponse
import tech.jalvalor.core_sdk.core.BidAuctionManager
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
 * A banner ad unit for a mediation host: set its sizes, unit and listener, load it, and add
 * [getView] to the layout. It runs the same waterfall as the full-screen formats over the banner
 * formats (B, LB, RB, LeB, AB, CB) and shows the loaded banner in a [CrackleAdView].
 */
class CrackleMediationAdView(private val context: Context) {
    /**
     * Defaults to the format setAdSizes gives AdSize.BANNER, so loadAd works without setAdSizes.
     * Entry 0 picks the ad unit and the floor key.
     */
    private var adFormats: List<AdFormat> = listOf(AdFormat.B())
    private var adUnitId: String? = null
    private var listener: CrackleAdViewAdListener? = null
    /**
     * Set by sfp and reset to 0.0 by destroy. It is both the cache threshold in showCachedAd and
     * the bid price passed down the waterfall.
     */
    private var bidPrice = 0.0
    /**
     * Created once and reused across loads; each shown banner replaces the last.
     */
    private val adView = CrackleAdView(context)

    /**
     * Constructing the view starts the SDK with an empty callback, but loadAd does not wait for
     * that start to finish.
     */
    init {
        CrackleSdk.initialize(context) {}
    }

    /** The sizes the banner may have; the first one picks the ad unit. */
    fun setAdSizes(vararg adSizes: AdSize) {
        // An empty call keeps the earlier formats, so adFormats is never empty and adFormats[0] is
        // always there.
        if (adSizes.isEmpty()) return
        // For example, CUSTOM(320, 90) gets the same format as AdSize.LARGE, while CUSTOM(400, 60)
        // becomes AdFormat.CB(400, 60).
        adFormats = adSizes.map { size ->
            when (size) {
                AdSize.BANNER -> AdFormat.B()
                is AdSize.BANNER.CollapsibleBanner -> AdFormat.B(size.position)
                AdSize.LARGE -> AdFormat.LB()
                is AdSize.LARGE.CollapsibleLargeBanner -> AdFormat.LB(size.position)
                AdSize.RECTANGLE -> AdFormat.RB
                AdSize.LEADERBOARD -> AdFormat.LeB
                is AdSize.InlineAdaptive -> AdFormat.AB(size.width, "inline")
                is AdSize.AnchoredAdaptive -> AdFormat.AB(size.width, "anchored")
                is AdSize.AnchoredAdaptive.CollapsibleAdaptive -> AdFormat.AB(size.width, "anchored", size.position)
                is AdSize.CUSTOM ->
                    // Custom sizes matching a standard size use that standard format
                    if (size.width == 320 && size.height == 50) AdFormat.B()
                    else if (size.width == 320 && (size.height == 90 || size.height == 100)) AdFormat.LB()
                    else if (size.width == 300 && size.height == 250) AdFormat.RB
                    else if (size.width == 728 && size.height == 90) AdFormat.LeB
                    else AdFormat.CB(size.width, size.height)
            }
        }
    }

    fun setAdUnit(adUnitId: String) {
        this.adUnitId = adUnitId
    }

    fun setListener(listener: CrackleAdViewAdListener) {
        this.listener = listener
    }

    /** The view the loaded banner is shown in. */
    fun getView(): View = adView

    /** Sets the floor of the next load; as for the other formats, it is registered for the format. */
    fun sfp(floorPrice: Double) {
        // The floor is keyed by the first format's key, which is the same key loadAd checks with
        // isBelowFloor.
        FloorPrices.add(adFormats[0].key, floorPrice)
        bidPrice = floorPrice
    }

    fun loadAd() {
        val format = adFormats[0]
        // A disabled SDK, or a bidPrice below the format's registered floor, fails at once with
        // noFill, before any request is tracked.
        if (SdkState.isDisabled() || FloorPrices.isBelowFloor(format.key, bidPrice)) {
            MainThreadRunner.runOnMainThread { listener?.onAdFailedToLoad(AdErrors.noFill) }
            return
        }
        val adConfig = AdRequest.getAdUnitInfo(format, adUnitId)
        // This timestamp serves as the request id that ties the cache check, the SSP loads and the
        // single answer together.
        val requestId = AdRequest.currentTimestamp()
        AdEventTracker.trackLoadRequest(adConfig.id)
        // A cached banner worth bidPrice is shown straight away, and nothing is requested.
        if (showCachedAd(adConfig, requestId)) return
        // Both callbacks look in the cache again: an SSP's load puts its banner there.
        val onDone = {
            if (!showCachedAd(adConfig, requestId) && RequestRegistry.markHandled(requestId)) {
                MainThreadRunner.runOnMainThread { listener?.onAdFailedToLoad(AdErrors.noFill) }
            }
        }
        // onDone serves as both onAdLoaded and onAdLoadCompleted. If a banner has reached the
        // cache, it is shown; otherwise the first call to claim the request id reports noFill, and
        // later calls do nothing. true is isShow, and the fresh AtomicBoolean is this chain's
        // loaded flag.
        requestMediationAd(context, adFormats, adConfig, requestId, listener, bidPrice, true, AtomicBoolean(false), onDone, onDone)
    }

    /** Shows the best cached banner of the unit worth the floor; false when there is none. */
    private fun showCachedAd(adConfig: AdConfig, requestId: String): Boolean {
        // The search covers every allowed size, so a banner of any of them can be shown.
        val cached = CrackleAdLoader.findCachedAd(adConfig, bidPrice, *adFormats.toTypedArray()) ?: return false
        // If the request id was already answered, nothing is shown and the ad stays cached. true
        // is still returned, so onDone does not report noFill.
        if (!RequestRegistry.markHandled(requestId)) return true
        // The ad is removed from the cache before display, so another request cannot show it as
        // well.
        AdRequest.adCache.remove(cached)
        MainThreadRunner.runOnMainThread {
            // The previous banner is released, and destroyed by its SSP, before the new one is
            // attached.
            adView.releaseAd()
            adView.setAd(cached)
            adView.renderAd(cached)
            // The eCPM is passed only when sdkConfig.shareEcpm is set; otherwise the listener gets
            // 0.0.
            listener?.onAdLoaded(if (AdRequest.sdkConfig.shareEcpm) cached.adInfo.eCpm else 0.0)
        }
        return true
    }

    /**
     * Nothing here stops a running waterfall. Later reads of the listener field find null, and
     * bidPrice returns to 0.0 for the next load.
     */
    fun destroy() {
        MainThreadRunner.runOnMainThread { adView.releaseAd() }
        listener = null
        bidPrice = 0.0
    }

    /**
     * The banner waterfall. Its steps carry the chain state along: the request id, whether the app
     * waits for the answer (isShow), a flag set once an SSP of the chain has loaded, and two
     * callbacks, one for an SSP's ad loaded and one for the waterfall ended; both run only when
     * isShow.
     */
    companion object MediationAdViewCompanion {
        /**
         * A single flag for every banner unit in the process, handed to LoadCoordinator on each
         * start.
         */
        private val loadInFlight = AtomicBoolean(false)

        /**
         * retryAttempt counts scheduled retries. loadMediationAd calls back in with retryAttempt +
         * 1, isShow false and no-op callbacks, reusing the same request id and loaded flag.
         */
        internal fun requestMediationAd(
            context: Context, formats: List<AdFormat>, adConfig: AdConfig, requestId: String,
            listener: CrackleAdViewAdListener?, bidPrice: Double, isShow: Boolean, loadedFlag: AtomicBoolean,
            onAdLoaded: () -> Unit, onAdLoadCompleted: () -> Unit, retryAttempt: Int = 0
        ) {
            try {
                LoadCoordinator.start(
                    adConfig, isShow, loadInFlight, onAdLoadCompleted,
                    MediationAdViewLoadAction(context, formats, adConfig, listener, bidPrice, onAdLoadCompleted, retryAttempt),
                    MediationAdViewIdLoadAction(
                        context, formats, adConfig, requestId, listener, bidPrice, isShow, loadedFlag, onAdLoaded,
                        onAdLoadCompleted, retryAttempt
                    )
                )
                // Recorded only after LoadCoordinator.start returns, so it is skipped if start
                // throws.
                AdEventTracker.trackLoadStart(adConfig.id)
            } catch (t: Throwable) {
                ErrorReporter.report(t.stackTraceToString(), "CrackleMediationAdView_static_Function", "1")
                // Every catch in this chain ends the waterfall for the app when isShow, so an
                // exception still produces an answer through onAdLoadCompleted.
                if (isShow) onAdLoadCompleted()
            }
        }

        /** The waterfall: bids first in sequential mode, then up to concurrency SSPs from startIndex. */
        internal fun handleLoadResult(
            context: Context, formats: List<AdFormat>, adConfig: AdConfig, requestId: String,
            listener: CrackleAdViewAdListener?, bidPrice: Double, isShow: Boolean, loadedFlag: AtomicBoolean,
            onAdLoaded: () -> Unit, onAdLoadCompleted: () -> Unit, emptyRetryCount: Int, startIndex: Int,
            inAppBid: AdResponse, biddingDone: Boolean, adsError: AdsError, retryAttempt: Int
        ) {
            try {
                // An SSP is eligible when it is enabled for the unit, is not the in-house "13"
                // (which enters only through loadMediationAd), and can serve the first format or
                // bid. It must also pass SspUnits at the highest of bidPrice, the in-app bid price
                // and the unit floor, and not be throttled. With bidPrice 0.5, a bid of 1.2 and a
                // floor of 0.8, eligibility is checked at 1.2. An empty list becomes null.
                val eligible = AdRequest.sspMap.entries
                    .filter { adConfig.enabledSsps.items.contains(it.key) && it.key != "13" }
                    .filter { it.value.isBannerAdSupported(formats[0]) || it.value.isBidSupported }
                    .filter { SspUnits.isEligible(adConfig, context, it.value, max(bidPrice, max(inAppBid.price, adConfig.floorPrice))) }
                    .filter { !RequestThrottle.isThrottled(it.key, adConfig) }
                    .takeIf { it.isNotEmpty() }
                if (eligible != null) {
                    // In sequential mode the auction runs first. While bidding has not been done
                    // and there is at least one bidder, the auction takes over and this call
                    // returns; ErrorRetryCallback and LoadSuccessCallback carry the chain on from
                    // its result.
                    if (adConfig.concurrency == 1 && !biddingDone) {
                        val bidders = eligible.filter { it.value.isBidSupported }.map { it.value }
                        if (bidders.isNotEmpty()) {
                            // Bidders are ranked here with an empty request id, unlike the
                            // waterfall ranking below.
                            BidAuctionManager.requestBids(
                                context, SspRanker.rank(bidders, adConfig, "", inAppBid, bidPrice), formats, adConfig, isShow,
                                ErrorRetryCallback(
                                    context, formats, adConfig, requestId, listener, bidPrice, isShow, loadedFlag,
                                    onAdLoaded, onAdLoadCompleted, emptyRetryCount, startIndex, inAppBid, retryAttempt
                                ),
                                LoadSuccessCallback(
                                    context, formats, adConfig, requestId, listener, bidPrice, isShow, loadedFlag,
                                    onAdLoaded, onAdLoadCompleted, emptyRetryCount, startIndex, adsError, retryAttempt
                                )
                            )
                            return
                        }
                    }
                    // After bidding, sequential mode ranks only non-bidders, while parallel mode
                    // ranks every eligible SSP, bidders included.
                    val ssps = if (adConfig.concurrency == 1) eligible.filter { !it.value.isBidSupported }.map { it.value }
                    else eligible.map { it.value }
                    val ranked = SspRanker.rank(ssps, adConfig, requestId, inAppBid, bidPrice)
                    val sspSequence = if (adConfig.concurrency == 1) {
                        // In sequential mode the string is the in-app bid's SSP name, then the
                        // ranked entries through NameMapper, then the other bidders' keys. In
                        // parallel mode it is the ranked entries sorted by NameComparator. No
                        // separator is used, and the result goes to buildRequestExtras.
                        inAppBid.sspName + ranked.joinToString("", transform = NameMapper) +
                            eligible.filter { it.value.isBidSupported && it.value.name != inAppBid.sspName }.joinToString("") { it.key }
                    } else ranked.sortedWith(NameComparator()).joinToString("", transform = NameMapper)
                    // The in-app bid's SSP counts as one more answer; three ranked SSPs plus a bid
                    // give 4.
                    val expectedResponses = ranked.size + if (inAppBid.sspName.isNotEmpty()) 1 else 0
                    if (startIndex < ranked.size) {
                        // Loads one window of concurrency SSPs starting at startIndex. With
                        // concurrency 2 from index 0, indexes 0 and 1 load, and getOrNull skips
                        // indexes past the end, so with one ranked SSP only index 0 loads.
                        for (index in startIndex until adConfig.concurrency + startIndex) {
                            ranked.getOrNull(index)?.let {
                                loadSsp(
                                    it.ssp, context, formats, adConfig, requestId, listener, bidPrice, isShow, loadedFlag,
                                    onAdLoaded, onAdLoadCompleted, index, ranked.size, expectedResponses, it.floor, inAppBid,
                                    biddingDone, sspSequence, retryAttempt, null
                                )
                            }
                        }
                        return
                    }
                    // Once past the end of ranked, a valid in-app bid loads its own SSP at the bid
                    // price if that SSP is still eligible; otherwise the waterfall ends in
                    // loadMediationAd.
                    if (InAppBids.isValid(inAppBid)) {
                        eligible.firstOrNull { it.key == inAppBid.sspName }?.value?.let {
                            loadSsp(
                                it, context, formats, adConfig, requestId, listener, bidPrice, isShow, loadedFlag,
                                onAdLoaded, onAdLoadCompleted, startIndex, ranked.size, expectedResponses, inAppBid.price,
                                inAppBid, biddingDone, sspSequence, retryAttempt, null
                            )
                            return
                        }
                    }
                    loadMediationAd(
                        context, formats, adConfig, requestId, listener, bidPrice, isShow, loadedFlag, onAdLoaded,
                        onAdLoadCompleted, startIndex, ranked.size, expectedResponses, inAppBid, biddingDone, "",
                        retryAttempt, null
                    )
                    return
                }
                // No eligible SSP yet: try once more shortly
                if (emptyRetryCount < 1) {
                    // emptyRetryCount goes from 0 to 1, with a single retry after 200 ms. A second
                    // empty result ends the waterfall with sspCount and expectedResponses both 0.
                    MainThreadRunner.runBackgroundTaskWithDelay(
                        MediationAdViewWaterfallRetry(
                            MediationAdViewCompanion, context, formats, adConfig, requestId, listener, bidPrice, isShow,
                            loadedFlag, onAdLoaded, onAdLoadCompleted, emptyRetryCount + 1, startIndex, inAppBid,
                            biddingDone, adsError, retryAttempt
                        ),
                        200L
                    )
                } else {
                    loadMediationAd(
                        context, formats, adConfig, requestId, listener, bidPrice, isShow, loadedFlag, onAdLoaded,
                        onAdLoadCompleted, startIndex, 0, 0, inAppBid, biddingDone, "", retryAttempt, null
                    )
                }
            } catch (t: Throwable) {
                ErrorReporter.report(t.stackTraceToString(), "CrackleMediationAdView_static_Function", "2")
                if (isShow) onAdLoadCompleted()
            }
        }

        /** One SSP of the waterfall: a bid first for a bidding SSP in parallel mode, else the load. */
        internal fun loadSsp(
            ssp: SSP, context: Context, formats: List<AdFormat>, adConfig: AdConfig, requestId: String,
            listener: CrackleAdViewAdListener?, bidPrice: Double, isShow: Boolean, loadedFlag: AtomicBoolean,
            onAdLoaded: () -> Unit, onAdLoadCompleted: () -> Unit, sspIndex: Int, sspCount: Int,
            expectedResponses: Int, price: Double, inAppBid: AdResponse, biddingDone: Boolean,
            sspSequence: String, retryAttempt: Int, directAd: InHouseAd?
        ) {
            try {
                // In sequential mode, the SSP that placed the in-app bid loads the bid's own ad
                // unit; any other SSP gets its unit from SspUnits at price.
                val sspAdUnitId = if (inAppBid.sspName == ssp.name && adConfig.concurrency == 1) inAppBid.adUnitId
                else SspUnits.adUnitIdFor(adConfig, context, ssp, price)
                // The SSP must appear in the pair's second list to load, and the first list goes
                // to loadSspAd as the initialized adapters. Without a direct in-house ad, a
                // non-empty unit id is required as well.
                val adapters = InitializedSsps.get(context, formats[0])
                if (adapters.second.contains(ssp.name) && (sspAdUnitId.isNotEmpty() || directAd != null)) {
                    // For a parallel bidder, the timeout-scheduling listener is created before the
                    // bid. The loadSspAd that follows later passes scheduleTimeout false, so the
                    // timeout is not scheduled twice.
                    if (ssp.isBidSupported && adConfig.concurrency != 1) {
                        // Started here for its timeout; the bid callbacks carry the load on.
                        createLoadListener(
                            ssp.name, context, formats, adConfig, requestId, listener, bidPrice, isShow, loadedFlag,
                            onAdLoaded, onAdLoadCompleted, sspIndex, sspCount, expectedResponses, inAppBid, biddingDone,
                            sspSequence, retryAttempt, directAd, true
                        )
                        BidAuctionManager.requestBids(
                            context, listOf(Network(ssp, price)), formats, adConfig, isShow,
                            FailureRetryCallback(
                                context, formats, adConfig, requestId, listener, bidPrice, isShow, loadedFlag, onAdLoaded,
                                onAdLoadCompleted, sspIndex, sspCount, expectedResponses, inAppBid, biddingDone,
                                sspSequence, retryAttempt, directAd
                            ),
                            ResponseHandler(
                                adapters, ssp, context, loadedFlag, adConfig, formats, requestId, listener, bidPrice,
                                isShow, onAdLoaded, onAdLoadCompleted, sspIndex, sspCount, expectedResponses, biddingDone,
                                sspSequence, retryAttempt, directAd
                            )
                        )
                    } else {
                        // Non-bidders, and bidders in sequential mode whose auction is already
                        // done, load directly. Only non-bidders are recorded for throttling.
                        loadSspAd(
                            ssp, context, loadedFlag, adConfig, formats, requestId, listener, bidPrice, isShow, onAdLoaded,
                            onAdLoadCompleted, sspIndex, sspCount, expectedResponses, biddingDone, sspSequence,
                            retryAttempt, directAd, directAd?.adUnitId ?: sspAdUnitId, price, inAppBid, adapters.first,
                            !ssp.isBidSupported
                        )
                    }
                } else {
                    // An SSP that cannot load still counts as an answer; in sequential mode the
                    // waterfall moves on at once.
                    if (adConfig.concurrency == 1) {
                        // A fresh flag means an earlier claim can never block this step. In
                        // sequential mode the chain moves to the next SSP, and the answer is also
                        // counted below.
                        retryMediationAd(
                            AtomicBoolean(false), ssp.name, context, formats, adConfig, requestId, listener, bidPrice,
                            isShow, loadedFlag, onAdLoaded, onAdLoadCompleted, sspIndex, sspCount, expectedResponses,
                            inAppBid, biddingDone, sspSequence, retryAttempt, directAd
                        )
                    }
                    loadMediationAdFallback(
                        context, formats, adConfig, requestId, listener, bidPrice, isShow, loadedFlag, onAdLoaded,
                        onAdLoadCompleted, sspIndex, sspCount, expectedResponses, inAppBid, biddingDone, sspSequence,
                        retryAttempt, directAd
                    )
                }
            } catch (t: Throwable) {
                ErrorReporter.report(t.stackTraceToString(), "CrackleMediationAdView_static_Function", "3")
                if (isShow) onAdLoadCompleted()
            }
        }

        /** Asks the SSP for its banner; it caches the banner and answers the listener. */
        internal fun loadSspAd(
            ssp: SSP, context: Context, loadedFlag: AtomicBoolean, adConfig: AdConfig, formats: List<AdFormat>,
            requestId: String, listener: CrackleAdViewAdListener?, bidPrice: Double, isShow: Boolean,
            onAdLoaded: () -> Unit, onAdLoadCompleted: () -> Unit, sspIndex: Int, sspCount: Int,
            expectedResponses: Int, biddingDone: Boolean, sspSequence: String, retryAttempt: Int,
            directAd: InHouseAd?, sspAdUnitId: String, price: Double, inAppBid: AdResponse,
            initializedAdapters: List<String>, recordRequest: Boolean
        ) {
            try {
                val loadListener = createLoadListener(
                    ssp.name, context, formats, adConfig, requestId, listener, bidPrice, isShow, loadedFlag, onAdLoaded,
                    onAdLoadCompleted, sspIndex, sspCount, expectedResponses, inAppBid, biddingDone, sspSequence,
                    // A parallel bidder's timeout was started before its bid, in loadSsp
                    retryAttempt, directAd, adConfig.concurrency == 1 || !ssp.isBidSupported
                )
                // A direct in-house ad supplies its markup and ids in this fixed order; otherwise
                // the in-app bid's data is used.
                val renderParams = directAd?.let {
                    listOf(it.adMarkup, it.bidId, it.impressionId, it.dealId, it.creativeId, it.seatId)
                } ?: inAppBid.data
                // Add-on unit ids are looked up only when the SSP supports add-ons for the first
                // format.
                val addOnAdUnitIds = if (ssp.isAddOnAdUnitIdSupported(formats[0])) SspUnits.addOnAdUnitIds(adConfig, context, ssp, price)
                else emptyMap()
                // The two lambdas record the impression and the revenue against the unit id and
                // SSP name. The boolean is true only when the unit's sspConfigs has an entry for
                // this SSP with enabled set.
                ssp.loadBannerAd(
                    context, sspAdUnitId, formats, loadListener,
                    { AdEventTracker.trackImpression(adConfig.id, directAd, context, ssp.name) },
                    { revenue -> AdEventTracker.trackRevenue(revenue, adConfig.id, ssp.name) },
                    price, renderParams, addOnAdUnitIds, adConfig.loadTimeout,
                    AdRequest.buildRequestExtras(context, ssp, sspAdUnitId, bidPrice, sspSequence, isShow, initializedAdapters),
                    adConfig.loadOptions,
                    adConfig.sspConfigs.items.firstOrNull { it.name == ssp.name }?.enabled == true,
                    adConfig.id, requestId
                )
                // Throttling and the SSP request are recorded after loadBannerAd returns, so a
                // load that throws records neither.
                if (recordRequest) RequestThrottle.record(ssp.name, adConfig)
                AdEventTracker.trackSspRequest(adConfig.id, ssp.name, isShow)
            } catch (t: Throwable) {
                ErrorReporter.report(t.stackTraceToString(), "CrackleMediationAdView_static_Function", "3F")
                if (isShow) onAdLoadCompleted()
            }
        }

        /** The SSP's listener; with isShow and scheduleTimeout, its load timeout is scheduled here too. */
        internal fun createLoadListener(
            sspName: String, context: Context, formats: List<AdFormat>, adConfig: AdConfig, requestId: String,
            listener: CrackleAdViewAdListener?, bidPrice: Double, isShow: Boolean, loadedFlag: AtomicBoolean,
            onAdLoaded: () -> Unit, onAdLoadCompleted: () -> Unit, sspIndex: Int, sspCount: Int,
            expectedResponses: Int, inAppBid: AdResponse, biddingDone: Boolean, sspSequence: String,
            retryAttempt: Int, directAd: InHouseAd?, scheduleTimeout: Boolean
        ): MediationAdViewListener {
            // Shared by the timeout and the listener: whichever comes first claims the answer.
            val isAdStatusReturned = AtomicBoolean(false)
            // A timeout is scheduled only on the show path, with a non-zero loadTimeout, for an
            // SSP ad rather than an in-house one, and when the caller asks for it. In sequential
            // mode each SSP gets its own timeout. In parallel mode only index 0 schedules one, so
            // a whole window shares that single timeout.
            if (isShow && adConfig.loadTimeout != 0L && directAd == null && scheduleTimeout) {
                if (adConfig.concurrency == 1) {
                    MainThreadRunner.runBackgroundTaskWithDelay(
                        MediationAdViewSequentialTimeout(
                            isAdStatusReturned, sspName, context, formats, adConfig, requestId, listener, bidPrice, isShow,
                            loadedFlag, onAdLoaded, onAdLoadCompleted, sspIndex, sspCount, expectedResponses, inAppBid,
                            biddingDone, sspSequence, retryAttempt, directAd
                        ),
                        adConfig.loadTimeout
                    )
                } else if (sspIndex == 0) {
                    MainThreadRunner.runBackgroundTaskWithDelay(
                        MediationAdViewParallelTimeout(
                            requestId, isAdStatusReturned, context, formats, adConfig, listener, bidPrice, isShow,
                            loadedFlag, onAdLoaded, onAdLoadCompleted, sspIndex, sspCount, expectedResponses, inAppBid,
                            biddingDone, sspSequence, retryAttempt, directAd
                        ),
                        adConfig.loadTimeout
                    )
                }
            }
            // The start time is taken as the listener is built, just before the SSP's load is
            // requested.
            return MediationAdViewListener(
                requestId, inAppBid, sspName, isShow, onAdLoaded, isAdStatusReturned, adConfig,
                System.currentTimeMillis(), context, formats, listener, bidPrice, loadedFlag, onAdLoadCompleted,
                sspIndex, sspCount, expectedResponses, biddingDone, sspSequence, retryAttempt, directAd
            )
        }

        /**
         * A sequential SSP that failed or timed out: the in-app bid's SSP on the show path, else the
         * next SSP, else the in-app bid's SSP after the last one. Runs once per SSP and request.
         */
        internal fun retryMediationAd(
            isAdStatusReturned: AtomicBoolean, sspName: String, context: Context, formats: List<AdFormat>,
            adConfig: AdConfig, requestId: String, listener: CrackleAdViewAdListener?, bidPrice: Double,
            isShow: Boolean, loadedFlag: AtomicBoolean, onAdLoaded: () -> Unit, onAdLoadCompleted: () -> Unit,
            sspIndex: Int, sspCount: Int, expectedResponses: Int, inAppBid: AdResponse, biddingDone: Boolean,
            sspSequence: String, retryAttempt: Int, directAd: InHouseAd?
        ) {
            try {
                // A completed request, or a status that is already claimed, stops here. getAndSet
                // makes a failure and a timeout of the same SSP move the waterfall on only once.
                if (RequestRegistry.isCompleted(requestId) || isAdStatusReturned.getAndSet(true)) return
                val bidSsp = if (InAppBids.isValid(inAppBid) && inAppBid.sspName != sspName) AdRequest.sspMap[inAppBid.sspName] else null
                // The bid's SSP loads at once on the show path; off it, only after the last ranked
                // SSP. Off the show path with sspCount 3, indexes 0 and 1 move on and index 2
                // turns to the bid's SSP. When the bid's SSP itself fails, its name matches
                // sspName, so the chain moves to the next index.
                if (bidSsp != null && (isShow || sspIndex >= sspCount - 1)) {
                    loadSsp(
                        bidSsp, context, formats, adConfig, requestId, listener, bidPrice, isShow, loadedFlag, onAdLoaded,
                        onAdLoadCompleted, sspIndex, sspCount, expectedResponses, inAppBid.price, inAppBid, biddingDone,
                        sspSequence, retryAttempt, directAd
                    )
                } else if (sspIndex < sspCount - 1) {
                    // Restarts at sspIndex + 1 with a fresh empty-retry count and the bid stripped
                    // of this SSP. After the last index nothing happens here, and loadSsp's
                    // fallback count ends the waterfall.
                    handleLoadResult(
                        context, formats, adConfig, requestId, listener, bidPrice, isShow, loadedFlag, onAdLoaded,
                        onAdLoadCompleted, 0, sspIndex + 1, InAppBids.without(inAppBid, sspName), biddingDone,
                        AdErrors.internalError, retryAttempt
                    )
                }
            } catch (t: Throwable) {
                ErrorReporter.report(t.stackTraceToString(), "CrackleMediationAdView_static_Function", "5")
                if (isShow) onAdLoadCompleted()
            }
        }

        /** Counts an SSP's answer; once every awaited SSP has failed, the waterfall has ended. */
        internal fun loadMediationAdFallback(
            context: Context, formats: List<AdFormat>, adConfig: AdConfig, requestId: String,
            listener: CrackleAdViewAdListener?, bidPrice: Double, isShow: Boolean, loadedFlag: AtomicBoolean,
            onAdLoaded: () -> Unit, onAdLoadCompleted: () -> Unit, sspIndex: Int, sspCount: Int,
            expectedResponses: Int, inAppBid: AdResponse, biddingDone: Boolean, sspSequence: String,
            retryAttempt: Int, directAd: InHouseAd?
        ) {
            try {
                ResponseCounter.increment(requestId)
                // Parallel mode waits for at most one window, while sequential mode waits for
                // every expected answer. With expectedResponses 4, concurrency 2 ends after 2
                // failures, and concurrency 1 ends after 4.
                val awaited = if (adConfig.concurrency == 1) expectedResponses else min(expectedResponses, adConfig.concurrency)
                if (ResponseCounter.count(requestId) == awaited) {
                    // Reset so that a retry with the same request id counts again from zero.
                    ResponseCounter.reset(requestId)
                    loadMediationAd(
                        context, formats, adConfig, requestId, listener, bidPrice, isShow, loadedFlag, onAdLoaded,
                        onAdLoadCompleted, sspIndex, sspCount, expectedResponses, inAppBid, biddingDone, sspSequence,
                        retryAttempt, directAd
                    )
                }
            } catch (t: Throwable) {
                ErrorReporter.report(t.stackTraceToString(), "CrackleMediationAdView_static_Function", "6")
                if (isShow) onAdLoadCompleted()
            }
        }

        /** The parallel load timeout: ends the waterfall unless an SSP has answered already. */
        internal fun runQueuedRequest(
            requestId: String, isAdStatusReturned: AtomicBoolean, context: Context, formats: List<AdFormat>,
            adConfig: AdConfig, listener: CrackleAdViewAdListener?, bidPrice: Double, isShow: Boolean,
            loadedFlag: AtomicBoolean, onAdLoaded: () -> Unit, onAdLoadCompleted: () -> Unit, sspIndex: Int,
            sspCount: Int, expectedResponses: Int, inAppBid: AdResponse, biddingDone: Boolean,
            sspSequence: String, retryAttempt: Int, directAd: InHouseAd?
        ) {
            // The flag checked here is the one created with index 0's listener.
            if (!RequestRegistry.isCompleted(requestId) && !isAdStatusReturned.getAndSet(true)) {
                loadMediationAd(
                    context, formats, adConfig, requestId, listener, bidPrice, isShow, loadedFlag, onAdLoaded,
                    onAdLoadCompleted, sspIndex, sspCount, expectedResponses, inAppBid, biddingDone, sspSequence,
                    retryAttempt, directAd
                )
            }
        }

        /**
         * The waterfall has ended without an ad: the in-house ad of SSP "13" when one is worth the
         * floor, else a later retry (up to the unit's maxRetries) while no SSP of the chain loaded.
         */
        internal fun loadMediationAd(
            context: Context, formats: List<AdFormat>, adConfig: AdConfig, requestId: String,
            listener: CrackleAdViewAdListener?, bidPrice: Double, isShow: Boolean, loadedFlag: AtomicBoolean,
            onAdLoaded: () -> Unit, onAdLoadCompleted: () -> Unit, sspIndex: Int, sspCount: Int,
            expectedResponses: Int, inAppBid: AdResponse, biddingDone: Boolean, sspSequence: String,
            retryAttempt: Int, directAd: InHouseAd?
        ) {
            try {
                // The in-house backup is tried once per chain. It loads with itself as directAd,
                // so if it also ends up here this branch is skipped. With bidPrice 0.3 and a floor
                // of 0.5, the backup must be worth 0.5 and loads at 0.5.
                if (directAd == null && !loadedFlag.get()) {
                    val backup = SspUnits.findBackup(adConfig, max(bidPrice, adConfig.floorPrice))
                    val ssp = AdRequest.sspMap["13"]
                    if (backup != null && ssp != null) {
                        loadSsp(
                            ssp, context, formats, adConfig, requestId, listener, bidPrice, isShow, loadedFlag, onAdLoaded,
                            onAdLoadCompleted, sspIndex, sspCount, expectedResponses, max(bidPrice, adConfig.floorPrice),
                            inAppBid, biddingDone, sspSequence, retryAttempt, backup
                        )
                        // The backup's own listener answers later, so onAdLoadCompleted is not
                        // called on this path.
                        return
                    }
                }
                // A retry needs retries enabled, an unanswered request id, no load in the chain,
                // and retryAttempt below maxRetries. With maxRetries 2, attempts 1 and 2 can run.
                // Its callbacks do nothing, and its delay comes from RetryBackoff for the new
                // attempt number.
                if (AdRequest.isRetryEnabled(adConfig) && !RequestRegistry.isCompleted(requestId) &&
                    !loadedFlag.get() && retryAttempt < adConfig.maxRetries
                ) {
                    MainThreadRunner.runBackgroundTaskWithDelay({
                        requestMediationAd(
                            context, formats, adConfig, requestId, listener, bidPrice, false, loadedFlag, NoOpCallback,
                            NoOpCallback, retryAttempt + 1
                        )
                    }, RetryBackoff.delayFor(retryAttempt + 1))
                }
                // On the show path the app hears that this attempt has ended, even when a retry
                // has been scheduled.
                if (isShow) onAdLoadCompleted()
            } catch (t: Throwable) {
                ErrorReporter.report(t.stackTraceToString(), "CrackleMediationAdView_static_Function", "7")
                if (isShow) onAdLoadCompleted()
            }
        }
    }
}
