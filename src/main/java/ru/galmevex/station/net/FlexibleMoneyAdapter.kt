/*
 * Reads money amounts as a non-null BigDecimal, defaulting to zero for null, booleans, containers
 * and unparsable text, and writes them as plain strings with two decimals. Numeric tokens are
 * taken from their literal text, and string tokens go through parseMoney.
 */
package ru.galmevex.station.net

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.math.BigDecimal
import java.math.RoundingMode

/** Важно — peek(), а не чистый nextString(): raw nextString() на null бросает. */
object FlexibleMoneyAdapter : TypeAdapter<BigDecimal?>() {
    override fun write(out: JsonWriter, value: BigDecimal?) {
        // Rounds half-up to two places, so 5.555 is written as "5.56" and null as "0.00", always
        // as a JSON string.
        val amount = (value ?: BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP)
        out.value(amount.toPlainString())
    }

    override fun read(input: JsonReader): BigDecimal {
        return when (input.peek()) {
            JsonToken.NULL -> {
                input.nextNull()
                BigDecimal.ZERO
            }
            // Reading the literal text keeps the exact decimal digits, with no detour through a
            // binary double.
            JsonToken.NUMBER -> input.nextString().toBigDecimalOrNull() ?: BigDecimal.ZERO
            // Строка: цены могут прийти с запятой "5,50" или "1 250,00" — голый
            // String.toBigDecimal() на них бросает, поэтому нормализуем.
            JsonToken.STRING -> parseMoney(input.nextString()) ?: BigDecimal.ZERO
            JsonToken.BOOLEAN -> {
                input.nextBoolean()
                BigDecimal.ZERO
            }
            else -> {
                input.skipValue()
                BigDecimal.ZERO
            }
        }
    }

    /** "1 250,00" / "1250.00" / "5,50" → BigDecimal; null если не число. */
    private fun parseMoney(raw: String): BigDecimal? {
        val s = raw.trim().replace(" ", "").replace("\u00A0", "")
        s.toBigDecimalOrNull()?.let { return it }
        // дробная часть в 1–2 знака → запятая это десятичный разделитель (RU),
        // иначе null.
        val comma = s.indexOf(',')
        // Example: "1 250,00" loses its space, fails direct parsing, has a single comma at index 4
        // with two digits after it, and becomes 1250.00; "1,250" has three digits after the comma
        // and yields null, and ",5" fails because the comma is at index 0.
        if (comma > 0 && s.lastIndexOf(',') == comma && !s.contains('.')) {
            val fracLen = s.length - comma - 1
            if (fracLen in 1..2) return s.replace(',', '.').toBigDecimalOrNull()
        }
        return null
    }
}
