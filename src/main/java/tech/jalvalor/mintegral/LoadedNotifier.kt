package tech.jalvalor.mintegral

import tech.jalvalor.core_sdk.listener.CrackleAdListener

/**
 * Loaded callback for the readiness wait. The price is fixed when the notifier is built.
 */
internal class LoadedNotifier(private val listener: CrackleAdListener, private val price: Double) :
    () -> Unit {
    override fun invoke() {
        listener.onAdLoaded(price)
    }
}
