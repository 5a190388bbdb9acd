package tech.jalvalor.mintegral

import tech.jalvalor.core_sdk.listener.CrackleAdListener

class LoadFailedNotifier(
    private val listener: CrackleAdListener,
    private val adapter: ZZS5
) : () -> Unit {
    /**
     * Reports a load failure using the adapter's internal error message.
     */
    override fun invoke() {
        listener.onAdFailedToLoad(adapter.getInternalErrorMsg())
    }
}
