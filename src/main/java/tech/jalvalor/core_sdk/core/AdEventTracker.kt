/*
 * Records SDK events as text lines in an in-memory queue and mirrors each one to the Android log
 * under the "CrackleSdk" tag. Every track method builds one line and passes it to record.
 * Durations are the current time minus the caller's start time, in milliseconds. The queue is
 * concurrent, so events can be tracked from any thread.
 */
package tech.jalvalor.core_sdk.core

import android.content.Context
import android.util.Log
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * The core's analytics events.
 */
object AdEventTracker {
    /** The core version of the stored config. */
    @Volatile
    var coreVersion: String = ""

    /** The latest events of this run, oldest first ("event key=value ..."); also written to the log. */
    @JvmField
    val events = ConcurrentLinkedQueue<String>()

    /**
     * The trim runs after the add: with 500 entries, adding a 501st polls the oldest, so the
     * newest 500 remain. The loop keeps polling until size is at most 500.
     */
    private fun record(event: String) {
        events.add(event)
        while (events.size > 500) events.poll()
        Log.d("CrackleSdk", event)
    }

    /** An app asked an ad unit for an ad. */
    fun trackLoadRequest(adUnitId: String) = record("load_request unit=$adUnitId")

    /** A waterfall started for an ad unit. */
    fun trackLoadStart(adUnitId: String) = record("load_start unit=$adUnitId")

    /** An SSP was asked for an ad (or a bid); [isShow] when an app waits for the answer. */
    fun trackSspRequest(adUnitId: String, sspName: String, isShow: Boolean) =
        record("ssp_request unit=$adUnitId ssp=$sspName show=$isShow")

    /** An SSP won an in-app bid whose ad then loaded. */
    fun trackBidLoaded(bid: AdResponse, sspName: String) =
        record("bid_loaded ssp=$sspName bid_ssp=${bid.sspName} price=${bid.price}")

    /** An SSP loaded an ad, [startTime] ms after the request. */
    fun trackLoaded(startTime: Long, isShow: Boolean, adUnitId: String, sspName: String) =
        record("loaded unit=$adUnitId ssp=$sspName show=$isShow ms=${System.currentTimeMillis() - startTime}")

    /** An SSP had no ad. */
    fun trackLoadFailed(startTime: Long, adUnitId: String, sspName: String) =
        record("load_failed unit=$adUnitId ssp=$sspName ms=${System.currentTimeMillis() - startTime}")

    /** The ad of an SSP made an impression; [backup] is the in-house ad when SSP "13" served it. */
    @Suppress("UNUSED_PARAMETER")
    fun trackImpression(adUnitId: String, backup: InHouseAd?, context: Context, sspName: String) =
        record("impression unit=$adUnitId ssp=$sspName" + (backup?.let { " backup=${it.bidId}" } ?: ""))

    /** The app was told its ad is on screen. */
    fun trackDisplayed(adUnitId: String) = record("displayed unit=$adUnitId")

    /** The paid event (revenue) of an ad. */
    fun trackRevenue(revenue: Double, adUnitId: String, sspName: String) =
        record("revenue unit=$adUnitId ssp=$sspName value=$revenue")

    /**
     * The click line holds only the SSP name; the context and in-house ad arguments are not
     * written.
     */
    @Suppress("UNUSED_PARAMETER")
    fun trackClick(context: Context, sspName: String, backup: InHouseAd?) = record("click ssp=$sspName")

    /** A mediation host's win or loss notice. */
    fun trackNotice(kind: String, adFormat: AdFormat, adUnitId: String, price: Double, sspName: String) =
        record("$kind format=${adFormat.key} unit=$adUnitId price=$price ssp=$sspName")
}
