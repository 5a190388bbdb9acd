package tech.jalvalor.core_sdk.core

import tech.jalvalor.core_sdk.CrackleAd

/**
 * A loaded ad waiting in AdRequest.adCache: the network's ad object (or CrackleNativeAd, or the
 * banner's views), the SSP that loaded it, its format and SSP ad unit id, what the SSP reported
 * ([adInfo], with the eCPM), the load request id, when it expires (epoch ms), the ad unit config it
 * was loaded for, the in-house ad it came from (SSP "13") and the bid id when it was won in a bid.
 */
data class CachedAd(
    val ad: Any,
    val sspName: String,
    val adFormat: AdFormat,
    val adUnitId: String,
    val adInfo: CrackleAd,
    val requestId: String,
    val expiresAt: Long,
    val adConfig: AdConfig,
    val inHouseAd: InHouseAd? = null,
    val bidId: String = "",
)
