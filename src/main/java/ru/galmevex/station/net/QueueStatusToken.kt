/*
 * Captures the StationEnvelope<QueueData> generic type so Gson can parse it.
 */
package ru.galmevex.station.net

import com.google.gson.reflect.TypeToken

private class QueueStatusToken : TypeToken<StationEnvelope<QueueData>>()
