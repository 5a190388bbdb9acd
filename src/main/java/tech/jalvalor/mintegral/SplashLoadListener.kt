/*
 * Receives Mintegral splash load results. When ErrorReporter's ready check is on and the ad isn't
 * ready, success hands the cache, failure, loaded and release steps to ErrorReporter.awaitReady as
 * separate objects. Otherwise it caches at once, reports the price and notifies the listener.
 * Failure marks the app-open format with the adapter, destroys the handler and reports the SDK
 * error code.
 */
package tech.jalvalor.mintegral

import android.content.Context
import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.out.MBSplashLoadListener
import com.mbridge.msdk.out.MBridgeIds
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.ErrorReporter
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.s5.MintegralSsp
import tech.jalvalor.s5.ZZS5

/**
 * App-open load callbacks. ZZS5 loads by bid token ([key], checked per token and cached with the
 * handler as a list); ZZS12 loads without one.
 */
class SplashLoadListener(
    private val price: Double,
    private val ad: MBSplashHandler,
    private val context: Context,
    private val adapter: MintegralSsp,
    private val timeout: Int,
    private val adKey: String,
    private val onPrice: (Double) -> Unit,
    private val listener: CrackleAdListener,
    private val key: String? = null
) : MBSplashLoadListener {
    /**
     * Reorders arguments for the token path: key moves to the last parameter and placement becomes
     * adKey.
     */
    constructor(
        price: Double,
        handler: MBSplashHandler,
        key: String,
        context: Context,
        adapter: ZZS5,
        timeout: Int,
        placement: String,
        onPrice: (Double) -> Unit,
        listener: CrackleAdListener
    ) : this(price, handler, context, adapter, timeout, placement, onPrice, listener, key)

    private fun isReady() = if (key == null) ad.isReady() else ad.isReady(key)

    /**
     * The cached value's type depends on the path: either the handler itself, or a two-element
     * list of handler and then token.
     */
    private val cached: Any get() = if (key == null) ad else listOf(ad, key)

    override fun onLoadFailed(mBridgeIds: MBridgeIds?, errMsg: String?, errCode: Int) {
        adapter.updateAdFormatCalled(AdFormat.AO)
        ad.onDestroy()
        listener.onAdFailedToLoad(AdsError(errCode, errMsg ?: ""))
    }

    override fun onLoadSuccessed(mBridgeIds: MBridgeIds?, code: Int) {
        val crackleAd = CrackleAd(price, 0, 0)

        // When the check is disabled, the ready state is never consulted. The wait gets a fresh
        // LoadedNotifier, so its flag is not shared with any other request.
        if (ErrorReporter.isReadyCheckEnabled() && !isReady()) {
            // The ad isn't ready yet, so wait for it before reporting the load
            ErrorReporter.awaitReady(
                "ssp=s${adapter.name}&core=1.2.4&sv=${adapter.sdkVersion}&av=1.2.4.1",
                if (timeout > 0) timeout else 55,
                { isReady() },
                CacheAdAction(AdFormat.AO, onPrice, price, context, adapter, cached, adKey, crackleAd),
                FailedLoadNotifier(listener, adapter),
                LoadedNotifier(listener, price),
                ReleaseAction(ad)
            )
        } else {
            // Here adKey fills the position where the other listeners pass the placement, and the
            // final key argument is an empty string.
            ErrorReporter.cacheAd(
                context.applicationContext,
                adapter.name,
                AdFormat.AO,
                cached,
                if (timeout > 0) timeout else 55,
                adKey,
                crackleAd,
                ""
            )
            EcpmReporter.report(price, 1000.0, onPrice)
            listener.onAdLoaded(price)
        }
    }

    override fun isSupportZoomOut(mBridgeIds: MBridgeIds?, isSupport: Boolean) {}
}
