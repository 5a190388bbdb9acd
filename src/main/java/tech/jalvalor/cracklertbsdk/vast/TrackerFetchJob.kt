/*
 * Requests one tracking url on the IO dispatcher. A null or empty url is skipped, and every
 * failure is swallowed, so fetch never throws to its caller.
 */
package tech.jalvalor.cracklertbsdk.vast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tech.jalvalor.cracklertbsdk.trackers.UrlTracker

class TrackerFetchJob(private val url: String?) {
    suspend fun fetch() {
        try {
            if (!url.isNullOrEmpty()) {
                withContext(Dispatchers.IO) {
                    UrlTracker(url).fetch()
                }
            }
        } catch (_: Throwable) {
        }
    }
}
