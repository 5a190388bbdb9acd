package tech.jalvalor.cracklertbsdk.core.domain.manager

import android.content.Context
import android.os.Build
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tech.jalvalor.cracklertbsdk.AdSize
import tech.jalvalor.cracklertbsdk.CrackleRtbSdk
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.Banner
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.BannerFormat
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.BidRequest
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.ErrorLog
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.Impression
import tech.jalvalor.cracklertbsdk.core.data.network.model.response.BidResponse
import tech.jalvalor.cracklertbsdk.core.data.network.model.response.BidResponseSerializer
import tech.jalvalor.cracklertbsdk.core.data.network.service.ApiRequests
import tech.jalvalor.cracklertbsdk.core.domain.extension.connectionType
import tech.jalvalor.cracklertbsdk.core.domain.utils.MiscUtils
import tech.jalvalor.cracklertbsdk.network.ApiClient
import tech.jalvalor.cracklertbsdk.network.DataState

/**
 * The enabled flag is read only by logError, so turning it off stops error collection and sending
 * but not bid requests.
 */
internal object BidRequestManager {
    val enabled = AtomicBoolean(true)

    /**
     * Stores the encountered errors within the SDK
     */
    val errorLogList = Collections.synchronizedList(mutableListOf<ErrorLog>())

    /**
     * Generates a [BidRequest] and posts it via the API
     */
    suspend fun generateBidRequest(
        context: Context,
        id: String,
        bidFloor: Double,
        bidDepth: Int, // 0 stands for no value
        bannerFormats: ArrayList<AdSize>?
    ): DataState<String> {
        // Any throwable in here, including those thrown deliberately below, is logged and turns
        // into the same empty DataState that the skip checks return.
        try {
            /*
             * Stop if the OS version is one of the unsupported ones
             */
            val unsupportedOSVersions = listOf(
                "9", "9.1.0", "9.0", "8.1.0", "8.0.0", "7.1.2",
                "7.1.1", "7.1", "7", "6.0.1", "6", "5.1.1",
                "5.1", "5.0.2", "5.0.1", "5"
            )

            // This is an exact string match on osv, so a version string not in the list is not
            // caught here.
            if (unsupportedOSVersions.contains(BidContext.device.osv)) {
                return DataState(null, "")
            }

            /*
             * Stop if the advertising identifier is zeroed out.
             */
            if (BidContext.device.ifa == "00000000-0000-0000-0000-000000000000") {
                return DataState(null, "")
            }

            /*
             * Stop if the device runs an Android version older than Android 10.
             */
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                // Only API level 29 and above continue past this point.
                return DataState(null, "")
            }

            // Get the connection type for the device before making a bid request
            BidContext.device.connectionType = context.connectionType()

            // Ensure the most recent identifier is inserted into the request
            BidContext.device.crackleId = MiscUtils.crackleId.get()

            // Get device extensions
            val deviceExtension = BidContext.deviceExtensions()

            // Compute the historical performance of the SDK to help the auctioneer
            val impressions: Int
            val clicks: Int
            // A bidDepth of 0 throws, which the outer catch logs and turns into an empty result.
            // Values above 4 or below 0 send zero counts.
            when (bidDepth) {
                0 -> throw NullPointerException()
                1 -> {
                    impressions = MiscUtils.successCount.get()
                    clicks = MiscUtils.clickCount.get()
                }

                2 -> {
                    impressions = MiscUtils.failureCount.get()
                    clicks = MiscUtils.loadCount.get()
                }

                3 -> {
                    impressions = MiscUtils.errorCount.get()
                    clicks = MiscUtils.eventCount.get()
                }

                4 -> {
                    impressions = MiscUtils.impressionCount.get()
                    clicks = MiscUtils.sessionCount.get()
                }

                else -> {
                    impressions = 0
                    clicks = 0
                }
            }
            // This is set even when it is zero.
            deviceExtension.impressionDepth = impressions

            // Compute Ad interaction rate
            if (impressions != 0) {
                deviceExtension.adCTR = clicks.toFloat() / impressions
            }

            // Generate Request
            val bidRequest = BidRequest(
                device = BidContext.device,
                user = BidContext.user,
                app = BidContext.app,
                imp = Impression(
                    MiscUtils.requestCount.addAndGet(1).toString(),
                    if (bannerFormats != null) {
                        // The first size becomes the primary w/h, and every size, the first
                        // included, is listed in format. An empty list throws here and ends in the
                        // outer catch.
                        Banner(w = bannerFormats[0].width, h = bannerFormats[0].height, format = bannerFormats.map { BannerFormat(w = it.width, h = it.height) })
                    } else {
                        null
                    },
                    id,
                    bidFloor,
                    "USD",
                    "2.2.20"
                ),
                regs = BidContext.regulation,
                enabled = CrackleRtbSdk.enabled.get(),
                sdkVersion = "1.5.2",
                cur = "USD",
                tmax = 500
            )

            // bidDepth is passed on as well as being encoded in the request.
            return ApiRequests.postBidRequest(bidDepth, bidRequest)
        } catch (ex: Throwable) {
            logError(id, ex.toString(), "GENERATING_BID_REQUEST_EXCEPTION")
            return DataState(null, "")
        }
    }

    /**
     * Requests a rewarded bid (format 3) and decodes the answer; null when there is no bid.
     */
    suspend fun load(context: Context, adUnitId: String, floorPrice: Double): BidResponse? {
        val data = generateBidRequest(context, adUnitId, floorPrice, 3, null).data ?: return null
        val bidResponse = ApiRequests.lenientJson.decodeFromString(BidResponseSerializer, data)
        enabled.set(bidResponse.logEnabled == 1)
        return bidResponse
    }

    /**
     * Logs an error to the error log collection endpoint
     */
    @JvmStatic
    fun logError(bidId: String, errorMessage: String, type: String) {
        // While disabled, an error is neither stored nor sent.
        if (!enabled.get()) return
        /*
         * Push the error into the synchronized error event log list.
         */
        synchronized(errorLogList) {
            // Adding under the list's own monitor keeps this from interleaving with the removal
            // below.
            errorLogList.add(
                ErrorLog(
                    bidId,
                    MiscUtils.packageName.get(),
                    errorMessage,
                    type
                )
            )
        }

        /*
         * Send the lingering error logs in a background coroutine.
         */
        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.IO) {
            // Logs added after this snapshot stay in the list and go out with a later logError
            // call.
            try {
                // Clone the synchronized list for evaluation
                val logsToSend = errorLogList.toList()

                // Push to collector and eval response
                val response = ApiRequests.postErrorLogs(logsToSend)
                // Logs stay queued unless the response carries data, and are resent with the next
                // error.
                if (response.data != null) {
                    // Remove from the master list locking collection synchronously
                    synchronized(errorLogList) {
                        errorLogList.removeAll(logsToSend)
                    }
                }
            } catch (ex: Throwable) {
                // We do not log error logs with the error logs collection endpoint
            }
        }
    }

    /**
     * Makes a non-blocking HTTP GET request to the given URL
     */
    @JvmStatic
    fun pingUrl(url: String?) {
        // A null or empty URL is ignored without logging.
        if (url == null || url == "") return
        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.IO) {
            try {
                ApiClient.request(url, "GET")
            } catch (ex: Throwable) {
                // The URL stands in for the bid id in this log entry.
                logError(url, ex.toString(), "PING_URL_EXCEPTION")
            }
        }
    }
}
