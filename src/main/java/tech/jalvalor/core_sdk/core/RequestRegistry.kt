/*
 * Keeps three string sets keyed by request id, shared by AdRequestHandler and the loaders. Nothing
 * here removes an id, so each set keeps every id it was given.
 */
package tech.jalvalor.core_sdk.core

import java.util.concurrent.ConcurrentHashMap

/**
 * What became of each load request: completed (an SSP loaded an ad for it, so its timeouts and
 * retries stop), seen (it went out to the SSPs once), handled (the app's listener has had its
 * answer).
 */
object RequestRegistry {
    private val completed: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val seen: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val handled: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * Adding an id twice has no effect.
     */
    fun markCompleted(requestId: String) {
        completed.add(requestId)
    }

    fun isCompleted(requestId: String): Boolean = completed.contains(requestId)

    fun markSeen(requestId: String) {
        seen.add(requestId)
    }

    fun isSeen(requestId: String): Boolean = seen.contains(requestId)

    /** Marks the request as answered; false when it had been answered already. */
    fun markHandled(requestId: String): Boolean = handled.add(requestId)

    /**
     * A check only; AdRequestHandler relies on markHandled's result to settle races.
     */
    fun isHandled(requestId: String): Boolean = handled.contains(requestId)
}
