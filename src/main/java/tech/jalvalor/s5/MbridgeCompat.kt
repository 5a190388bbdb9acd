/*
 * Keeps a process-wide count of open sessions: each acquire adds one and each release removes one.
 * The context argument is not read.
 */
package tech.jalvalor.s5

import android.content.Context
import java.util.concurrent.atomic.AtomicInteger

/**
 * Session holds around Mintegral SDK work: every load and bid acquires one and releases it
 * AdConfig.delay ms later; init acquires once a second while it waits, without releasing.
 */
object MbridgeCompat {
    private val sessions = AtomicInteger(0)

    fun acquireSession(context: Context) {
        sessions.incrementAndGet()
    }

    fun releaseSession(context: Context) {
        // The count never drops below zero, so a release with no open session leaves 0 rather than
        // -1.
        sessions.updateAndGet { if (it > 0) it - 1 else 0 }
    }
}
