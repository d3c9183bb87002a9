/*
 * Gson model holding one flag, decoded by a custom boolean adapter.
 */
package ru.galmevex.station.net

import com.google.gson.annotations.JsonAdapter

/** Результат stop-all. */
class StoppedResult {
    @JsonAdapter(FlexibleBoolAdapter::class, nullSafe = false)
    var stopped: Boolean = false
}
