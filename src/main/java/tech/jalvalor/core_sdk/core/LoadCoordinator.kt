/*
 * Chooses between an immediate load and a background fill guarded by a caller-owned in-flight
 * flag.
 */
package tech.jalvalor.core_sdk.core

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Starts a load: one an app waits for ([isShow]) runs [loadTask] at once; a background cache fill
 * runs [fillTask] unless another fill of the format is being started.
 */
object LoadCoordinator {
    @Suppress("UNUSED_PARAMETER")
    fun start(
        adUnitInfo: AdConfig,
        isShow: Boolean,
        inFlight: AtomicBoolean,
        onDone: () -> Unit,
        fillTask: () -> Unit,
        loadTask: () -> Unit
    ) {
        if (isShow) {
            loadTask()
            return
        }
        // A fill that finds the flag set is dropped, not queued.
        if (inFlight.getAndSet(true)) return
        try {
            fillTask()
        } finally {
            // Cleared even when fillTask throws, and as soon as it returns, whether or not work it
            // started has finished.
            inFlight.set(false)
        }
    }
}
