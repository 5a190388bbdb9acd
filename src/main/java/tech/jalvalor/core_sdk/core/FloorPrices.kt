package tech.jalvalor.core_sdk.core

import java.util.concurrent.ConcurrentHashMap

/**
 * Floors an app set with sfp(), per format key. A load whose price is one of them gets a no-fill
 * at once: that floor was already tried for the format.
 */
object FloorPrices {
    private val floors = ConcurrentHashMap<String, MutableSet<Double>>()

    fun add(formatKey: String, price: Double) {
        floors.getOrPut(formatKey) { ConcurrentHashMap.newKeySet() }.add(price)
    }

    fun contains(formatKey: String, price: Double): Boolean = floors[formatKey]?.contains(price) == true
}
