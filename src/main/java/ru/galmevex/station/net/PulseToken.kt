/*
 * Captures the StationEnvelope<PulseData> generic type so Gson can parse it.
 */
package ru.galmevex.station.net

import com.google.gson.reflect.TypeToken

private class PulseToken : TypeToken<StationEnvelope<PulseData>>()
