/*
 * Gson model of a cash handover the courier has made that the venue has not yet confirmed.
 */
package ru.galmevex.station.net

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import java.math.BigDecimal

/** Сдача кассы, ждущая подтверждения. */
class CourierCashPending {
    var id: Int = 0
    @SerializedName("shop_id") var shopId: Int? = null
    @JsonAdapter(FlexibleMoneyAdapter::class, nullSafe = false)
    var amount: BigDecimal? = null
}
