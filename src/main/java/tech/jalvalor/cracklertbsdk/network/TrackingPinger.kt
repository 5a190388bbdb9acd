/*
 * Fetches a tracking URL on the IO dispatcher, giving each attempt at most 30 seconds and making
 * up to five attempts. It returns the first successful fetch result, or an empty string when the
 * URL is null or empty or when every attempt fails.
 */
package tech.jalvalor.cracklertbsdk.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import java.net.URL
import kotlin.math.pow

internal object TrackingPinger {
    suspend fun sendTrackingUrl(trackingUrl: String?): String {
        if (trackingUrl.isNullOrEmpty()) return ""
        // A malformed URL throws here, outside the retry loop, so the exception reaches the
        // caller.
        val url = URL(trackingUrl)
        var attempt = 0
        return withContext(Dispatchers.IO) {
            // Up to 5 attempts with exponential backoff between failures
            while (attempt < 5) {
                try {
                    return@withContext withTimeout(30_000) { UrlFetch(url) }
                } catch (_: Throwable) {
                    // Waits 1, 2, 4, 8 and 16 seconds after failures 0 to 4. A delay also follows
                    // the fifth failure, so a total failure spends 31 seconds in backoff.
                    val delayMs = 1_000L * 2.0.pow(attempt).toLong()
                    delay(delayMs)
                    attempt++
                }
            }
            ""
        }
    }
}
