/*
 * Splits a JSON reply into its payload and key strings without ever throwing. Any input that fails
 * to parse, or is not a JSON object, yields two empty strings.
 */
package tech.jalvalor.core_sdk.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Reads the ad server's reply envelope {"data": "<encrypted payload>", "key": "<AES key>"}.
 */
object ResponseParser {
    /** (payload, key); an empty string for a part that is missing or not readable. */
    fun parse(json: String): Pair<String, String> = try {
        // An array or a primitive fails the cast, and the catch turns that into ("", "").
        val envelope = Json.parseToJsonElement(json) as JsonObject
        // If either field holds a nested object, jsonPrimitive throws and both parts come back
        // empty, even the readable one. {"data":"x"} alone gives ("x", "").
        Pair(
            envelope["data"]?.jsonPrimitive?.contentOrNull ?: "",
            envelope["key"]?.jsonPrimitive?.contentOrNull ?: ""
        )
    } catch (_: Throwable) {
        Pair("", "")
    }
}
