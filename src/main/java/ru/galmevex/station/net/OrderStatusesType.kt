/*
 * Gson type token that keeps the station envelope's data as a raw JsonElement tree.
 */
package ru.galmevex.station.net

import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken

internal class OrderStatusesType : TypeToken<StationEnvelope<JsonElement>>()
