package tech.jalvalor.s5

import android.content.Context
import com.mbridge.msdk.out.MBBidRewardVideoHandler
import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.out.MBSplashLoadListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.SDKInitStatusListener
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.ErrorReporter
import tech.jalvalor.core_sdk.listener.CrackleAdListener

/**
 * Each private listener ignores the network's reported eCPM and reports the price it was
 * constructed with, both to the caller and to the price callback.
 */
class ZZS5 {

    /**
     * Rewarded listener that caches under AdFormat.R; apart from the format it matches
     * BidRewardedAdListener.
     */
    private class RewardedAdListener(
        private val handler: MBBidRewardVideoHandler,
        private val listener: CrackleAdListener,
        private val price: Double,
        private val context: Context,
        private val adapter: ZZS5,
        private val timeout: Int,
        private val extra: String,
        private val priceCallback: (Double) -> Unit
    ) : CrackleAdListener {

        override fun onAdLoaded(eCPM: Double) {
            // Only the price is carried on the cached ad; the two integer fields are always zero
            // here.
            val crackleAd = CrackleAd(price, 0, 0)
            // Loaded but not yet ready: wait for the handler before reporting the load
            if (ErrorReporter.shouldAwaitReady() && !handler.isBidReady) {
                // The outer listener is not called directly on this path; whether it hears a load
                // or a failure is left to the lambdas handed to awaitReady.
                ErrorReporter.awaitReady(
                    "ssp=s${adapter.name}&core=1.2.4&sv=${adapter.sdkVersion}&av=1.2.4.1",
                    timeout.takeIf { it > 0 } ?: 55,
                    { handler.isBidReady },
                    {
                        // On this path the cache timeout is the fixed 55, not the configured
                        // timeout.
                        ErrorReporter.cacheAd(
                            context.applicationContext,
                            adapter.name,
                            AdFormat.R,
                            handler,
                            55,
                            extra,
                            crackleAd,
                            ""
                        )
                        // Runs after the ad is cached, so the price callback never fires for an ad
                        // that was not stored.
                        processEcpm(price, 1000.0, priceCallback)
                    },
                    {
                        listener.onAdFailedToLoad(adapter.internalErrorMsg)
                    },
                    {
                        listener.onAdLoaded(price)
                    },
                    {
                        handler.clearVideoCache()
                    }
                )
            } else{
                // A timeout of zero or less falls back to 55; for example, 0 gives 55 and 30 stays
                // 30.
                ErrorReporter.cacheAd(
                    context.applicationContext,
                    adapter.name,
                    AdFormat.R,
                    handler,
                    timeout.takeIf { it > 0 } ?: 55,
                    extra,
                    crackleAd,
                    ""
                )
                processEcpm(price, 1000.0, priceCallback)
                // The load is reported last, so by the time the caller hears of it the ad is
                // already in the cache and its price has been processed.
                listener.onAdLoaded(price)
            }
        }

        /**
         * Clears the shared request flag and the handler's video cache before reporting, so a
         * retry from inside the caller's failure callback starts from a cleared state.
         */
        override fun onAdFailedToLoad(adsError: AdsError) {
            ZZS5.isRewardedAdCalled.set(false)
            handler.clearVideoCache()
            listener.onAdFailedToLoad(adsError)
        }

        /**
         * Display, show-failure, dismiss and click events are ignored by this listener.
         */
        override fun onAdDisplayed() {}

        override fun onAdFailedToShow(adsError: AdsError) {}

        override fun onAdDismissed() {}

        override fun onAdClicked() {}
    }

