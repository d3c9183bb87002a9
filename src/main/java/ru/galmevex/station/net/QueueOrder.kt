/*
 * Gson model of a queued order holding QueueItem lines and an optional day offset read through a
 * custom adapter.
 */
package ru.galmevex.station.net

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/** Заказ в очереди. */
class QueueOrder {
    var id: Int = 0
    @SerializedName("daily_number") var dailyNumber: Int? = null
    @SerializedName("created_at") var createdAt: String? = null
    var items: List<QueueItem>? = null

    /** Смещение дня заказа. */
    @JsonAdapter(FlexibleIntOrNullAdapter::class, nullSafe = false)
    @SerializedName("day_offset") var dayOffset: Int? = null
    /**
     * Shows the daily number, otherwise the order id.
     */
    val displayNumber: Int get() = dailyNumber ?: id
}
