package tech.jalvalor.core_sdk.core

/**
 * The core's analytics events.
 */
object AdEventTracker {
    /** The core version of the stored config. */
    @Volatile
    var coreVersion: String = ""
}
