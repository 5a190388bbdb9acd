package tech.jalvalor.mintegral

import tech.jalvalor.core_sdk.listener.CrackleAdListener

class LoadedNotifier(
    private val listener: CrackleAdListener,
    private val price: Double
) : () -> Unit {
    /**
     * Reports the load with the price fixed at construction.
     */
    override fun invoke() {
        listener.onAdLoaded(price)
    }
}
