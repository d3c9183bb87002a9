/*
 * Gson type token for a station envelope holding a list of AllDayRow.
 */
package ru.galmevex.station.net

import com.google.gson.reflect.TypeToken

internal class AllDayType : TypeToken<StationEnvelope<List<AllDayRow>>>()
