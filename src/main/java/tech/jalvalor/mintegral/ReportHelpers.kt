/*
 * Shared helpers for the Mintegral listeners: they build the report tag in two steps and convert a
 * price before it reaches a callback.
 */
package tech.jalvalor.mintegral

import tech.jalvalor.core_sdk.core.ErrorReporter
import tech.jalvalor.core_sdk.ssp.SSP

/** Appends the adapter's name and then [suffix] to a report tag being built ("ssp=s" + name...). */
fun appendCoreParams(adapter: SSP, builder: StringBuilder, suffix: String): StringBuilder =
    builder.append(adapter.name).append(suffix)

/** Reports [message] under the tag [builder] + the adapter's SDK version + [adapterVersion]. */
fun report(
    adapter: SSP,
    builder: StringBuilder,
    adapterVersion: String,
    reporter: ErrorReporter,
    message: String
) {
    reporter.report(message, builder.append(adapter.sdkVersion).append(adapterVersion).toString())
}

/** Hands a price per mille to the paid-event callback as a price per impression. */
object EcpmReporter {
    fun report(price: Double, divisor: Double, onPrice: (Double) -> Unit) {
        // The divisor is not checked; as Double division, a divisor of 0.0 gives Infinity or NaN
        // instead of throwing.
        onPrice(price / divisor)
    }
}
