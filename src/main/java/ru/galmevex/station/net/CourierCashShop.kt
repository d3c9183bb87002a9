/*
 * Gson model of one shop's courier cash: order count plus cash, pending and left sums read through
 * FlexibleMoneyAdapter into nullable raw fields and exposed through non-null getters.
 */
package ru.galmevex.station.net

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import java.math.BigDecimal

class CourierCashShop {
    @SerializedName("shop_id") var shopId: Int = 0
    var shop: String? = null
    var orders: Int = 0
    @JsonAdapter(FlexibleMoneyAdapter::class, nullSafe = false)
    @SerializedName("cash") var cashRaw: BigDecimal? = null
    @JsonAdapter(FlexibleMoneyAdapter::class, nullSafe = false)
    @SerializedName("pending") var pendingRaw: BigDecimal? = null
    @JsonAdapter(FlexibleMoneyAdapter::class, nullSafe = false)
    @SerializedName("left") var leftRaw: BigDecimal? = null

    /**
     * Missing cash or pending reads as zero, but a missing left falls back to cash, not to zero;
     * for example, cash 500 with no left gives left 500.
     */
    val cash: BigDecimal get() = cashRaw ?: BigDecimal.ZERO
    val pending: BigDecimal get() = pendingRaw ?: BigDecimal.ZERO
    /** Amount remaining. Falls back to full cash. */
    val left: BigDecimal get() = leftRaw ?: cash
}
