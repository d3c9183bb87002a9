/*
 * Reads strings or numbers as nullable text and consumes and discards every other token, so
 * deserialization continues; write passes values through unchanged.
 */
package ru.galmevex.station.net

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/** Строка или число → nullable String (пустая строка → null);
 *  bool и прочее → null, без падения десериализации. */
object FlexibleStringOrNullAdapter : TypeAdapter<String?>() {
    override fun write(out: JsonWriter, value: String?) {
        if (value == null) {
            out.nullValue()
        } else {
            out.value(value)
        }
    }

    override fun read(input: JsonReader): String? {
        return when (input.peek()) {
            JsonToken.NULL -> {
                input.nextNull()
                null
            }
            JsonToken.STRING, JsonToken.NUMBER -> {
                // Numbers come back as their literal text, so 42 gives "42"; whitespace-only
                // strings also become null, while other strings keep their surrounding spaces.
                input.nextString().takeIf { it.isNotBlank() }
            }
            JsonToken.BOOLEAN -> {
                input.nextBoolean()
                null
            }
            else -> {
                input.skipValue()
                null
            }
        }
    }
}
