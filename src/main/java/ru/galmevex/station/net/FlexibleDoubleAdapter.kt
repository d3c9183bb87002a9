/*
 * Reads any JSON value as a non-null Double, falling back to 0.0 instead of failing, and writes
 * null as 0.0.
 */
package ru.galmevex.station.net

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

object FlexibleDoubleAdapter : TypeAdapter<Double>() {
    override fun write(out: JsonWriter, value: Double?) {
        out.value(value ?: 0.0)
    }

    override fun read(input: JsonReader): Double {
        // Each branch consumes its token, even when discarding it, so the reader stays aligned
        // with the next field; for example "3,75" reads as 3.75.
        return when (input.peek()) {
            JsonToken.NUMBER -> input.nextDouble()
            JsonToken.NULL -> {
                input.nextNull()
                0.0
            }
            JsonToken.STRING -> input.nextString()
                .trim()
                .replace(',', '.')
                .toDoubleOrNull() ?: 0.0
            JsonToken.BOOLEAN -> {
                input.nextBoolean()
                0.0
            }
            else -> {
                input.skipValue()
                0.0
            }
        }
    }
}
