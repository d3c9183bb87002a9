/*
 * Gson type token for a station envelope holding one ItemReadyResult.
 */
package ru.galmevex.station.net

import com.google.gson.reflect.TypeToken

internal class ItemReadyType : TypeToken<StationEnvelope<ItemReadyResult>>()