    /**
     * Same flow as RewardedAdListener, but the ad is cached under AdFormat.RI.
     */
    private class BidRewardedAdListener(
        private val handler: MBBidRewardVideoHandler,
        private val listener: CrackleAdListener,
        private val price: Double,
        private val context: Context,
        private val adapter: ZZS5,
        private val timeout: Int,
        private val extra: String,
        private val priceCallback: (Double) -> Unit
    ) : CrackleAdListener {

        override fun onAdLoaded(eCPM: Double) {
            val crackleAd = CrackleAd(price, 0, 0)
            // Loaded but not yet ready: wait for the handler before reporting the load
            if (ErrorReporter.shouldAwaitReady() && !handler.isBidReady) {
                ErrorReporter.awaitReady(
                    "ssp=s${adapter.name}&core=1.2.4&sv=${adapter.sdkVersion}&av=1.2.4.1",
                    timeout.takeIf { it > 0 } ?: 55,
                    { handler.isBidReady },
                    {
                        ErrorReporter.cacheAd(
                            context.applicationContext,
                            adapter.name,
                            AdFormat.RI,
                            handler,
                            55,
                            extra,
                            crackleAd,
                            ""
                        )
                        processEcpm(price, 1000.0, priceCallback)
                    },
                    {
                        listener.onAdFailedToLoad(adapter.internalErrorMsg)
                    },
                    {
                        listener.onAdLoaded(price)
                    },
                    {
                        handler.clearVideoCache()
                    }
                )
            } else{
                ErrorReporter.cacheAd(
                    context.applicationContext,
                    adapter.name,
                    AdFormat.RI,
                    handler,
                    timeout.takeIf { it > 0 } ?: 55,
                    extra,
                    crackleAd,
                    ""
                )
                processEcpm(price, 1000.0, priceCallback)
                listener.onAdLoaded(price)
            }
        }

        override fun onAdFailedToLoad(adsError: AdsError) {
            ZZS5.isRewardedAdCalled.set(false)
            handler.clearVideoCache()
            listener.onAdFailedToLoad(adsError)
        }

        override fun onAdDisplayed() {}

        override fun onAdFailedToShow(adsError: AdsError) {}

        override fun onAdDismissed() {}

        override fun onAdClicked() {}
    }

    /**
     * Splash load listener; the handler and placement id are cached together as a list, because
     * readiness is checked per placement.
     */
    private class SplashAdListener(
        private val price: Double,
        private val handler: MBSplashHandler,
        private val placementId: String,
        private val context: Context,
        private val adapter: ZZS5,
        private val timeout: Int,
        private val extra: String,
        private val priceCallback: (Double) -> Unit,
        private val listener: CrackleAdListener
    ) : MBSplashLoadListener {

        override fun isSupportZoomOut(ids: MBridgeIds?, isSupport: Boolean) {}

        /**
         * A null error message becomes an empty string, so AdsError always gets a non-null
         * message; the handler is destroyed before the failure is passed on.
         */
        override fun onLoadFailed(ids: MBridgeIds?, errorMsg: String?, errorCode: Int) {
            ZZS5.isAppOpenAdCalled.set(false)
            handler.onDestroy()
            listener.onAdFailedToLoad(AdsError(errorCode, errorMsg ?: ""))
        }

        override fun onLoadSuccessed(ids: MBridgeIds?, status: Int) {
            // Same cache, price and notify order as the rewarded listeners, with
            // isReady(placementId) as the readiness check.
            val crackleAd = CrackleAd(price, 0, 0)
            // Loaded but not yet ready: wait for the handler before reporting the load
            if (ErrorReporter.shouldAwaitReady() && !handler.isReady(placementId)) {
                ErrorReporter.awaitReady(
                    "ssp=s${adapter.name}&core=1.2.4&sv=${adapter.sdkVersion}&av=1.2.4.1",
                    timeout.takeIf { it > 0 } ?: 55,
                    { handler.isReady(placementId) },
                    {
                        ErrorReporter.cacheAd(
                            context.applicationContext,
                            adapter.name,
                            AdFormat.R,
                            listOf(handler, placementId),
                            55,
                            extra,
                            crackleAd,
                            ""
                        )
                        processEcpm(price, 1000.0, priceCallback)
                    },
                    {
                        listener.onAdFailedToLoad(adapter.internalErrorMsg)
                    },
                    {
                        listener.onAdLoaded(price)
                    },
                    {
                        handler.onDestroy()
                    }
                )
            } else{
                ErrorReporter.cacheAd(
                    context.applicationContext,
                    adapter.name,
                    AdFormat.R,
                    listOf(handler, placementId),
                    timeout.takeIf { it > 0 } ?: 55,
                    extra,
                    crackleAd,
                    ""
                )
                processEcpm(price, 1000.0, priceCallback)
                listener.onAdLoaded(price)
            }
        }
    }

