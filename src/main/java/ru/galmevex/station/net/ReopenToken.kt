/*
 * Captures the StationEnvelope<ReopenResult> generic type so Gson can parse it.
 */
package ru.galmevex.station.net

import com.google.gson.reflect.TypeToken

private class ReopenToken : TypeToken<StationEnvelope<ReopenResult>>()
