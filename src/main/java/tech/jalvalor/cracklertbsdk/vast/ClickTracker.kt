/*
 * Fires tracking URLs without waiting for them. Each non-blank URL is trimmed and fetched in its
 * own IO coroutine, and no result comes back to the caller.
 */
package tech.jalvalor.cracklertbsdk.vast

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Fires VAST tracking URLs (impression, events, clicks, errors) in the background; error URLs get
 * their [ERRORCODE] macro filled.
 */
object ClickTracker {
    fun track(urls: List<String>?) {
        urls?.filter { it.isNotBlank() }?.forEach { url ->
            CoroutineScope(Dispatchers.IO).launch { TrackerFetchJob(url.trim()).fetch() }
        }
    }

    fun track(urls: List<String>?, errorCode: Int) {
        // Every literal [ERRORCODE] is replaced first, so "e?c=[ERRORCODE]" with 401 becomes
        // "e?c=401". A null list fires nothing.
        track(urls?.map { it.replace("[ERRORCODE]", errorCode.toString()) })
    }

    fun fireUrls(urls: List<String>?) = track(urls)
}
