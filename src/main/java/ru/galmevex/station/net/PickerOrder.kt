/*
 * Gson model of an order being assembled, with snake_case keys mapped by SerializedName and each
 * line item held as a TicketItem.
 */
package ru.galmevex.station.net

import com.google.gson.annotations.SerializedName
import ru.galmevex.station.core.Fmt

/** Заказ для сборки. */
class PickerOrder {
    var id: Int = 0
    @SerializedName("daily_number") var dailyNumber: Int? = null
    @SerializedName("delivery_type") var deliveryType: String? = null
    var status: String? = null
    @SerializedName("created_at") var createdAt: String? = null
    var comment: String? = null
    @SerializedName("assembling_at") var assemblingAt: String? = null
    var items: List<TicketItem>? = null
    /** Номер стола. */
    @SerializedName("table_number") var tableNumber: String? = null

    /** Время предзаказа. */
    @SerializedName("preorder_at") var preorderAt: String? = null
    /**
     * Falls back to id when daily_number is absent, so a null daily number and id 512 shows 512.
     */
    val displayNumber: Int get() = dailyNumber ?: id

    /** Начало ожидания в мс: время предзаказа, если он есть, иначе время заказа; 0 — не разобралось. */
    val start: Long get() = (Fmt.parsePreorder(preorderAt) ?: Fmt.parseServer(createdAt))?.time ?: 0L
}
