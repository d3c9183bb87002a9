/*
 * Gson type token for a station envelope holding one AppVersion object.
 */
package ru.galmevex.station.net

import com.google.gson.reflect.TypeToken

internal class AppVersionType : TypeToken<StationEnvelope<AppVersion>>()
