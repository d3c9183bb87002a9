/*
 * Models a courier's cash summary parsed by Gson. Four money amounts are read leniently into Raw
 * fields, and non-null getters are derived from them. It also holds an order count and nullable
 * lists of pending, rejected and shop entries.
 */
package ru.galmevex.station.net

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import java.math.BigDecimal

/**
 * Наличные курьера. Суммы без суффикса Raw не бывают null: отсутствующее значение
 * даёт ноль, а cashLeft — cashCollected.
 */
class CourierCash {
    /**
     * With nullSafe=false, JSON nulls also reach FlexibleMoneyAdapter, and the Raw field keeps
     * whatever it returns.
     */
    @SerializedName("cash_collected") @JsonAdapter(FlexibleMoneyAdapter::class, nullSafe = false) var cashCollectedRaw: BigDecimal? = null
    val cashCollected: BigDecimal get() = cashCollectedRaw ?: BigDecimal.ZERO
    @SerializedName("cash_today") @JsonAdapter(FlexibleMoneyAdapter::class, nullSafe = false) var cashTodayRaw: BigDecimal? = null
    val cashToday: BigDecimal get() = cashTodayRaw ?: BigDecimal.ZERO
    @SerializedName("cash_pending") @JsonAdapter(FlexibleMoneyAdapter::class, nullSafe = false) var cashPendingRaw: BigDecimal? = null
    val cashPending: BigDecimal get() = cashPendingRaw ?: BigDecimal.ZERO
    @SerializedName("cash_left") @JsonAdapter(FlexibleMoneyAdapter::class, nullSafe = false) var cashLeftRaw: BigDecimal? = null
    /**
     * Example: cash_collected 1500 with no cash_left gives cashLeft 1500. If both are absent,
     * cashLeft is zero.
     */
    val cashLeft: BigDecimal get() = cashLeftRaw ?: cashCollected

    /**
     * orders is 0 when its key is missing. The lists stay null rather than empty.
     */
    var orders = 0
    var pending: List<CourierCashPending>? = null
    var rejected: List<CourierCashRejected>? = null
    var shops: List<CourierCashShop>? = null
}
