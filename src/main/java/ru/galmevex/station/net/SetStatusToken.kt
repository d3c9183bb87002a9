/*
 * Captures the StationEnvelope<StatusResult> generic type so Gson can parse it.
 */
package ru.galmevex.station.net

import com.google.gson.reflect.TypeToken

private class SetStatusToken : TypeToken<StationEnvelope<StatusResult>>()
