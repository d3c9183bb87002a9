/*
 * Gson type token for a station envelope holding one KioskMenu.
 */
package ru.galmevex.station.net

import com.google.gson.reflect.TypeToken

internal class KioskMenuType : TypeToken<StationEnvelope<KioskMenu>>()
