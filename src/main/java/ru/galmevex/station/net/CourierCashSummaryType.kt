/*
 * Gson type token for a courier envelope holding one CourierCash summary.
 */
package ru.galmevex.station.net

import com.google.gson.reflect.TypeToken

internal class CourierCashSummaryType : TypeToken<CourierEnvelope<CourierCash>>()
