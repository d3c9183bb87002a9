/*
 * Captures the StationEnvelope<List<PickerOrder>> generic type so Gson can parse it.
 */
package ru.galmevex.station.net

import com.google.gson.reflect.TypeToken

private class PickerOrdersToken : TypeToken<StationEnvelope<List<PickerOrder>>>()
