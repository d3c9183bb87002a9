/*
 * Gson type token for a station envelope holding one CrashReportsResult.
 */
package ru.galmevex.station.net

import com.google.gson.reflect.TypeToken

internal class CrashReportsType : TypeToken<StationEnvelope<CrashReportsResult>>()
