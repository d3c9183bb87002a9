/*
 * Gson type token for a courier envelope holding one CourierShiftStart.
 */
package ru.galmevex.station.net

import com.google.gson.reflect.TypeToken

internal class CourierShiftStartType : TypeToken<CourierEnvelope<CourierShiftStart>>()
