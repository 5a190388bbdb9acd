/*
 * Adapts the MBridge SDK's interstitial, rewarded video and splash ads to CrackleAdListener
 * callbacks, reading each placement id and key from a loader map in the auction configuration.
 * Every load or show call builds a fresh SDK handler, attaches one of the private listener classes
 * and starts the request. The listener then turns SDK events into onAdLoaded, onAdFailedToLoad,
 * onAdDisplayed, onAdDismissed and reward calls. Load listeners share an AtomicInteger of open
 * attempts and an AtomicBoolean for success, so success is reported at most once and failure only
 * after the last attempt ends with nothing loaded. The companion flags are process-wide and are
 * cleared on failure, close and dismissal.
 */
package tech.jalvalor.s5

import android.app.Activity
import android.content.Context
import android.widget.RelativeLayout
import com.mbridge.msdk.MBridgeConstans
import com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener
import com.mbridge.msdk.out.MBRewardVideoHandler
import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.out.MBSplashLoadListener
import com.mbridge.msdk.out.MBSplashShowListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.mbridge.msdk.out.RewardInfo
import com.mbridge.msdk.out.RewardVideoListener
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.ErrorReporter
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

/**
 * configuration may be null. In that case initialize reports false, and every load and show method
 * returns at its props lookup without calling any listener or ready callback.
 */
