/*
 * Gson type token for a station envelope holding a list of Ticket.
 */
package ru.galmevex.station.net

import com.google.gson.reflect.TypeToken

internal class KitchenOrdersType : TypeToken<StationEnvelope<List<Ticket>>>()
