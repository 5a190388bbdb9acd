package tech.jalvalor.mintegral

import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.listener.CrackleAdListener

/**
 * Loaded callback for the readiness wait. The price is fixed when the notifier is built. When
 * several requests of one load share [isLoaded], only the first loaded one is reported.
 */
internal class LoadedNotifier(
    private val listener: CrackleAdListener,
    private val price: Double,
    private val isLoaded: AtomicBoolean = AtomicBoolean(false)
) : () -> Unit {
    override fun invoke() {
        if (isLoaded.compareAndSet(false, true)) listener.onAdLoaded(price)
    }
}
