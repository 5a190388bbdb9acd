package tech.jalvalor.mintegral

import tech.jalvalor.core_sdk.listener.CrackleAdListener

/**
 * Failure callback for the readiness wait. It reports the adapter's generic internal error, not an
 * SDK error code.
 */
internal class FailedLoadNotifier(
    private val listener: CrackleAdListener,
    private val adapter: ZZS12
) : () -> Unit {
    override fun invoke() {
        listener.onAdFailedToLoad(adapter.internalErrorMsg)
    }
}
