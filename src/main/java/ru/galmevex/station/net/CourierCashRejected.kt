/*
 * Gson model of one shop's rejected cash entry; the amount is read into a nullable raw field
 * through FlexibleMoneyAdapter, and amount reports zero whenever that field is missing.
 */
package ru.galmevex.station.net

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import java.math.BigDecimal

class CourierCashRejected {
    var id: Int = 0
    @SerializedName("shop_id") var shopId: Int = 0
    var shop: String? = null
    @JsonAdapter(FlexibleMoneyAdapter::class, nullSafe = false)
    @SerializedName("amount") var amountRaw: BigDecimal? = null
    val amount: BigDecimal get() = amountRaw ?: BigDecimal.ZERO
    var at: String? = null
    var note: String? = null
}
