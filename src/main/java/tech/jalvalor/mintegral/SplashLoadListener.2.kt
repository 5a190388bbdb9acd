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

/**
 * key is typed Any but is cast to String for the readiness check, so a non-String key throws
 * ClassCastException there.
 */
class SplashLoadListener(
    private val price: Double,
    private val handler: MBSplashHandler,
    private val key: Any,
    private val context: Context,
    private val adapter: ZZS5,
    private val timeout: Int,
    private val placement: String,
    private val onPrice: (Double) -> Unit,
    private val listener: CrackleAdListener
) : MBSplashLoadListener {

    override fun onLoadSuccessed(ids: MBridgeIds?, type: Int) {
        val ad = CrackleAd(price, 0, 0)
        // the handler is not ready yet: wait for it before reporting the load
        if (ErrorReporter.isReadyCheckEnabled() && !handler.isReady(key as String)) {
            // A timeout of zero or below falls back to 55. On this path the listener is not called
            // directly; loaded, failed and destroy actions are handed to awaitReady instead.
            ErrorReporter.awaitReady(
                SspUrlBuilder.append(adapter, StringBuilder("ssp=s"), "&core=1.2.4&sv=")
                    .append(adapter.sdkVersion)
                    .append("&av=1.2.4.1").toString(),
                if (timeout > 0) timeout else 55,
                SplashRetryAction(handler, key),
                SplashLoadedAction(
                    onPrice,
                    price,
                    context,
                    adapter,
                    handler,
                    key,
                    placement,
                    ad
                ),
                LoadFailedNotifier(listener, adapter),
                LoadedNotifier(listener, price),
                SplashDestroyAction(handler)
            )
        } else {
            // Ready path: the handler and key are cached together as an AO ad with an empty key
            // string. Then the price is reported before onAdLoaded.
            ErrorReporter.cacheAd(
                context.applicationContext,
                adapter.name,
                AdFormat.AO,
                listOf(handler, key),
                if (timeout > 0) timeout else 55,
                placement,
                ad,
                ""
            )

            EcpmReporter.notifyPrice(price, 1000.0, onPrice)

            this.listener.onAdLoaded(price)
        }
    }

    override fun isSupportZoomOut(ids: MBridgeIds?, supported: Boolean) {
    }

    /**
     * isAppOpenAdCalled is reset and the handler destroyed before the listener hears of the
     * failure.
     */
    override fun onLoadFailed(ids: MBridgeIds?, msg: String?, code: Int) {
        ZZS5.isAppOpenAdCalled.set(false)
        handler.onDestroy()
        this.listener.onAdFailedToLoad(AdsError(code, msg ?: ""))
    }
}
