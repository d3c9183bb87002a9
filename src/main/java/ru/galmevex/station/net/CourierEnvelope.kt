/*
 * Generic Gson wrapper for courier API replies: data holds the typed payload, while error stays
 * raw JSON so both string codes and message objects parse.
 */
package ru.galmevex.station.net

import com.google.gson.JsonElement
import java.util.LinkedHashMap

/**
 * Wrapper of every courier API response:
 *   success: { "success": true,  "data": <payload> }
 *   error:   { "success": false, "error": "<code>" | { "message", "details" } }
 */
class CourierEnvelope<T> {
    var success: Boolean = false
    var data: T? = null
    var error: JsonElement? = null

    /** Human-readable message when the error is an object, else the raw code. */
    val errorMessage: String?
        get() {
            val error = error
            return when {
                error == null -> null
                // The message is used only if it is a primitive; a missing or nested message
                // yields null.
                error.isJsonObject -> error.asJsonObject.get("message")
                    ?.takeIf { it.isJsonPrimitive }?.asString
                // A plain code such as "not_found" is returned unchanged as the message.
                error.isJsonPrimitive -> error.asString
                else -> null
            }
        }

    /** The optional details map accompanying the error object (may be null). */
    val errorDetails: Map<String, Any?>?
        get() {
            val error = error
            if (error == null || !error.isJsonObject) return null
            val details = error.asJsonObject.get("details") ?: return null
            if (!details.isJsonObject) return null
            // LinkedHashMap keeps the server's key order for display.
            val out = LinkedHashMap<String, Any?>()
            for ((k, v) in details.asJsonObject.entrySet()) {
                // Primitives become strings, so 5 becomes "5"; arrays, objects and JSON null keep
                // their key but map to null.
                out[k] = if (v.isJsonPrimitive) v.asString else null
            }
            return out
        }
}
