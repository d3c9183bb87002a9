/*
 * Gson type token for a courier envelope whose data is an untyped map.
 */
package ru.galmevex.station.net

import com.google.gson.reflect.TypeToken

internal class CourierDeliverType : TypeToken<CourierEnvelope<Map<String, Any>>>()
