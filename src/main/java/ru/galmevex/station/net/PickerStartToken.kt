/*
 * Captures the StationEnvelope<AssemblingResult> generic type so Gson can parse it.
 */
package ru.galmevex.station.net

import com.google.gson.reflect.TypeToken

private class PickerStartToken : TypeToken<StationEnvelope<AssemblingResult>>()
