/*
 * Gson type token for a courier envelope holding one CourierHandoverResult.
 */
package ru.galmevex.station.net

import com.google.gson.reflect.TypeToken

internal class CourierCashHandoverType : TypeToken<CourierEnvelope<CourierHandoverResult>>()
