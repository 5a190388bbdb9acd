package tech.jalvalor.core_sdk.core

/** Which mediation platform hosts the SDK (written by the LevelPlay adapter). */
enum class MediationType { IS, AdMob }

/**
 * What a mediation host records for one SSP (key "<ssp name>_ra" in ErrorReporter): the host
 * type and the name or version string handed on to that SSP's network.
 */
data class MediationInfo(val type: MediationType, val mediationName: String?)
