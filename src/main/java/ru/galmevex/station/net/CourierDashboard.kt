/*
 * Gson model of the courier dashboard: active order count, optional current shift, and tips owed
 * parsed through FlexibleMoneyAdapter.
 */
package ru.galmevex.station.net

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import java.math.BigDecimal

class CourierDashboard {
    @SerializedName("active_orders") var activeOrders: Int = 0
    var shift: CourierShift? = null
    /**
     * Unlike other money fields, tipsOwed has no zero fallback, so callers see null when absent.
     */
    @JsonAdapter(FlexibleMoneyAdapter::class, nullSafe = false)
    @SerializedName("tips_owed") var tipsOwed: BigDecimal? = null
}
