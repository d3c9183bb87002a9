/*
 * Gson model of one stop-list row: a product and whether it is stopped.
 */
package ru.galmevex.station.net

import com.google.gson.annotations.JsonAdapter

/** Позиция стоп-листа. */
class StopItem {
    var id: Int = 0
    var name: String? = null
    @JsonAdapter(FlexibleBoolAdapter::class, nullSafe = false)
    var stopped: Boolean = false
}
