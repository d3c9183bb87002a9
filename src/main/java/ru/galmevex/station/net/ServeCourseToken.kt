/*
 * Captures the StationEnvelope<ServeCourseResult> generic type so Gson can parse it.
 */
package ru.galmevex.station.net

import com.google.gson.reflect.TypeToken

private class ServeCourseToken : TypeToken<StationEnvelope<ServeCourseResult>>()
