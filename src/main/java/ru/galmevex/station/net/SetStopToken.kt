/*
 * Captures the StationEnvelope<StoppedResult> generic type so Gson can parse it.
 */
package ru.galmevex.station.net

import com.google.gson.reflect.TypeToken

private class SetStopToken : TypeToken<StationEnvelope<StoppedResult>>()
