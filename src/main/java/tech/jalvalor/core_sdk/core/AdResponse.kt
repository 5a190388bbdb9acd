package tech.jalvalor.core_sdk.core

/**
 * An in-app bid: its [price], expiry (epoch ms), the SSP that bid, the SSP's bid payload [data]
 * (a token String, or a list of token and AdFormat), the ad unit [title] it was made for, whether a
 * losing bid may be kept for a later request, and the SSP ad unit id the bid is for.
 */
data class AdResponse(
    val price: Double = 0.0,
    val expiresAt: Long = 0L,
    val sspName: String = "",
    val data: Any = "",
    val title: String = "",
    val reusable: Boolean = false,
    val adUnitId: String = "",
)
