package tech.jalvalor.core_sdk.core

import kotlinx.serialization.Serializable

/**
 * The decrypted in-house ads reply: a is "minHours,maxHours" (how long the list stays fresh), b the
 * ads. ConfigStore.saveInHouseApi turns each item into an InHouseAd.
 */
@Serializable
data class InHouseResponse(
    val a: String = "",
    val b: List<InHouseItem> = emptyList(),
)

/** One in-house ad as sent: g is "min,max" rank, h "start,end" epoch ms, i the price, m the weight. */
@Serializable
data class InHouseItem(
    val a: String = "",
    val b: String = "",
    val c: String = "",
    val d: String = "",
    val e: String = "",
    val f: String = "",
    val g: String = "",
    val h: String = "",
    val i: String = "0",
    val j: String = "",
    val k: String = "",
    val l: String = "",
    val m: String = "0",
)
