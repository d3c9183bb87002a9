/*
 * Reads a saved outbox queue back into Outbox.Act objects, tolerating damage instead of throwing.
 * It also tells whether a queue was written by another station; a null name on either side never
 * counts as foreign.
 */
package ru.galmevex.station.core

import com.google.gson.Gson
import com.google.gson.JsonParser

/**
 * Чтение очереди исходящих с диска (JSON-массив актов, как пишет Outbox).
 */
object OutboxFile {
    private val gson = Gson()

    /** Очередь записана другой станцией (сравнение без учёта регистра). */
    fun isForeign(st: String?, current: String?): Boolean =
        st != null && current != null && !st.equals(current, ignoreCase = true)

    /** Сырой JSON → список актов; битый файл/запись → пропускаем, не бросаем. */
    fun parse(raw: String?): List<Outbox.Act> {
        if (raw.isNullOrBlank()) return emptyList()
        // A file that cannot be parsed, or whose top level is not an array, gives an empty list.
        // Each element is decoded on its own, so a bad entry drops only itself, and acts with a
        // null or empty kind are discarded.
        val arr = try {
            JsonParser.parseString(raw).takeIf { e -> e.isJsonArray }?.asJsonArray
        } catch (_: Exception) { null } ?: return emptyList()
        return arr.mapNotNull { el ->
            try {
                if (el.isJsonObject) gson.fromJson(el, Outbox.Act::class.java) else null
            } catch (_: Exception) { null }
        }.filter { a -> !a.kind.isNullOrEmpty() }
    }
}
