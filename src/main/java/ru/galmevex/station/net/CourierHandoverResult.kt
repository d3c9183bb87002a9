/*
 * Gson model of a cash handover reply: handover id, order count, status, note and an amount parsed
 * through FlexibleMoneyAdapter, reported as zero when absent.
 */
package ru.galmevex.station.net

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import java.math.BigDecimal

class CourierHandoverResult {
    @SerializedName("handover_id") var handoverId: Int = 0
    @JsonAdapter(FlexibleMoneyAdapter::class, nullSafe = false)
    @SerializedName("amount") var amountRaw: BigDecimal? = null
    val amount: BigDecimal get() = amountRaw ?: BigDecimal.ZERO
    var orders: Int = 0
    var status: String? = null
    var note: String? = null
}
