/*
 * Keeps a tally of SSP answers per request id in one process-wide map. Each answer calls
 * increment, readers call count, and reset drops the tally before the next round.
 */
package tech.jalvalor.core_sdk.core

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** Counts the SSP answers of a load request in the current round. */
object ResponseCounter {
    private val counts = ConcurrentHashMap<String, AtomicInteger>()

    fun increment(requestId: String) {
        // The ConcurrentMap form of getOrPut keeps a single counter even if two threads create one
        // at the same moment, so no answer is lost.
        counts.getOrPut(requestId) { AtomicInteger() }.incrementAndGet()
    }

    /**
     * An unknown or reset request id reads as 0.
     */
    fun count(requestId: String): Int = counts[requestId]?.get() ?: 0

    fun reset(requestId: String) {
        counts.remove(requestId)
    }
}
