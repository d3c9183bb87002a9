/*
 * Looks up the cache entry for a picker key and decodes its JSON with Api.gson into orders, paired
 * with the Long stored alongside it.
 */
package ru.galmevex.station.ui

import com.google.gson.reflect.TypeToken

import ru.galmevex.station.core.Cache
import ru.galmevex.station.net.Api
import ru.galmevex.station.net.PickerOrder

/**
 * Кэш пикера: читаем строку ([Cache.get]) и разбираем JSON в список заказов,
 * возвращаем пару готового списка+штампа. Пустой список кэша приравниваем к «ничего»
 * и возвращаем null. Повреждённый кэш чистим (Cache.remove).
 */
suspend fun loadCachedOrders(pickerCacheKey: String): Pair<List<PickerOrder>, Long>? {
    // A missing entry returns null and leaves the cache untouched; e.first is the JSON text and
    // e.second the stamp.
    val e = Cache.get(pickerCacheKey) ?: return null
    return try {
        // The anonymous TypeToken subclass keeps the List<PickerOrder> element type, which erasure
        // would otherwise lose.
        val type = object : TypeToken<List<PickerOrder>>() {}.type
        val list: List<PickerOrder>? = Api.gson.fromJson(e.first, type)
        if (!list.isNullOrEmpty()) list to e.second else null
    } catch (ex: Exception) { Cache.remove(pickerCacheKey); null }
}
