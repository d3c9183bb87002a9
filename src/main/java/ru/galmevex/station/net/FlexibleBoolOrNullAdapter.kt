/*
 * Gson adapter for optional boolean flags: like FlexibleBoolAdapter, but JSON null and unreadable
 * values stay null, and null is written back as JSON null.
 */
package ru.galmevex.station.net

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

object FlexibleBoolOrNullAdapter : TypeAdapter<Boolean?>() {
    override fun write(writer: JsonWriter, value: Boolean?) {
        if (value == null) writer.nullValue() else writer.value(value)
    }

    override fun read(reader: JsonReader): Boolean? = when (reader.peek()) {
        JsonToken.NULL -> { reader.nextNull(); null }
        JsonToken.BOOLEAN -> reader.nextBoolean()
        JsonToken.NUMBER -> (reader.nextString().toDoubleOrNull() ?: 0.0) != 0.0
        JsonToken.STRING -> reader.nextString().trim().lowercase().let {
            when (it) { in setOf("1", "true", "yes") -> true; in setOf("0", "false", "no") -> false; else -> null }
        }
        else -> { reader.skipValue(); null }
    }
}
