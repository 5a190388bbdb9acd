package tech.jalvalor.core_sdk.core

import kotlinx.serialization.Serializable

/**
 * One SSP's settings inside an ad unit: the SSP [name], three ratios, a flag, the SSP's own ad
 * unit id or bid token ([bidToken]), and a pair of ints.
 */
@Serializable
data class AdUnitSetting(
    val name: String = "",
    val floorRatio: Double = 0.0,
    val minRatio: Double = 0.0,
    val maxRatio: Double = 0.0,
    val enabled: Boolean = false,
    val bidToken: String = "",
    val minCount: Int = -1,
    val maxCount: Int = -1,
)
