/*
 * Gson model of a courier shift: id, start time as a raw string, optional order count and earnings
 * parsed through FlexibleMoneyAdapter.
 */
package ru.galmevex.station.net

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import java.math.BigDecimal

class CourierShift {
    var id: Int = 0
    @SerializedName("started_at") var startedAt: String? = null
    @SerializedName("orders_count") var ordersCount: Int? = null
    /**
     * Earnings default to zero when the key is absent.
     */
    @JsonAdapter(FlexibleMoneyAdapter::class, nullSafe = false)
    var earnings: BigDecimal = BigDecimal.ZERO
}
