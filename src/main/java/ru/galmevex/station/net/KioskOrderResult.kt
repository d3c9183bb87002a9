/*
 * Gson model of a created kiosk order; displayNumber shows daily_number when it is sent, otherwise
 * orderId.
 */
package ru.galmevex.station.net

import com.google.gson.annotations.SerializedName

/** Результат создания заказа. */
class KioskOrderResult {
    @SerializedName("order_id") var orderId: Int = 0
    @SerializedName("daily_number") var dailyNumber: Int? = null
    var duplicate: Boolean? = null
    /** Сумма заказа строкой. */
    var total: String? = null
    val displayNumber: Int get() = dailyNumber ?: orderId
}
