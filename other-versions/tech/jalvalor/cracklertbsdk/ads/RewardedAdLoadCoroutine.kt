/*
 * Loads a rewarded ad: it requests a bid, decodes the response into fields on the ad, and then
 * either builds a full-screen ad directly or parses VAST markup on an IO coroutine. The VAST path
 * reports failure through the ad's listener and logError, or hands off to processLoadedAd once a
 * creative has media files. The bid fields must be set before the launch, because the coroutine
 * reads adMarkup, logTag and logContext from the ad.
 */
package tech.jalvalor.cracklertbsdk.ads

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import tech.jalvalor.cracklertbsdk.AdError
import tech.jalvalor.cracklertbsdk.core.data.network.model.response.BidResponse
import tech.jalvalor.cracklertbsdk.core.data.network.service.ApiRequests
import tech.jalvalor.cracklertbsdk.core.domain.manager.BidRequestManager
import tech.jalvalor.cracklertbsdk.core.domain.utils.AdErrors
import tech.jalvalor.cracklertbsdk.core.domain.utils.MiscUtils
import tech.jalvalor.cracklertbsdk.vast.ClickTracker
import tech.jalvalor.cracklertbsdk.vast.VastParser

internal suspend fun CoroutineScope.loadAd(context : Context, ad: CrackleRtbRewardedAd, adPrice: Double) {
    val bid = BidRequestManager.generateBidRequest(
        context,
        ad.adUnitId,
        adPrice,
        3,
        null
    )
    if (bid.data != null) {
        try {
            ad.bidResponse = ApiRequests.lenientJson.decodeFromString<BidResponse>(bid.data)
            ad.adMarkup = ad.bidResponse?.adm ?: ""
            // Writes a shared flag: logging is enabled only when logEnabled is exactly 1, and a
            // null or any other value turns it off.
            BidRequestManager.enabled.set(ad.bidResponse?.logEnabled == 1)
            ad.logContext = ad.bidResponse?.demandPartner ?: ""
            ad.logTag = MiscUtils.extractImpressionId(ad.bidResponse?.impressionTracker ?: "")

            try {
                // Caching is turned off only when the value is the integer 0. A missing or
                // non-integer value leaves caching as it is, and a non-primitive value makes
                // jsonPrimitive throw, which the catch also treats as off.
                if (ad.bidResponse?.customParams?.get("offline_ad_storage_size")?.jsonPrimitive?.intOrNull == 0) {
                    ad.cachingEnabled.set(false)
                }
            } catch (e: Throwable) {
                ad.cachingEnabled.set(false)
            }

            if (ad.adMarkup.contains("<VAST")) {
                // This new scope is not the receiver scope, so parsing outlives this call and is
                // not cancelled with the caller. The parse runs under its own SupervisorJob, so a
                // throw reaches the catch below through await and not the scope's parent.
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        val startTime = System.currentTimeMillis()
                        // withTimeoutOrNull cancels only the wait on await once 5000 ms pass, not
                        // this async job.
                        val parsingJob = async(SupervisorJob()) { VastParser(ad.adMarkup, 30).parse() }
                        val vastData = withTimeoutOrNull(5000) { parsingJob.await() }

                        if (vastData == null) {
                            val endTime = System.currentTimeMillis()
                            // A null result has two causes, told apart by elapsed time. For
                            // example, a parse that returns null after 120 ms is reported as 401,
                            // and a wait that reaches 5000 ms is reported as 1000.
                            if (endTime - startTime >= 5000) {
                                ad.listener?.onAdLoadFailed(AdError(1000, "Vast Parsing Timeout Error"))
                                BidRequestManager.logError(
                                    context = ad.logTag,
                                    message = "Sdk Ver: 2.2.20 Vast Parsing Timeout Error Time is : $endTime\nAdm is \n ${ad.adMarkup}",
                                    demandPartner = ad.logContext
                                )
                            } else {
                                ad.listener?.onAdLoadFailed(AdError(401, "Media File Absent Error"))
                                ad.vastData?.errorTrackers?.let { ClickTracker.track(it, 401) }
                                BidRequestManager.logError(
                                    context = ad.logTag,
                                    message = "Sdk Ver: 2.2.20 Media File Absent Error Time is : $endTime\nAdm is \n ${ad.adMarkup}",
                                    demandPartner = ad.logContext
                                )
                            }
                            ad.vastData = null
                            return@launch
                        }

                        ad.vastData = vastData

                        // This also fails when the creative exists but its media file list is
                        // empty. A null list does not fail here.
                        if (vastData.creative == null || vastData.creative?.mediaFiles?.isEmpty() == true) {
                            ad.listener?.onAdLoadFailed(AdError(401, "Media File Absent Error"))
                            ad.vastData?.errorTrackers?.let { ClickTracker.track(it, 401) }
                            BidRequestManager.logError(
                                context = ad.logTag,
                                message = "Sdk Ver: 2.2.20 Media File Absent Error Time is : ${System.currentTimeMillis()}\nAdm is \n ${ad.adMarkup}",
                                demandPartner = ad.logContext
                            )
                            return@launch
                        }

                        // Reached only when vastData is stored and has a creative with media
                        // files.
                        CrackleRtbRewardedAd.processLoadedAd(ad)

                    } catch (e: Throwable) {
                        ad.listener?.onAdLoadFailed(AdError(100, "Vast parsing failed."))
                        BidRequestManager.logError(
                            context = ad.logTag,
                            message = "Sdk Ver: 2.2.20 Vast Parsing Failed Error Time is : ${System.currentTimeMillis()}\nAdm is \n ${ad.adMarkup}\nError Is: ${e.message}",
                            demandPartner = ad.logContext
                        )
                    }
                }
            } else {
                // Markup without "<VAST" skips parsing and builds the full-screen ad on the
                // calling coroutine.
                ad.isNonVastAd.set(false)
                ad.buildFullScreenAd()
            }
        } catch (e: Throwable) {
            // This catches failures in decoding, field assignment or buildFullScreenAd. Throws
            // inside the launched VAST coroutine are handled by its own catch and never reach this
            // one.
            ad.listener?.onAdLoadFailed(AdErrors.INTERNAL_ERROR)
        }
    } else {
        ad.listener?.onAdLoadFailed(AdErrors.NO_ADS_AVAILABLE)
    }
}
