/*
 * Holds the last floor per format key; add replaces any earlier one.
 */
package tech.jalvalor.core_sdk.core

import java.util.concurrent.ConcurrentHashMap

/**
 * The floor an app last set with sfp(), per format key. A load with a price of its own (sfp or
 * sendBidPrice) below its format's floor gets a no-fill at once; a load without one (0.0) is not
 * held to another object's floor.
 */
object FloorPrices {
    private val floors = ConcurrentHashMap<String, Double>()

    fun add(formatKey: String, price: Double) {
        floors[formatKey] = price
    }

    /**
     * With a floor of 1.0, price 0.5 is below it, while 1.0, 0.0 or a format without a floor are
     * not.
     */
    fun isBelowFloor(formatKey: String, price: Double): Boolean = price > 0.0 && floors[formatKey]?.let { price < it } == true
}
