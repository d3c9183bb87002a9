/*
 * Gson factory that drops JSON null elements from every list it reads, so List<T> fields of the
 * models never hold null entries.
 */
package ru.galmevex.station.net

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

internal class NoNullElementsFactory : TypeAdapterFactory {
    override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
        if (!Collection::class.java.isAssignableFrom(type.rawType)) return null
        val inner = gson.getDelegateAdapter(this, type)
        return object : TypeAdapter<T>() {
            override fun write(out: JsonWriter, value: T?) = inner.write(out, value)
            override fun read(input: JsonReader): T? {
                val v = inner.read(input)
                (v as? MutableCollection<*>)?.removeAll { it == null }
                return v
            }
        }
    }
}
