/*
 * Removes duplicates by an integer id, either across a whole list or within groups picked by a
 * second integer key, keeping the first occurrence and the input order.
 */
package ru.galmevex.station.core

import java.util.ArrayList
import java.util.HashSet
import java.util.LinkedHashMap

/** Чистые правила построения списков для прогона тестами без Android-зависимостей. */
object ListLogic {
    fun <T> uniqueById(list: List<T>, id: (T) -> Int): List<T> {
        // Lists with fewer than two elements are returned as the same instance; longer lists
        // always yield a new list.
        if (list.size < 2) return list
        val seen = HashSet<Int>(list.size * 2)
        val out = ArrayList<T>(list.size)
        for (item in list) if (seen.add(id(item))) out += item
        return out
    }

    /**
     * Группировка по ключу с дедупом внутри каждой группы по id.
     */
    fun <T> groupUnique(list: List<T>, key: (T) -> Int, id: (T) -> Int): Map<Int, List<T>> {
        if (list.isEmpty()) return emptyMap()
        val out = LinkedHashMap<Int, MutableList<T>>()
        val seen = HashSet<Long>()
        for (item in list) {
            val g = key(item)
            // пара (группа, id) упакована в один Long
            val packed = (g.toLong() shl 32) or (id(item).toLong() and 0xffffffffL)
            // Groups keep the order in which their first item appeared.
            if (seen.add(packed)) out.getOrPut(g) { ArrayList() }.add(item)
        }
        return out
    }
}
