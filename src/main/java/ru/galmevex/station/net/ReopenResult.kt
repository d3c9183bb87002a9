/*
 * Gson model of the reply to reopening an order: a flag read by a custom adapter, a count and the
 * resulting status.
 */
package ru.galmevex.station.net

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/** Результат повторного открытия заказа. */
class ReopenResult {
    @JsonAdapter(FlexibleBoolAdapter::class, nullSafe = false)
    var reopened: Boolean = false
    var pending: Int = 0
    @SerializedName("order_status")
    var orderStatus: String? = null
}
