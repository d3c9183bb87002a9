/*
 * Keeps, per picker cache key, the time each order's assembling started (order id -> ms) in
 * SharedPreferences, so the timers survive a restart.
 */
package ru.galmevex.station.ui

import android.content.Context
import com.google.gson.reflect.TypeToken
import ru.galmevex.station.net.Api

/** Время начала сборки по заказам, отдельно для каждого ключа кеша сборщика. */
class StartedTimerRepo(context: Context) {
    private val prefs = context.getSharedPreferences("picker_started", Context.MODE_PRIVATE)
    private val type = object : TypeToken<Map<Int, Long>>() {}.type

    /** Записывает время начала [map] под ключом [key]. */
    fun write(key: String, map: Map<Int, Long>) {
        prefs.edit().putString(key, Api.gson.toJson(map)).apply()
    }

    /** Оставляет под каждым ключом только заказы из [ids]; commit — записать сразу (commit). */
    fun prune(ids: Set<Int>, commit: Boolean) {
        val e = prefs.edit()
        prefs.all.forEach { (k, v) ->
            val m: Map<Int, Long> = Api.gson.fromJson((v as? String) ?: return@forEach, type) ?: return@forEach
            e.putString(k, Api.gson.toJson(m.filterKeys { it in ids }))
        }
        if (commit) e.commit() else e.apply()
    }
}
