/*
 * Wraps one Mintegral load request as a Runnable so it can be scheduled, storing every argument
 * and forwarding them unchanged to runLoad when run. The failures counter and notified flag are
 * held by reference, so runnables built with the same instances share one load's state.
 */
package tech.jalvalor.mintegral

import android.content.Context
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

internal class MintegralLoadRunnable(
    private val adUnitId: String,
    private val placementId: String,
    private val context: Context,
    private val adapter: ZZS12,
    private val format: AdFormat,
    private val failures: AtomicInteger,
    private val notified: AtomicBoolean,
    private val listener: CrackleAdViewAdListener,
    private val price: Double,
    private val extras: Map<String, String?>?,
    private val timeout: Int,
    private val tag: String,
    private val onPrice: (Double) -> Unit,
    private val onImpression: () -> Unit,
) : Runnable {
    override fun run() {
        // Each run calls runLoad again with the same values, and tag is passed under the name
        // adKey.
        runLoad(
            adUnitId = adUnitId,
            placementId = placementId,
            context = context,
            adapter = adapter,
            format = format,
            failures = failures,
            notified = notified,
            listener = listener,
            price = price,
            extras = extras,
            timeout = timeout,
            adKey = tag,
            onPrice = onPrice,
            onImpression = onImpression
        )
    }
}
