/*
 * Restores the ticket list saved under a cache key and pairs it with the Long stored in the same
 * entry.
 */
package ru.galmevex.station.ui

import com.google.gson.reflect.TypeToken
import ru.galmevex.station.core.Cache
import ru.galmevex.station.net.Api
import ru.galmevex.station.net.Ticket

internal suspend fun kdsScreenCachedTickets(cacheKey: String): Pair<List<Ticket>, Long>? {
    val e = Cache.get(cacheKey) ?: return null
    return try {
        val type = object : TypeToken<List<Ticket>>() {}.type
        // A null or empty list yields null but keeps the entry. Only a parse failure removes it.
        Api.gson.fromJson<List<Ticket>>(e.first, type)?.takeIf { it.isNotEmpty() }?.let { it to e.second }
    } catch (e: Exception) { Cache.remove(cacheKey); null }
}
