/*
 * Holds process-wide shared state in one object: event and logging lists, string references and
 * atomic counters, plus two small helpers.
 */
package tech.jalvalor.cracklertbsdk.core.domain.utils

import android.content.Context
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

internal object MiscUtils {

    val eventArr = ArrayList<Pair<String, String>>()
    val loggingArr = ArrayList<Pair<Double, String>>()
    /**
     * Starts empty, and DeviceInfoCollector copies whatever value it holds at collection time into
     * the Device.
     */
    val crackleId = AtomicReference("")
    val packageName = AtomicReference("")

    @JvmField
    val eventCount = AtomicInteger(0)
    @JvmField
    val loadCount = AtomicInteger(0)
    @JvmField
    val successCount = AtomicInteger(0)
    @JvmField
    val failureCount = AtomicInteger(0)
    val requestCount = AtomicInteger(0)
    @JvmField
    val impressionCount = AtomicInteger(0)
    @JvmField
    val errorCount = AtomicInteger(0)
    @JvmField
    val clickCount = AtomicInteger(0)
    @JvmField
    val sessionCount = AtomicInteger(0)

    val cachedString = AtomicReference<String>("")

    fun dpToPx(context: Context, dp: Float): Int {
        val scale = context.resources.displayMetrics.density
        // Adding 0.5 rounds non-negative results to the nearest pixel, so 10dp at density 2.625
        // gives 26.75, which becomes 26.
        return (dp * scale + 0.5f).toInt()
    }

    fun extractImpressionId(str: String): String {
        return try {
            // Captures the segment after "impression/" up to the next slash, so
            // ".../impression/abc123/view" gives "abc123". No match gives "".
            val regex = Regex("impression/([^/]+)")
            regex.find(str)?.groupValues?.get(1).orEmpty()
        } catch (_: Throwable) {
            ""
        }
    }
}
