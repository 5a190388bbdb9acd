/*
 * Keeps a growing set of initialized SSP names; get hands each load a snapshot of it.
 */
package tech.jalvalor.core_sdk.core

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

/**
 * The SSPs whose init has reported back (fed by CrackleSdk from each SSP.init listener). A load
 * skips an SSP that is not in here.
 */
object InitializedSsps {
    private val names: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun add(sspName: String) {
        names.add(sspName)
    }

    /**
     * For a load of [adFormat]: the names of the initialized SSPs (sorted, sent along in the
     * request extras) and the set a load checks an SSP's name against.
     */
    @Suppress("UNUSED_PARAMETER")
    fun get(context: Context, adFormat: AdFormat): Pair<List<String>, Collection<String>> {
        // One copy feeds both results, so an SSP that finishes init mid-call cannot appear in one
        // and not the other.
        val snapshot = names.toSet()
        return Pair(snapshot.sorted(), snapshot)
    }
}