class ZZS12(
    private val configuration: CrackleCrackleAuctionConfiguration? = null
) : Adapter {

    companion object {
        @JvmField
        val isInterstitialAdCalled = AtomicBoolean(false)

        @JvmField
        val isRewardedAdCalled = AtomicBoolean(false)

        @JvmField
        val isAppOpenAdCalled = AtomicBoolean(false)
    }

    /**
     * Adapter name passed to ErrorReporter.cacheAd with every cached ad.
     */
    override val name = "mintegral"

    /**
     * version and sdkVersion both return the SDK constant; sdkVersion is also appended to the
     * query string used for the readiness wait.
     */
    override val version: String
        get() = MBridgeConstans.VERSION_NAME

    override val sdkVersion: String
        get() = MBridgeConstans.VERSION_NAME

    /**
     * Reports its result through initSucceeded and never through a return value. A null
     * configuration, null adapterConfig or null appId ends in initSucceeded(false) through the
     * elvis return. An empty appId or an empty apiName also fails. A null apiName passes this
     * check, because null?.isEmpty() == true is false, and is handed to the SDK as null.
     */
    override fun initialize(activity: Activity, initSucceeded: (Boolean) -> Unit) {
        val appId = configuration?.adapterConfig?.appId ?: return initSucceeded(false)
        if (appId.isEmpty() || configuration.adapterConfig?.apiName?.isEmpty() == true) {
            initSucceeded(false)
            return
        }
        MBridgeSDKFactory.getMBridgeSDK().init(
            MBridgeSDKFactory.getMBridgeSDK().getMBConfigurationMap(
                configuration.adapterConfig?.appId, configuration.adapterConfig?.apiName
            ), activity
        )
        // Success is reported as soon as init has been called. Nothing here waits for the SDK to
        // confirm, so true only means that the call was made.
        initSucceeded.invoke(true)
    }

    /**
     * Gate that loadInterstitial waits on. It becomes true only when initInterstitial runs.
     */
    override val isInterstitialInitialized = Value<Boolean>(false)

    /**
     * timeout and listener are not used; the call only opens the gate for loadInterstitial.
     */
    override fun initInterstitial(timeout: Int, listener: CrackleAdListener) {
        isInterstitialInitialized.update(true)
    }

    /**
     * Turns the load events of one MBNewInterstitialHandler into at most one onAdLoaded or one
     * onAdFailedToLoad. remaining counts open attempts (loadInterstitial passes 1) and isLoaded
     * records that success was already reported. Only the resource-load callbacks act. The show
     * callbacks are empty here because showInterstitial attaches InterstitialShowListener instead.
     */
    private class InterstitialLoadListener(
        val handler: MBNewInterstitialHandler,
        val remaining: AtomicInteger,
        val isLoaded: AtomicBoolean,
        val listener: CrackleAdListener,
        val cpm: Double,
        val context: Context,
        val adapter: ZZS12,
        val timeout: Int,
        val adUnit: String,
        val onRevenue: (Double) -> Unit
    ) : NewInterstitialListener {
        /**
         * Campaign data alone does not count as loaded; the ad counts only when
         * onResourceLoadSuccess arrives.
         */
        override fun onLoadCampaignSuccess(p0: MBridgeIds?) {
        }

        override fun onResourceLoadSuccess(p0: MBridgeIds?) {
            // Wraps the auction cpm with two zero fields; this is the value stored with the cached
            // ad in both branches.
            val token = CrackleAd(cpm, 0, 0)
            // The readiness wait runs only when ErrorReporter enables it and the handler is not
            // yet ready. Otherwise the ad is cached and reported at once in the else branch.
            if (ErrorReporter.isReadyCheckEnabled() && !handler.isReady) {
                // Waits until the handler reports ready before the ad counts as loaded
                ErrorReporter.awaitReady(
                    ReportQuery.appendAdapter(adapter, StringBuilder("ssp=s"), "&core=1.2.4&sv=")
                        .append(adapter.sdkVersion).append("&av=1.2.4.1").toString(),
                    if (timeout > 0) timeout else 55,
                    { handler.isReady },
                    {
                        // This block caches the handler under the adapter name with the fixed
                        // value 55, whatever timeout was given, and then passes cpm with 1000.0 to
                        // RevenueReporter.
                        ErrorReporter.cacheAd(
                            context.applicationContext,
                            adapter.name,
                            AdFormat.InterstitialFormat,
                            handler,
                            55,
                            adUnit,
                            token,
                            ""
                        )
                        RevenueReporter.report(cpm, 1000.0, onRevenue)
                    },
                    {
                        // This block abandons the attempt. It clears the interstitial flag, and if
                        // this was the last open attempt and nothing has loaded, it reports
                        // failure with the text "no error".
                        isInterstitialAdCalled.set(false)
                        if (remaining.decrementAndGet() == 0) {
                            if (!isLoaded.get()) {
                                listener.onAdFailedToLoad(AdsError(0, "no error"))
                            }
                        }
                    },
                    {
                        // compareAndSet lets only the first caller report success, even if this
                        // block and another path both reach it.
                        if (isLoaded.compareAndSet(false, true)) {
                            listener.onAdLoaded(cpm)
                        }
                    },
                    {
                        // Cleanup block that drops the handler's cached video.
                        handler.clearVideoCache()
                    }
                )
            } else {
                // A timeout of 0 or less is replaced by 55. For example, timeout 0 caches with 55
                // and timeout 30 caches with 30.
                ErrorReporter.cacheAd(
                    context.applicationContext,
                    adapter.name,
                    AdFormat.InterstitialFormat,
                    handler,
                    if (timeout > 0) timeout else 55,
                    adUnit,
                    token,
                    ""
                )
                RevenueReporter.report(cpm, 1000.0, onRevenue)
                // Caching and revenue happen before onAdLoaded, so the ad is already stored when
                // the caller hears of it.
                if (isLoaded.compareAndSet(false, true)) {
                    listener.onAdLoaded(cpm)
                }
            }
        }

        /**
         * remaining starts at 1, so the first failure drops it to 0. Unless success was already
         * recorded, the caller then receives p1, or an empty message when p1 is null. The flag and
         * cache are cleared first, whatever the count.
         */
        override fun onResourceLoadFail(p0: MBridgeIds?, p1: String?) {
            isInterstitialAdCalled.set(false)
            handler.clearVideoCache()
            if (remaining.decrementAndGet() == 0) {
                if (!isLoaded.get()) {
                    listener.onAdFailedToLoad(AdsError(0, p1 ?: ""))
                }
            }
        }

        override fun onAdClicked(p0: MBridgeIds?) {
        }

        override fun onAdShow(p0: MBridgeIds?) {
        }

        override fun onAdClose(p0: MBridgeIds?, p1: RewardInfo?) {
        }

        override fun onShowFail(p0: MBridgeIds?, p1: String?) {
        }

        override fun onVideoComplete(p0: MBridgeIds?) {
        }

        override fun onEndcardShow(p0: MBridgeIds?) {
        }

        override fun onAdCloseWithNIReward(p0: MBridgeIds?, p1: RewardInfo?) {
        }
    }

    /**
     * index selects the entry in configuration.loaders. currency is not used.
     */
    override fun loadInterstitial(
        activity: Activity,
        adUnit: String,
        index: Int,
        onRevenue: (Double) -> Unit,
        ready: (Boolean) -> Unit,
        listener: CrackleAdListener,
        timeout: Int,
        cpm: Double,
        currency: String
    ) {
        // Blocks the calling thread until initInterstitial has run or timeout*100 ms have passed;
        // for example, timeout 30 waits at most 3000 ms. The result is discarded, so the load goes
        // on even if initialization never happened. With a timeout of 0 or less there is no wait.
        if (!isInterstitialInitialized.data && timeout > 0) {
            runBlocking { withTimeoutOrNull(timeout * 100L) { isInterstitialInitialized.get { it } } }
        }
        // A null configuration, null loaders or an entry that is not a Map ends the call with no
        // callback to listener or ready.
        val props = configuration?.loaders?.get(index) as? Map<*, *> ?: return
        // A placementId or key that is missing or not a String reaches the SDK constructor as
        // null.
        val newInterstitialHandler = MBNewInterstitialHandler(
            activity,
            props["placementId"] as? String,
            props["key"] as? String
        )
        // This local shadows the listener parameter. From here on, "listener" is the wrapper, and
        // it forwards to the caller's listener.
        val listener = InterstitialLoadListener(
            newInterstitialHandler, AtomicInteger(1), AtomicBoolean(false),
            listener, cpm, activity, this, timeout, adUnit, onRevenue
        )
        newInterstitialHandler.setInterstitialVideoListener(listener)
        // ready receives the readiness of the new handler before load() has been called on it.
        ready(newInterstitialHandler.isReady)
        // The listener is attached before load(), so load callbacks always have a receiver.
        newInterstitialHandler.load()
    }

    /**
     * Forwards show-time events of an interstitial handler to the caller. handler is typed Any and
     * cast back on close and show failure, so it must be an MBNewInterstitialHandler, which is
     * what showInterstitial passes. The load callbacks are empty.
     */
    private class InterstitialShowListener(
        val onShown: () -> Unit,
        val listener: CrackleAdListener,
        val handler: Any,
        val adapter: ZZS12
    ) : NewInterstitialListener {
        override fun onLoadCampaignSuccess(p0: MBridgeIds?) {
        }

        override fun onResourceLoadSuccess(p0: MBridgeIds?) {
        }

        override fun onResourceLoadFail(p0: MBridgeIds?, p1: String?) {
        }

        override fun onAdClicked(p0: MBridgeIds?) {
            listener.onAdClicked()
        }

        /**
         * onShown runs before onAdDisplayed.
         */
        override fun onAdShow(p0: MBridgeIds?) {
            onShown()
            listener.onAdDisplayed()
        }

        /**
         * The flag and video cache are cleared before onAdDismissed, so code reacting to the
         * dismissal already sees the flag as false.
         */
        override fun onAdClose(p0: MBridgeIds?, p1: RewardInfo?) {
            isInterstitialAdCalled.set(false)
            (handler as MBNewInterstitialHandler).clearVideoCache()
            listener.onAdDismissed()
        }

        override fun onShowFail(p0: MBridgeIds?, p1: String?) {
            isInterstitialAdCalled.set(false)
            (handler as MBNewInterstitialHandler).clearVideoCache()
            listener.onAdFailedToShow(AdsError(0, p1 ?: ""))
            // Besides the listener callback, show failures go to ReportSender with a tag naming
            // this place, followed by the SDK message.
            ReportSender.send(
                adapter,
                ReportQuery.appendAdapter(adapter, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                "&av=1.2.4.1",
                ErrorReporter,
                "onShowFailIntInInt?" + p1
            )
        }

        override fun onVideoComplete(p0: MBridgeIds?) {
        }

        override fun onEndcardShow(p0: MBridgeIds?) {
        }

        override fun onAdCloseWithNIReward(p0: MBridgeIds?, p1: RewardInfo?) {
        }
    }

    /**
     * Handles show events for an MBSplashHandler drawn in adContainer inside its own activity.
     * Dismissal and show failure both empty the container, clear the app-open flag, destroy the
     * handler and finish the activity.
     */
    private class InterstitialSplashShowListener(
        val onShown: () -> Unit,
        val listener: CrackleAdListener,
        val adContainer: RelativeLayout,
        val adapter: ZZS12,
        val handler: Any,
        val activity: Activity
    ) : MBSplashShowListener {
        override fun onAdClicked(p0: MBridgeIds?) {
            listener.onAdClicked()
        }

        /**
         * The caller hears onAdDismissed before the handler is destroyed and the activity
         * finishes.
         */
        override fun onDismiss(p0: MBridgeIds?, p1: Int) {
            adContainer.removeAllViews()
            isAppOpenAdCalled.set(false)
            listener.onAdDismissed()
            (handler as MBSplashHandler).onDestroy()
            activity.finish()
        }

        /**
         * The failure is forwarded and reported before the handler is destroyed; the activity is
         * finished last.
         */
        override fun onShowFailed(p0: MBridgeIds?, p1: String?) {
            adContainer.removeAllViews()
            isAppOpenAdCalled.set(false)
            listener.onAdFailedToShow(AdsError(0, p1 ?: ""))
            ReportSender.send(
                adapter,
                ReportQuery.appendAdapter(adapter, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                "&av=1.2.4.1",
                ErrorReporter,
                "onShowFailAOInInt?" + p1
            )
            (handler as MBSplashHandler).onDestroy()
            activity.finish()
        }

        /**
         * onShown runs before onAdDisplayed, as in the other show listeners.
         */
        override fun onShowSuccessed(p0: MBridgeIds?) {
            onShown()
            listener.onAdDisplayed()
        }

        override fun onAdTick(p0: MBridgeIds?, p1: Long) {
        }

        override fun onZoomOutPlayFinish(p0: MBridgeIds?) {
        }

        override fun onZoomOutPlayStart(p0: MBridgeIds?) {
        }
    }

    /**
     * Builds a new handler, attaches InterstitialShowListener and calls load(), then checks
     * isReady on that same handler right away. It calls show() only if the handler is ready at
     * that moment. Otherwise it reports ready(false) and onAdFailedToLoad with "interstitial is
     * not ready".
     */
    override fun showInterstitial(
        activity: Activity,
        index: Int,
        ready: (Boolean) -> Unit,
        onShown: () -> Unit,
        listener: CrackleAdListener
    ) {
        val props = configuration?.loaders?.get(index) as? Map<*, *> ?: return
        val newInterstitialHandler = MBNewInterstitialHandler(
            activity,
            props["placementId"] as? String,
            props["key"] as? String
        )
        val listener2 = InterstitialShowListener(onShown, listener, newInterstitialHandler, this)
        newInterstitialHandler.setInterstitialVideoListener(listener2)
        newInterstitialHandler.load()
        if (newInterstitialHandler.isReady) {
            // The flag is set before show() because InterstitialShowListener clears it on close or
            // show failure.
            isInterstitialAdCalled.set(true)
            newInterstitialHandler.show()
            ready(true)
        } else {
            ready(false)
            listener.onAdFailedToLoad(AdsError(0, "interstitial is not ready"))
        }
    }

    /**
     * Gate that loadRewarded waits on; only initRewarded sets it.
     */
    override val isRewardedInitialized = Value<Boolean>(false)

    override fun initRewarded(timeout: Int, listener: CrackleAdListener) {
        isRewardedInitialized.update(true)
    }

    /**
     * Applies the same single-outcome logic as InterstitialLoadListener, but as a
     * CrackleAdListener fed by the RewardVideoListener in loadRewarded. Ads are cached with
     * AdFormat.RI, and the rewarded flag is cleared on failure.
     */
    private class RewardedLoadListener(
        val handler: MBRewardVideoHandler,
        val remaining: AtomicInteger,
        val isLoaded: AtomicBoolean,
        val listener: CrackleAdListener,
        val cpm: Double,
        val context: Context,
        val adapter: ZZS12,
        val timeout: Int,
        val adUnit: String,
        val onRevenue: (Double) -> Unit
    ) : CrackleAdListener {

        /**
         * eCpm is ignored; the cpm given at construction is what gets cached and reported.
         */
        override fun onAdLoaded(eCpm: Double) {
            val token = CrackleAd(cpm, 0, 0)
            // The readiness check, the 55 fallback and the compareAndSet follow the same pattern
            // as the interstitial load listener.
            if (ErrorReporter.isReadyCheckEnabled() && !handler.isReady) {
                // Waits until the handler reports ready before the ad counts as loaded
                ErrorReporter.awaitReady(
                    ReportQuery.appendAdapter(adapter, StringBuilder("ssp=s"), "&core=1.2.4&sv=")
                        .append(adapter.sdkVersion).append("&av=1.2.4.1").toString(),
                    if (timeout > 0) timeout else 55,
                    { handler.isReady },
                    {
                        ErrorReporter.cacheAd(
                            context.applicationContext,
                            adapter.name,
                            AdFormat.RI,
                            handler,
                            55,
                            adUnit,
                            token,
                            ""
                        )
                        RevenueReporter.report(cpm, 1000.0, onRevenue)
                    },
                    {
                        isRewardedAdCalled.set(false)
                        if (remaining.decrementAndGet() == 0) {
                            if (!isLoaded.get()) {
                                listener.onAdFailedToLoad(AdsError(0, "no error"))
                            }
                        }
                    },
                    {
                        if (isLoaded.compareAndSet(false, true)) {
                            listener.onAdLoaded(cpm)
                        }
                    },
                    {
                        handler.clearVideoCache()
                    }
                )
            } else {
                ErrorReporter.cacheAd(
                    context.applicationContext,
                    adapter.name,
                    AdFormat.RI,
                    handler,
                    if (timeout > 0) timeout else 55,
                    adUnit,
                    token,
                    ""
                )
                RevenueReporter.report(cpm, 1000.0, onRevenue)
                if (isLoaded.compareAndSet(false, true)) {
                    listener.onAdLoaded(cpm)
                }
            }
        }

        /**
         * Clears the rewarded flag and the video cache before counting the failure. With remaining
         * at 1, the first failure forwards adsError unchanged unless success was already recorded.
         */
        override fun onAdFailedToLoad(adsError: AdsError) {
            isRewardedAdCalled.set(false)
            handler.clearVideoCache()
            if (remaining.decrementAndGet() == 0) {
                if (!isLoaded.get()) {
                    listener.onAdFailedToLoad(adsError)
                }
            }
        }

        override fun onAdClicked() {
        }

        override fun onAdDismissed() {
        }

        override fun onAdDisplayed() {
        }

        override fun onAdFailedToShow(adsError: AdsError) {
        }
    }

    /**
     * Mirrors loadInterstitial for MBRewardVideoHandler. It has the same init wait, the same
     * silent return when the loader map is missing, and ready is reported before load().
     */
    override fun loadRewarded(
        activity: Activity,
        adUnit: String,
        index: Int,
        onRevenue: (Double) -> Unit,
        ready: (Boolean) -> Unit,
        listener: CrackleAdListener,
        timeout: Int,
        cpm: Double,
        currency: String
    ) {
        // Waits at most timeout*100 ms for initRewarded and ignores the result, as
        // loadInterstitial does.
        if (!isRewardedInitialized.data && timeout > 0) {
            runBlocking { withTimeoutOrNull(timeout * 100L) { isRewardedInitialized.get { it } } }
        }
        val props = configuration?.loaders?.get(index) as? Map<*, *> ?: return
        val rewardVideoHandler = MBRewardVideoHandler(
            activity,
            props["placementId"] as? String,
            props["key"] as? String
        )
        val listener = RewardedLoadListener(
            rewardVideoHandler, AtomicInteger(1), AtomicBoolean(false),
            listener, cpm, activity, this, timeout, adUnit, onRevenue
        )
        // Bridges the SDK's video callbacks into RewardedLoadListener. onVideoLoadSuccess counts
        // as loaded and onLoadSuccess does not. A null message on failure becomes an empty string.
        rewardVideoHandler.setRewardVideoListener(object : RewardVideoListener {
            override fun onVideoLoadSuccess(p0: MBridgeIds?) {
                listener.onAdLoaded(cpm)
            }

            override fun onLoadSuccess(p0: MBridgeIds?) {
            }

            override fun onVideoLoadFail(p0: MBridgeIds?, msg: String?) {
                listener.onAdFailedToLoad(AdsError(0, msg ?: ""))
            }

            override fun onShowFail(p0: MBridgeIds?, msg: String?) {
            }

            override fun onAdShow(p0: MBridgeIds?) {
            }

            override fun onVideoAdClicked(p0: MBridgeIds?) {
            }

            override fun onVideoComplete(p0: MBridgeIds?) {
            }

            override fun onAdClose(p0: MBridgeIds?, rewardInfo: RewardInfo?) {
            }

            override fun onEndcardShow(p0: MBridgeIds?) {
            }
        })
        // ready reflects the handler's state before load() runs.
        ready(rewardVideoHandler.isReady)
        rewardVideoHandler.load()
    }

    /**
     * Used by showRewarded when the activity is AdActivity.CrackleRewardedInterstitialAd. It
     * differs from RewardedShowListener only in the tag sent with show failures. Load callbacks
     * are ignored.
     */
    private class RewardedIntShowListener(
        val listener: CrackleAdListener,
        val handler: Any,
        val onShown: () -> Unit,
        val adapter: ZZS12
    ) : CrackleAdListener {

        override fun onAdLoaded(eCpm: Double) {
        }

        override fun onAdFailedToLoad(adsError: AdsError) {
        }

        override fun onAdClicked() {
            listener.onAdClicked()
        }

        /**
         * Clears the flag and cache before forwarding dismissal; handler must be an
         * MBRewardVideoHandler for the cast to hold.
         */
        override fun onAdDismissed() {
            isRewardedAdCalled.set(false)
            (handler as MBRewardVideoHandler).clearVideoCache()
            listener.onAdDismissed()
        }

        override fun onAdDisplayed() {
            onShown()
            listener.onAdDisplayed()
        }

        /**
         * Forwards the error, then sends it to ReportSender with this listener's tag and the error
         * message.
         */
        override fun onAdFailedToShow(adsError: AdsError) {
            isRewardedAdCalled.set(false)
            (handler as MBRewardVideoHandler).clearVideoCache()
            listener.onAdFailedToShow(adsError)
            ReportSender.send(
                adapter,
                ReportQuery.appendAdapter(adapter, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                "&av=1.2.4.1",
                ErrorReporter,
                "onShowFailRwdInRwdInt?" + adsError.message
            )
        }
    }

    /**
     * Default show listener for showRewarded. Its dismiss and failure handling matches
     * RewardedIntShowListener.
     */
    private class RewardedShowListener(
        val listener: CrackleAdListener,
        val handler: Any,
        val onShown: () -> Unit,
        val adapter: ZZS12
    ) : CrackleAdListener {
        override fun onAdLoaded(eCpm: Double) {
        }

        override fun onAdFailedToLoad(adsError: AdsError) {
        }

        override fun onAdClicked() {
            listener.onAdClicked()
        }

        override fun onAdDismissed() {
            isRewardedAdCalled.set(false)
            (handler as MBRewardVideoHandler).clearVideoCache()
            listener.onAdDismissed()
        }

        override fun onAdDisplayed() {
            onShown()
            listener.onAdDisplayed()
        }

        override fun onAdFailedToShow(adsError: AdsError) {
            isRewardedAdCalled.set(false)
            (handler as MBRewardVideoHandler).clearVideoCache()
            listener.onAdFailedToShow(adsError)
            ReportSender.send(
                adapter,
                ReportQuery.appendAdapter(adapter, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                "&av=1.2.4.1",
                ErrorReporter,
                "onShowFailRwdInRwd?" + adsError.message
            )
        }
    }

    /**
     * Works like InterstitialSplashShowListener, but dismissal also grants a CrackleReward after
     * onAdDismissed and before the handler is destroyed. A show failure grants nothing.
     */
    private class RewardedSplashShowListener(
        val onShown: () -> Unit,
        val listener: CrackleAdListener,
        val adContainer: RelativeLayout,
        val adapter: ZZS12,
        val handler: Any,
        val activity: Activity,
        val rewardListener: CrackleUserRewardListener
    ) : MBSplashShowListener {
        override fun onAdClicked(p0: MBridgeIds?) {
            listener.onAdClicked()
        }

        override fun onDismiss(p0: MBridgeIds?, p1: Int) {
            adContainer.removeAllViews()
            isAppOpenAdCalled.set(false)
            listener.onAdDismissed()
            rewardListener.onUserRewarded(CrackleReward())
            (handler as MBSplashHandler).onDestroy()
            activity.finish()
        }

        override fun onShowFailed(p0: MBridgeIds?, p1: String?) {
            adContainer.removeAllViews()
            isAppOpenAdCalled.set(false)
            listener.onAdFailedToShow(AdsError(0, p1 ?: ""))
            ReportSender.send(
                adapter,
                ReportQuery.appendAdapter(adapter, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                "&av=1.2.4.1",
                ErrorReporter,
                "onShowFailAOInRwd?" + p1
            )
            (handler as MBSplashHandler).onDestroy()
            activity.finish()
        }

        override fun onShowSuccessed(p0: MBridgeIds?) {
            onShown()
            listener.onAdDisplayed()
        }

        override fun onAdTick(p0: MBridgeIds?, p1: Long) {
        }

        override fun onZoomOutPlayFinish(p0: MBridgeIds?) {
        }

        override fun onZoomOutPlayStart(p0: MBridgeIds?) {
        }
    }

    /**
     * Creates a new handler and calls show() without calling load() on it. ready receives that
     * handler's isReady, and show() is called whatever the value is.
     */
    override fun showRewarded(
        activity: Activity,
        index: Int,
        ready: (Boolean) -> Unit,
        listener: CrackleAdListener,
        onShown: () -> Unit,
        rewardListener: CrackleUserRewardListener
    ) {
        val props = configuration?.loaders?.get(index) as? Map<*, *> ?: return
        val rewardVideoHandler = MBRewardVideoHandler(
            activity,
            props["placementId"] as? String,
            props["key"] as? String
        )
        // The activity type decides only which failure tag is reported; both listener classes
        // handle the other events the same way.
        val listener2: CrackleAdListener =
            if (activity is AdActivity.CrackleRewardedInterstitialAd) {
                RewardedIntShowListener(listener, rewardVideoHandler, onShown, this)
            } else {
                RewardedShowListener(listener, rewardVideoHandler, onShown, this)
            }
        rewardVideoHandler.setRewardVideoListener(object : RewardVideoListener {
            override fun onVideoLoadSuccess(p0: MBridgeIds?) {

            }

            override fun onLoadSuccess(p0: MBridgeIds?) {

            }

            // Both show listeners ignore onAdFailedToLoad. A load failure here therefore only
            // resets the flag and the cache and does not reach the caller's listener.
            override fun onVideoLoadFail(p0: MBridgeIds?, msg: String?) {
                isRewardedAdCalled.set(false)
                listener2.onAdFailedToLoad(AdsError(0, msg ?: ""))
                rewardVideoHandler.clearVideoCache()
            }

            // The chosen listener also clears the flag and the cache before this handler clears
            // the cache again.
            override fun onShowFail(p0: MBridgeIds?, msg: String?) {
                isRewardedAdCalled.set(false)
                listener2.onAdFailedToShow(AdsError(0, msg ?: ""))
                rewardVideoHandler.clearVideoCache()
            }

            override fun onAdShow(p0: MBridgeIds?) {
                onShown()
                listener2.onAdDisplayed()
            }

            override fun onVideoAdClicked(p0: MBridgeIds?) {

            }

            override fun onVideoComplete(p0: MBridgeIds?) {

            }

            // Dismissal is reported on close, and the closed video grants the reward.
            override fun onAdClose(p0: MBridgeIds?, rewardInfo: RewardInfo?) {
                isRewardedAdCalled.set(false)
                listener2.onAdDismissed()
                rewardListener.onUserRewarded(CrackleReward())
                rewardVideoHandler.clearVideoCache()
            }

            override fun onEndcardShow(p0: MBridgeIds?) {

            }
        })
        ready(rewardVideoHandler.isReady)
        rewardVideoHandler.show()
    }

    /**
     * Always true, so no app-open initialization is needed; initAppOpen does nothing.
     */
    override fun isAppOpenInitialized(): Boolean {
        return true
    }

    override fun initAppOpen(listener: CrackleAdListener) {

    }

    /**
     * Loads and shows a splash ad in one step inside the given activity. It reads loader entry 0
     * whatever index is, and replaces the activity's whole content with an empty RelativeLayout
     * that loadAndShow draws into. adUnit is stored with the cached ad, and listener and onShown
     * receive the load and show events.
     */
    override fun loadAndShowAppOpen(
        activity: Activity,
        adUnit: String,
        index: Int,
        onRevenue: (Double) -> Unit,
        listener: CrackleAdListener,
        ready: (Boolean) -> Unit,
        logger: (String) -> Unit,
        onShown: () -> Unit,
        timeout: Int,
        cpm: Double,
        currency: String
    ) {
        // Without a configuration or a Map at entry 0, nothing is shown and no callback fires.
        val m = configuration?.loaders?.get(0) as? Map<*, *> ?: return
        val adContainer = RelativeLayout(activity)
        activity.setContentView(adContainer)

        val splashHandler = MBSplashHandler(
            m["placementId"] as? String,
            m["App_Open_Ad_Unit_ID"] as? String
        )
        // There is a single attempt, so remaining starts at 1. isLoaded guards the one success
        // report, as in the load listener classes.
        val isLoaded = AtomicBoolean(false)
        val remaining = AtomicInteger(1)

        val mintegralLoadListener = object : MBSplashLoadListener {
            override fun onLoadSuccessed(p0: MBridgeIds?, p1: Int) {
                val token = CrackleAd(cpm, 0, 0)
                // Same readiness pattern as the load listener classes. On give-up or cleanup, the
                // splash handler is destroyed instead of clearing a video cache.
                if (ErrorReporter.isReadyCheckEnabled() && !splashHandler.isReady) {
                    // Waits until the handler reports ready before the ad counts as loaded
                    ErrorReporter.awaitReady(
                        ReportQuery.appendAdapter(this@ZZS12, StringBuilder("ssp=s"), "&core=1.2.4&sv=")
                            .append(sdkVersion).append("&av=1.2.4.1").toString(),
                        if (timeout > 0) timeout else 55,
                        { splashHandler.isReady },
                        {
                            ErrorReporter.cacheAd(
                                activity.applicationContext,
                                name,
                                AdFormat.RI,
                                splashHandler,
                                55,
                                adUnit,
                                token,
                                ""
                            )
                            RevenueReporter.report(cpm, 1000.0, onRevenue)
                        },
                        {
                            isAppOpenAdCalled.set(false)
                            if (remaining.decrementAndGet() == 0) {
                                if (!isLoaded.get()) {
                                    listener.onAdFailedToLoad(AdsError(0, "no error"))
                                }
                            }
                        },
                        {
                            if (isLoaded.compareAndSet(false, true)) {
                                listener.onAdLoaded(cpm)
                            }
                        },
                        {
                            splashHandler.onDestroy()
                        }
                    )
                } else {
                    ErrorReporter.cacheAd(
                        activity.applicationContext,
                        name,
                        AdFormat.RI,
                        splashHandler,
                        if (timeout > 0) timeout else 55,
                        adUnit,
                        token,
                        ""
                    )
                    RevenueReporter.report(cpm, 1000.0, onRevenue)
                    if (isLoaded.compareAndSet(false, true)) {
                        listener.onAdLoaded(cpm)
                    }
                }
            }

            // The SDK's int code p2 becomes the error code, where the other load failures use 0.
            // The handler is destroyed before the count is checked.
            override fun onLoadFailed(p0: MBridgeIds?, p1: String?, p2: Int) {
                isAppOpenAdCalled.set(false)
                splashHandler.onDestroy()
                if (remaining.decrementAndGet() == 0 && !isLoaded.get()) {
                    listener.onAdFailedToLoad(AdsError(p2, p1 ?: ""))
                }
            }

            override fun isSupportZoomOut(p0: MBridgeIds?, p1: Boolean) {}
        }

        val showListener = object : MBSplashShowListener {
            // Unlike the splash show listener classes, this listener leaves the activity running;
            // it only empties the container and destroys the handler.
            override fun onDismiss(p0: MBridgeIds?, p1: Int) {
                adContainer.removeAllViews()
                isAppOpenAdCalled.set(false)
                splashHandler.onDestroy()
                listener.onAdDismissed()
            }

            override fun onShowFailed(p0: MBridgeIds?, p1: String?) {
                adContainer.removeAllViews()
                splashHandler.onDestroy()
                isAppOpenAdCalled.set(false)
                listener.onAdFailedToShow(AdsError(0, p1 ?: ""))
                ReportSender.send(
                    this@ZZS12,
                    ReportQuery.appendAdapter(this@ZZS12, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                    "&av=1.2.4.1",
                    ErrorReporter,
                    "onShowFailAOInAO?" + p1
                )
            }

            override fun onShowSuccessed(p0: MBridgeIds?) {
                onShown()
                listener.onAdDisplayed()
            }

            override fun onAdClicked(p0: MBridgeIds?) {
                listener.onAdClicked()
            }

            override fun onZoomOutPlayFinish(p0: MBridgeIds?) {

            }

            override fun onZoomOutPlayStart(p0: MBridgeIds?) {

            }

            override fun onAdTick(p0: MBridgeIds?, p1: Long) {
            }
        }

        splashHandler.setSplashLoadListener(mintegralLoadListener)
        splashHandler.setSplashShowListener(showListener)
        // The flag is set before loadAndShow because the load and show listeners clear it on
        // failure and on dismissal.
        isAppOpenAdCalled.set(true)
        splashHandler.loadAndShow(adContainer)
    }
}
