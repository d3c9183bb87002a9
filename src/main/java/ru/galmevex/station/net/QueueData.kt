/*
 * Gson model of the queue board: venue name, today's order count, average wait, and the orders
 * still cooking and those ready for pickup.
 */
package ru.galmevex.station.net

import com.google.gson.annotations.SerializedName

/** Табло очереди. */
class QueueData {
    @SerializedName("shop_name") var shopName: String? = null
    /** Заказов за сегодня. */
    var today: Int? = null
    /** Среднее ожидание, минуты. */
    @SerializedName("avg_minutes") var avgMinutes: Int? = null
    var cooking: List<QueueOrder>? = null
    var ready: List<QueueOrder>? = null
}
