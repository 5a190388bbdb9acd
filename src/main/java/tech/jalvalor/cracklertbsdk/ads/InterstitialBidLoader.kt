/*
 * Requests a bid for the interstitial's ad unit, decodes the JSON reply and copies its markup and
 * logging fields onto the ad object. It then hands off either to VAST parsing on an IO coroutine
 * or to static ad loading. A missing reply reports no ads, and any throw while decoding or
 * applying the reply reports an internal error to the ad's listener.
 */
package tech.jalvalor.cracklertbsdk.ads

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import tech.jalvalor.cracklertbsdk.core.data.network.model.response.BidResponseSerializer
import tech.jalvalor.cracklertbsdk.core.data.network.service.ApiRequests
import tech.jalvalor.cracklertbsdk.core.domain.manager.BidRequestManager
import tech.jalvalor.cracklertbsdk.core.domain.utils.AdErrors
import tech.jalvalor.cracklertbsdk.core.domain.utils.MiscUtils

internal class InterstitialBidLoader(
	private val context: Context,
	private val interstitialAd: CrackleRtbInterstitialAd,
	private val bidFloor: Double
) {

	suspend fun load() {
		val apiResponse =
			BidRequestManager.generateBidRequest(context, interstitialAd.adUnitId, bidFloor, 2, null)
		val data = apiResponse.data
		if (data != null) {
			try {
				val bidResponse = ApiRequests.lenientJson.decodeFromString(BidResponseSerializer, data)
				interstitialAd.bidResponse = bidResponse
				// If the decoded response is null, adm is left empty, so the <VAST check fails and
				// the static path runs.
				interstitialAd.adm = bidResponse?.adm ?: ""
				BidRequestManager.enabled.set(interstitialAd.bidResponse?.logEnabled == 1)
				interstitialAd.logId = interstitialAd.bidResponse?.demandPartner ?: ""
				interstitialAd.logTag = MiscUtils.extractImpressionId(interstitialAd.bidResponse?.impressionTracker ?: "")
				// A storage size of 0 turns offline caching off
				runCatching {
					// A non-integer value makes intOrNull return null, which leaves caching
					// unchanged; a non-primitive element makes jsonPrimitive throw, which turns
					// caching off.
					if (interstitialAd.bidResponse?.customParams?.get("offline_ad_storage_size")?.jsonPrimitive?.intOrNull == 0) {
						interstitialAd.cachingEnabled.set(false)
					}
				}.onFailure { interstitialAd.cachingEnabled.set(false) }
				if (interstitialAd.adm.contains("<VAST")) {
					interstitialAd.isVastAd.set(true)
					// The new scope is not tied to the caller, so load returns before VAST parsing
					// finishes.
					CoroutineScope(Dispatchers.IO).launch {
						interstitialAd.awaitVastParse(this)
					}
				} else {
					interstitialAd.isVastAd.set(false)
					interstitialAd.loadStaticAd()
				}
			} catch (t: Throwable) {
				interstitialAd.listener?.onAdLoadFailed(AdErrors.INTERNAL_ERROR)
			}
		} else {
			interstitialAd.listener?.onAdLoadFailed(AdErrors.NO_ADS_AVAILABLE)
		}
	}
}
