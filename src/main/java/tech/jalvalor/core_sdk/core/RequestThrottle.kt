/*
 * Keeps per-key queues of request timestamps; isThrottled prunes entries older than a minute
 * before counting.
 */
package tech.jalvalor.core_sdk.core

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Requests per SSP and ad unit. An SSP whose setting caps its requests (maxCount > 0) is skipped
 * once it has had that many in the last minute.
 */
object RequestThrottle {
    private val requests = ConcurrentHashMap<String, ConcurrentLinkedQueue<Long>>()

    /**
     * Example: SSP "5" on a unit named "n" with id "u1" uses key "5|n|u1".
     */
    private fun key(sspName: String, adUnitInfo: AdConfig) = sspName + "|" + adUnitInfo.name + "|" + adUnitInfo.id

    fun record(sspName: String, adUnitInfo: AdConfig) {
        requests.getOrPut(key(sspName, adUnitInfo)) { ConcurrentLinkedQueue() }.add(System.currentTimeMillis())
    }

    fun isThrottled(sspName: String, adUnitInfo: AdConfig): Boolean {
        val cap = adUnitInfo.sspConfigs.items.firstOrNull { it.name == sspName }?.maxCount ?: -1
        // An SSP with no setting, or a maxCount of 0 or -1, is never throttled.
        if (cap <= 0) return false
        val times = requests[key(sspName, adUnitInfo)] ?: return false
        val since = System.currentTimeMillis() - 60_000L
        // With cap 3 and requests 70, 30 and 10 s ago, the first is pruned and 2 < 3 lets the
        // request through.
        times.removeIf { it < since }
        return times.size >= cap
    }
}
