/*
 * Gson type token for a station envelope holding LoginData, shared with CheckType.
 */
package ru.galmevex.station.net

import com.google.gson.reflect.TypeToken

internal class LoginType : TypeToken<StationEnvelope<LoginData>>()
