/*
 * Parses a price_tiers array into PriceTier objects, tolerating quantities and prices given as
 * strings with decimal commas. read builds a tree with JsonParser, skips non-object entries, and
 * drops any tier whose min_qty or price cannot be read, while a non-array root gives null.
 */
package ru.galmevex.station.net

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import java.math.BigDecimal

/**
 * price_tiers: [{min_qty, price}]. price может прийти строкой,
 * с запятой как десятичным разделителем вместо точки.
 */
object FlexiblePriceTiersAdapter : TypeAdapter<List<PriceTier>?>() {
    override fun write(out: JsonWriter, value: List<PriceTier>?) {
        out.nullValue()
    }

    override fun read(input: JsonReader): List<PriceTier>? {
        val root = JsonParser.parseReader(input)
        if (!root.isJsonArray) return null
        val result = mutableListOf<PriceTier>()
        for (el in root.asJsonArray) {
            if (!el.isJsonObject) continue
            val obj = el.asJsonObject
            // A failed lookup continues past the whole tier, so the result can be shorter than the
            // input array.
            val minQty = num(obj.get("min_qty")) ?: continue
            val price = money(obj.get("price")) ?: continue
            result += PriceTier().apply {
                this.minQty = minQty
                this.price = price
            }
        }
        return result
    }

    private fun prim(e: JsonElement?): JsonPrimitive? =
        if (e == null || !e.isJsonPrimitive || e.asJsonPrimitive.isBoolean) null else e.asJsonPrimitive

    private fun num(e: JsonElement?): Double? {
        val p = prim(e) ?: return null
        val d = if (p.isNumber) {
            p.asDouble
        } else {
            p.asString.trim().replace(',', '.').toDoubleOrNull()
        }
        return d?.takeIf { !it.isNaN() && !it.isInfinite() }
    }

    private fun money(e: JsonElement?): BigDecimal? {
        val p = prim(e) ?: return null
        // Unlike parseMoney, every comma becomes a dot whatever the digits after it: "1 250,50"
        // gives 1250.50, "1,250" gives 1.250, and "1,250.00" turns into "1.250.00" and drops the
        // tier.
        val s = p.asString.trim().replace(" ", "").replace("\u00A0", "").replace(',', '.')
        return s.toBigDecimalOrNull()
    }
}
