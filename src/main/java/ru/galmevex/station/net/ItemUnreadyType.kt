/*
 * Gson type token for a station envelope with the same ItemReadyResult payload.
 */
package ru.galmevex.station.net

import com.google.gson.reflect.TypeToken

internal class ItemUnreadyType : TypeToken<StationEnvelope<ItemReadyResult>>()
