/*
 * Gson type token for a station envelope holding LoginData, shared with LoginType.
 */
package ru.galmevex.station.net

import com.google.gson.reflect.TypeToken

internal class CheckType : TypeToken<StationEnvelope<LoginData>>()
