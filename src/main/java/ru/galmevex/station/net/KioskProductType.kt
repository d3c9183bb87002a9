/*
 * Gson type token for a station envelope holding one KioskProductDetail.
 */
package ru.galmevex.station.net

import com.google.gson.reflect.TypeToken

internal class KioskProductType : TypeToken<StationEnvelope<KioskProductDetail>>()
