package tech.jalvalor.core_sdk.core

import kotlinx.serialization.Serializable

/** A stored in-app bid, read once by ConfigStore.getInAppBid. */
@Serializable
data class InAppBidInfo(val sspName: String = "", val price: Double = 0.0, val expiresAt: Long = 0L)

/** Stored SDK data: when the config was last fetched. */
@Serializable
data class SdkData(val lastFetchAt: Long = 0L)

/** Per-config server counters, reset with each new config. */
@Serializable
data class ServerData(val requestCount: Int = 0)

/** Per-config user counters, reset with each new config. */
@Serializable
data class UserInfo(val impressionCount: Int = 0)

/** Frequency caps per ad unit name. */
@Serializable
data class FreqCapInfo(val caps: Map<String, Int> = emptyMap())
