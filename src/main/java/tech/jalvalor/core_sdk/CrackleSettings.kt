/*
 * Holds process-wide nullable switches, read by the SSP adapters and by SDK start. They are plain
 * vars, so a change is seen only by code that reads them afterwards.
 */
package tech.jalvalor.core_sdk

/**
 * Privacy and playback settings the app sets before loading ads. null means "not set", and each
 * SSP adapter then leaves its network's default in place.
 */
object CrackleSettings {
    @JvmStatic
    var gdprConsent: Boolean? = null

    @JvmStatic
    var doNotTrackStatus: Boolean? = null

    @JvmStatic
    var isChildUser: Boolean? = null

    /**
     * Read when each SSP starts; true sets the app volume to 0 at that point.
     */
    @JvmStatic
    var isVideoMuted: Boolean? = null
}
