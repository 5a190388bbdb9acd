package tech.jalvalor.core_sdk.core

import java.util.concurrent.ConcurrentHashMap

/**
 * The floor an app last set with sfp(), per format key. A load whose price is below its format's
 * floor gets a no-fill at once.
 */
object FloorPrices {
    private val floors = ConcurrentHashMap<String, Double>()

    fun add(formatKey: String, price: Double) {
        floors[formatKey] = price
    }

    fun isBelowFloor(formatKey: String, price: Double): Boolean = floors[formatKey]?.let { price < it } == true
}
