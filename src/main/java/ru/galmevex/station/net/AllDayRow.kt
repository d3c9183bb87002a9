/*
 * Gson model of one all-day row: a product name and the quantity still to make across open tickets.
 */
package ru.galmevex.station.net

import com.google.gson.annotations.JsonAdapter

/** Строка «всего в работе». */
class AllDayRow {
    var name: String? = null
    @JsonAdapter(FlexibleDoubleAdapter::class, nullSafe = false)
    var qty: Double = 0.0
}
