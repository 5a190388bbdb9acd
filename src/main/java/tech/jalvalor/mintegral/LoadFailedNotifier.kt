package tech.jalvalor.mintegral

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.s5.MintegralSsp

/**
 * When several requests of one load share [pending] and [isLoaded], only the last outstanding
 * one reports, and only if none loaded. [flag], when given, names the adapter flag to free first.
 */
class LoadFailedNotifier(
    private val listener: CrackleAdListener,
    private val adapter: MintegralSsp,
    private val pending: AtomicInteger = AtomicInteger(1),
    private val isLoaded: AtomicBoolean = AtomicBoolean(false),
    private val flag: AdFormat? = null
) : () -> Unit {
    /**
     * Reports a load failure using the adapter's internal error message.
     */
    override fun invoke() {
        flag?.let { adapter.updateAdFormatCalled(it) }
        if (pending.decrementAndGet() == 0 && !isLoaded.get()) {
            listener.onAdFailedToLoad(adapter.getInternalErrorMsg())
        }
    }
}