    /**
     * Same as SplashAdListener except the ad is cached under AdFormat.RI.
     */
    private class SplashListAdListener(
        private val price: Double,
        private val handler: MBSplashHandler,
        private val placementId: String,
        private val context: Context,
        private val adapter: ZZS5,
        private val timeout: Int,
        private val extra: String,
        private val priceCallback: (Double) -> Unit,
        private val listener: CrackleAdListener
    ) : MBSplashLoadListener {

        override fun isSupportZoomOut(ids: MBridgeIds?, isSupport: Boolean) {}

        override fun onLoadFailed(ids: MBridgeIds?, errorMsg: String?, errorCode: Int) {
            ZZS5.isAppOpenAdCalled.set(false)
            handler.onDestroy()
            listener.onAdFailedToLoad(AdsError(errorCode, errorMsg ?: ""))
        }

        override fun onLoadSuccessed(ids: MBridgeIds?, status: Int) {
            val crackleAd = CrackleAd(price, 0, 0)
            // Loaded but not yet ready: wait for the handler before reporting the load
            if (ErrorReporter.shouldAwaitReady() && !handler.isReady(placementId)) {
                ErrorReporter.awaitReady(
                    "ssp=s${adapter.name}&core=1.2.4&sv=${adapter.sdkVersion}&av=1.2.4.1",
                    timeout.takeIf { it > 0 } ?: 55,
                    { handler.isReady(placementId) },
                    {
                        ErrorReporter.cacheAd(
                            context.applicationContext,
                            adapter.name,
                            AdFormat.RI,
                            listOf(handler, placementId),
                            55,
                            extra,
                            crackleAd,
                            ""
                        )
                        processEcpm(price, 1000.0, priceCallback)
                    },
                    {
                        listener.onAdFailedToLoad(adapter.internalErrorMsg)
                    },
                    {
                        listener.onAdLoaded(price)
                    },
                    {
                        handler.onDestroy()
                    }
                )
            } else{
                ErrorReporter.cacheAd(
                    context.applicationContext,
                    adapter.name,
                    AdFormat.RI,
                    listOf(handler, placementId),
                    timeout.takeIf { it > 0 } ?: 55,
                    extra,
                    crackleAd,
                    ""
                )
                processEcpm(price, 1000.0, priceCallback)
                listener.onAdLoaded(price)
            }
        }
    }

    /**
     * Receives the result of one SDK init attempt; retryAttempt says which attempt this is.
     */
    class SdkInitListener(
        private val isInitialized: AtomicBoolean,
        private val retryAttempt: Int,
        private val sdkKey: String,
        private val adapter: ZZS5
    ) : SDKInitStatusListener {

        override fun onInitSuccess() {
            // The flag is set before the callbacks run, so a callback that reads it already sees
            // true.
            isInitialized.set(true)
            // map is used only to run each callback in order; the resulting list is discarded.
            AdConfig.initCallbacks.map {
                it()
            }
        }

        override fun onInitFail(errorMsg: String) {
            // Failures before the fifth attempt are not reported; from attempt 5 on, each failure
            // is reported with its message, the app key and the server API key.
            if (retryAttempt >= 5) {
                val errorReporter = ErrorReporter
                val errorMessage =
                    "init:errorMessage=$errorMsg&appKey=${sdkKey}&pubKey=${AdConfig.serverAPIKey}&retryAttempt=$retryAttempt"
                errorReporter.report("ssp=s${adapter.name}&core=1.2.4&sv=${adapter.sdkVersion}&av=1.2.4.1", errorMessage)
            }
        }
    }

    /**
     * Reads the flag each time it is invoked, so callers see the current value rather than one
     * captured when this object was created.
     */
    class FlagGetter(private val flag: AtomicBoolean): () -> Boolean {
        override fun invoke(): Boolean {
            return flag.get()
        }

    }
}
