/*
 * Computes the retry delay in ms by doubling 1000 for each attempt.
 */
package tech.jalvalor.core_sdk.core

/** The wait before an automatic retry of a load that found no ad: 2, 4, 8, ... s, at most 64 s. */
object RetryBackoff {
    /**
     * Attempts are clamped to 1..6: attempt 0 gives 2000, 3 gives 8000 and 10 gives 64000.
     */
    fun delayFor(attempt: Int): Long = 1000L shl attempt.coerceIn(1, 6)
}
