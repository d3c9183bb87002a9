/*
 * Gson type token for a station envelope holding one KioskOrderResult.
 */
package ru.galmevex.station.net

import com.google.gson.reflect.TypeToken

internal class KioskOrderType : TypeToken<StationEnvelope<KioskOrderResult>>()
