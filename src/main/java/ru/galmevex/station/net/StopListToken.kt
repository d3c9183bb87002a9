/*
 * Captures the StationEnvelope<List<StopItem>> generic type so Gson can parse it.
 */
package ru.galmevex.station.net

import com.google.gson.reflect.TypeToken

private class StopListToken : TypeToken<StationEnvelope<List<StopItem>>>()
