/*
 * Gson type token for a courier envelope holding a list of CourierOrder.
 */
package ru.galmevex.station.net

import com.google.gson.reflect.TypeToken

internal class CourierActiveType : TypeToken<CourierEnvelope<List<CourierOrder>>>()
