package tech.jalvalor.core_sdk.core

import kotlinx.serialization.Serializable

/**
 * The in-house ad list with its freshness window: refresh after [refreshAt], drop after
 * [expiresAt] (epoch ms).
 */
@Serializable
data class ServerInfo(
    val refreshAt: Long = 0L,
    val ads: ListHolder<InHouseAd> = ListHolder(),
    val expiresAt: Long = 0L,
)
