/*
 * Wraps a single tracking URL so that fetch hands it to TrackingPinger and returns that call's
 * String result.
 */
package tech.jalvalor.cracklertbsdk.trackers

import tech.jalvalor.cracklertbsdk.network.TrackingPinger

/** GET of one tracking URL, retried with back-off by TrackingPinger. */
internal class UrlTracker(private val url: String) {
    suspend fun fetch(): String = TrackingPinger.sendTrackingUrl(url)
}
