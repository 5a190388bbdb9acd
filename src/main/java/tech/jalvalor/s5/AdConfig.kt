/*
 * Holds process-wide mutable settings in a single object, so every adapter instance reads and
 * writes the same values. The atomic fields and the copy-on-write list can be used from any
 * thread. The plain vars carry no synchronization.
 */
package tech.jalvalor.s5

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Settings shared by ZZS5 and ZZS12, taken from the init call (app key, and the class path string
 * "<classPath>$$$<delay ms>") and from CrackleSettings / setAppVolume (muted).
 */
object AdConfig {
    private var appKey: String = ""
    private var classPath: String = ""

    /** Server API key named in init failure reports. */
    var serverAPIKey: String = ""

    /** How long (ms) a load or bid holds its MbridgeCompat session. */
    var delay: Long = 0L

    /** Callbacks of every init call, run once the SDK reports success. */
    val initCallbacks: MutableList<() -> Unit> = java.util.concurrent.CopyOnWriteArrayList()

    /** Set by the first init call, which alone starts the SDK. */
    val initStarted = AtomicBoolean(false)

    /** Whether videos start muted (playVideoMute). */
    val muted = AtomicBoolean(false)

    fun setAppKey(key: String) {
        // The last call wins, and the key is stored exactly as given.
        appKey = key
    }

    fun setClassPath(path: String) {
        classPath = path
    }
}
