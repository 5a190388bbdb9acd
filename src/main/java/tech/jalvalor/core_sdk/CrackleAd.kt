package tech.jalvalor.core_sdk

/**
 * What an SSP reports for a loaded ad: its eCPM and the creative size (0 when not known).
 */
data class CrackleAd(val eCpm: Double, var width: Int, var height: Int)
