/*
 * Gson type token for a station envelope whose data is an untyped map.
 */
package ru.galmevex.station.net

import com.google.gson.reflect.TypeToken

internal class LogoutType : TypeToken<StationEnvelope<Map<String, Any>>>()
