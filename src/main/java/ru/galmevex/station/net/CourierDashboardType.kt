/*
 * Gson type token for a courier envelope holding one CourierDashboard object.
 */
package ru.galmevex.station.net

import com.google.gson.reflect.TypeToken

internal class CourierDashboardType : TypeToken<CourierEnvelope<CourierDashboard>>()
