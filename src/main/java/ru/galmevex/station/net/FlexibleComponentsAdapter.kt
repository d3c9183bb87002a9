/*
 * Parses a components array of name/qty objects leniently and writes it back in one canonical
 * form. read builds the whole value as a tree with JsonParser and keeps only object entries whose
 * name is a non-blank string or number, turning qty into a finite Double or null. write emits an
 * array of objects whose qty is a JSON number or null, which read accepts again.
 */
package ru.galmevex.station.net

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

/**
 * components приходит разношёрстно: массив объектов {name, qty},
 * но qty иногда строка "2", иногда число, иногда null —
 * парсится вручную, без падений. Писатель пишет каноничную форму обратно.
 */
object FlexibleComponentsAdapter : TypeAdapter<List<ItemComponent>?>() {
    override fun write(out: JsonWriter, value: List<ItemComponent>?) {
        if (value == null) {
            out.nullValue()
            return
        }
        out.beginArray()
        for (c in value) {
            out.beginObject()
            out.name("name").value(c.name)
            val q = c.qty
            out.name("qty")
            if (q == null) out.nullValue() else out.value(q)
            out.endObject()
        }
        out.endArray()
    }

    override fun read(input: JsonReader): List<ItemComponent>? {
        val root = JsonParser.parseReader(input)
        // JSON null, an object or a scalar yields a null list rather than an error, while an empty
        // array yields an empty list.
        if (!root.isJsonArray) return null
        val result = mutableListOf<ItemComponent>()
        for (el in root.asJsonArray) {
            if (!el.isJsonObject) continue
            val obj = el.asJsonObject
            val name = prim(obj.get("name"))?.asString?.trim()
            if (name.isNullOrEmpty()) continue
            val qtyPrim = prim(obj.get("qty"))
            val qty: Double? = if (qtyPrim == null) null else {
                // Example: qty "2,5" becomes 2.5, qty "x" becomes null, and a boolean qty is
                // already turned into null by prim.
                val d = if (qtyPrim.isNumber) qtyPrim.asDouble
                    else qtyPrim.asString.trim().replace(',', '.').toDoubleOrNull()
                if (d == null || d.isNaN() || d.isInfinite()) null else d
            }
            result += ItemComponent().apply {
                this.name = name
                this.qty = qty
            }
        }
        return result
    }

    private fun prim(e: JsonElement?): JsonPrimitive? =
        if (e == null || !e.isJsonPrimitive || e.asJsonPrimitive.isBoolean) null else e.asJsonPrimitive
}
