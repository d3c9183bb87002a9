/*
 * Gson model of a station ticket with its header fields, TicketItem lines, table, preorder time
 * and day offset, with snake_case keys mapped by SerializedName.
 */
package ru.galmevex.station.net

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/** Тикет станции. */
class Ticket {
    var id: Int = 0
    @SerializedName("daily_number") var dailyNumber: Int? = null
    @SerializedName("delivery_type") var deliveryType: String? = null
    var status: String? = null
    @SerializedName("created_at") var createdAt: String? = null
    var comment: String? = null
    var items: List<TicketItem>? = null

    /** Номер стола. */
    @SerializedName("table_number") var tableNumber: String? = null

    /** Время предзаказа. */
    @SerializedName("preorder_at") var preorderAt: String? = null
    @JsonAdapter(FlexibleIntOrNullAdapter::class, nullSafe = false)
    @SerializedName("day_offset") var dayOffset: Int? = null    // смещение дня
    /**
     * daily_number wins when present; a null falls back to id, so id 77 with no daily number shows
     * 77.
     */
    val displayNumber: Int get() = dailyNumber ?: id
}
