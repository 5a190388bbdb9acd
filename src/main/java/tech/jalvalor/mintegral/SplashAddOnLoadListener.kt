/*
 * Handles the load result of one Mintegral splash request, turning it into a cached ad plus a
 * single load notice shared by parallel requests. On success it either caches the ad at once or,
 * when readiness checking is on and the handler is not yet ready, gives ErrorReporter.awaitReady a
 * readiness probe and actions to cache, report failure, report the load and release. On failure it
 * frees the AdFormat.AO flag and destroys the handler, and only the last pending request may tell
 * the listener. The secondary constructor starts a one-request group with a fresh false flag and a
 * count of one.
 */
package tech.jalvalor.mintegral

import android.content.Context
import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.out.MBSplashLoadListener
import com.mbridge.msdk.out.MBridgeIds
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.ErrorReporter
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.s5.MintegralSsp
import tech.jalvalor.s5.ZZS5

/**
 * Load callbacks for a splash (app-open) request made as an add-on of an interstitial load; the ad
 * is cached as an interstitial. pendingCount and isLoaded are shared with the other
 * requests of the same load. ZZS5 loads by bid token ([unitId], checked per token and cached
 * with the handler); ZZS12 loads without one.
 */
class SplashAddOnLoadListener(
    private val ecpm: Double,
    private val splashHandler: MBSplashHandler,
    private val context: Context,
    private val adapter: MintegralSsp,
    private val timeout: Int,
    private val placement: String,
    private val onPriceUpdate: (Double) -> Unit,
    private val isLoaded: AtomicBoolean,
    private val listener: CrackleAdListener,
    private val pendingCount: AtomicInteger,
    private val unitId: String? = null
) : MBSplashLoadListener {
    /**
     * With a count of 1, this request's own failure brings the count to zero, so this request
     * alone decides whether the listener hears onAdFailedToLoad.
     */
    constructor(
        price: Double,
        handler: MBSplashHandler,
        unitId: String,
        context: Context,
        adapter: ZZS5,
        timeout: Int,
        placement: String,
        onPrice: (Double) -> Unit,
        listener: CrackleAdListener
    ) : this(price, handler, context, adapter, timeout, placement, onPrice, AtomicBoolean(false), listener, AtomicInteger(1), unitId)

    // Readiness is checked per unitId when there is one, so the same id goes into the check and
    // into the cached ad.
    private fun isReady() = if (unitId == null) splashHandler.isReady() else splashHandler.isReady(unitId)

    /**
     * Without a unitId the handler alone is cached. With one, a two-element list keeps the id next
     * to the handler, so the id travels with the handler into the cache.
     */
    private val ad: Any get() = if (unitId == null) splashHandler else listOf(splashHandler, unitId)

    override fun onLoadSuccessed(ids: MBridgeIds?, param1: Int) {
        // The CrackleAd keeps ecpm unconverted, while onPriceUpdate later receives it divided by
        // 1000.
        val crackleAd = CrackleAd(ecpm, 0, 0)
        // If readiness checking is off or the handler is already ready, the ad is cached now
        // instead of waiting.
        if (ErrorReporter.isReadyCheckEnabled() && !isReady()) {
            // Loaded but not ready yet: let the core wait for the handler to become ready
            ErrorReporter.awaitReady(
                appendCoreParams(adapter, StringBuilder("ssp=s"), "&core=1.2.4&sv=")
                    .append(adapter.sdkVersion).append("&av=1.2.4.1").toString(),
                if (timeout > 0) timeout else 55,
                { isReady() },
                CacheAdAction(
                    AdFormat.I,
                    onPriceUpdate,
                    ecpm,
                    context,
                    adapter,
                    ad,
                    placement,
                    crackleAd
                ),
                LoadFailedNotifier(
                    listener,
                    adapter,
                    pendingCount,
                    isLoaded,
                    AdFormat.AO
                ),
                LoadedNotifier(
                    listener,
                    ecpm,
                    isLoaded
                ),
                ReleaseAction(splashHandler)
            )
        } else {
            // A timeout of 0 or below falls back to 55, the same fallback the wait path uses. So a
            // timeout of -1 caches with 55, and a timeout of 30 caches with 30.
            ErrorReporter.cacheAd(
                context.applicationContext,
                adapter.name,
                AdFormat.I,
                ad,
                if (timeout <= 0) 55 else timeout,
                placement,
                crackleAd,
                ""
            )
            // An ecpm of 3.0 reaches onPriceUpdate as 0.003.
            EcpmReporter.report(ecpm, 1000.0, onPriceUpdate)
            // Only the first successful request triggers onAdLoaded.
            if (isLoaded.compareAndSet(false, true)) {
                // The host gets ecpm itself, not the per-impression value passed to onPriceUpdate.
                listener.onAdLoaded(ecpm)
            }
        }
    }

    /**
     * Zoom-out support has no effect on the load result.
     */
    override fun isSupportZoomOut(ids: MBridgeIds?, supportZoomOut: Boolean) {}

    override fun onLoadFailed(ids: MBridgeIds?, errorMsg: String?, code: Int) {
        // Resets the shared in-progress flag and destroys this handler after the failed load.
        adapter.updateAdFormatCalled(AdFormat.AO)
        // The handler is destroyed on every failure, whatever happens to the other requests in the
        // group.
        splashHandler.onDestroy()
        // Failure is reported once, by the last outstanding request, and only when no request
        // loaded. Once the count has passed zero, later failures stay silent.
        if (pendingCount.decrementAndGet() == 0) {
            // Take a count of 2 where both requests fail. The first failure brings the count to 1
            // and stays silent. The second brings it to 0 and reports, unless some request has
            // already set isLoaded.
            if (!isLoaded.get()) {
                listener.onAdFailedToLoad(AdsError(code, errorMsg ?: ""))
            }
        }
    }
}
