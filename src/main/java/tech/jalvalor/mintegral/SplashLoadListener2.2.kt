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

/** Listener for Mintegral splash (app-open) ad loads. When
 *  [ErrorReporter] is enabled and the splash is not ready yet, the load
 *  is handed to [ErrorReporter] with readiness checks; otherwise the
 *  [handler] and [unitId] are reported as loaded.
 */
class SplashLoadListener2(
    private val price: Double,
    private val handler: MBSplashHandler,
    private val unitId: String,
    private val context: Context,
    private val adapter: ZZS5,
    private val timeout: Int,
    private val placement: String,
    private val onPrice: (Double) -> Unit,
    private val listener: CrackleAdListener
) : MBSplashLoadListener {

    override fun onLoadSuccessed(ids: MBridgeIds?, p1: Int) {
        val crackleAd = CrackleAd(price, 0, 0)

        // Readiness is checked per unitId, so the same id must go into both checkBlock and the
        // direct-path report.
        if (ErrorReporter.isEnabled && !handler.isReady(unitId)) {
            val builder = StringBuilder("ssp=s")
            val stringBuilder = appendCoreParams(adapter, builder, "&core=1.2.4&sv=")
                .append(adapter.sdkVersion)
                .append("&av=1.2.4.1")
                .toString()

            ErrorReporter.reportWithChecks(
                url = stringBuilder,
                timeoutSeconds = if (timeout > 0) timeout else 55,
                checkBlock = { handler.isReady(unitId) },
                successBlock = SplashLoadAction(
                    onPrice = onPrice,
                    price = price,
                    context = context,
                    adapter = adapter,
                    handler = handler,
                    unitId = unitId,
                    placement = placement,
                    crackleAd = crackleAd,
                ),
                failureBlock = {
                    listener.onAdFailedToLoad(adapter.internalErrorMsg)
                },
                trueBlock = { listener.onAdLoaded(price) },
                falseBlock = SplashReleaseAction(
                    handler = handler
                )
            )
        } else {
            // The handler and unitId are reported together, matching the per-unit isReady check.
            ErrorReporter.reportLoad(
                context.applicationContext,
                adapter.name,
                AdFormat.I,
                listOf(handler, unitId),
                if (timeout > 0) timeout else 55,
                placement,
                crackleAd,
                "",
            )

            reportEcpm(price, 1000.0, onPrice)

            listener.onAdLoaded(price)
        }
    }

    override fun onLoadFailed(ids: MBridgeIds?, s: String?, i: Int) {
        // Resets the shared app-open flag before the handler is destroyed and the failure is
        // reported.
        ZZS5.isAppOpenAdCalled.set(false)
        // Clear resources from splash handler
        handler.onDestroy()

        // Unlike the other failure paths, this one passes the SDK's error code through instead of
        // 0.
        listener.onAdFailedToLoad(
            AdsError(i, s ?: "")
        )
    }

    override fun isSupportZoomOut(ids: MBridgeIds?, p1: Boolean) {}
}
