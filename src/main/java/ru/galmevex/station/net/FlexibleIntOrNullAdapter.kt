/*
 * Reads a nullable Int from a number or a numeric string, mapping anything unreadable to null.
 */
package ru.galmevex.station.net

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

object FlexibleIntOrNullAdapter : TypeAdapter<Int?>() {
    override fun write(out: JsonWriter, value: Int?) {
        if (value == null) {
            out.nullValue()
        } else {
            out.value(value)
        }
    }

    override fun read(input: JsonReader): Int? {
        return when (input.peek()) {
            JsonToken.NULL -> {
                input.nextNull()
                null
            }
            JsonToken.NUMBER, JsonToken.STRING -> {
                // nextString returns a number's literal text, so both token kinds parse alike; the
                // double is truncated, so "2.9" gives 2 and "-1.5" gives -1, while a comma as in
                // "2,5" gives null.
                val raw = input.nextString().trim()
                val d = raw.toDoubleOrNull()
                if (d == null || d.isNaN() || d.isInfinite()) null else d.toInt()
            }
            else -> {
                input.skipValue()
                null
            }
        }
    }
}
