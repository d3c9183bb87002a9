/*
 * Gson type token for a courier envelope holding one CourierTips object.
 */
package ru.galmevex.station.net

import com.google.gson.reflect.TypeToken

internal class CourierTipsType : TypeToken<CourierEnvelope<CourierTips>>()
