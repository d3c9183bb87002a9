/*
 * Gson adapter that reads boolean flags sent as JSON booleans, numbers or strings, and writes them
 * back as plain booleans, with null becoming false.
 */
package ru.galmevex.station.net

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/**
 * Accepts legacy bool, number and common string representations of boolean
 * API flags instead of surfacing an opaque Gson cast failure.
 */
object FlexibleBoolAdapter : TypeAdapter<Boolean?>() {
    override fun write(writer: JsonWriter, value: Boolean?) {
        // A null value is written as false, never as JSON null.
        writer.value(value ?: false)
    }

    override fun read(reader: JsonReader): Boolean? = when (reader.peek()) {
        // JSON null reads as false, so non-null Boolean fields stay valid.
        JsonToken.NULL -> { reader.nextNull(); false }
        JsonToken.BOOLEAN -> reader.nextBoolean()
        // Any non-zero number is true: "0.0" gives false and "2" gives true.
        JsonToken.NUMBER -> (reader.nextString().toDoubleOrNull() ?: 0.0) != 0.0
        // Only "1", "true" and "yes", case-insensitive and trimmed, are true: "Yes" gives true,
        // while "no" or "on" give false.
        JsonToken.STRING -> reader.nextString().trim().lowercase() in setOf("1", "true", "yes")
        else -> { reader.skipValue(); false }
    }
}
