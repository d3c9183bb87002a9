/*
 * Gson model of one shop's tip amount, read through FlexibleMoneyAdapter into a nullable raw
 * field; amount reports zero when missing.
 */
package ru.galmevex.station.net

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import java.math.BigDecimal

class CourierTipsShop {
    @SerializedName("shop_id") var shopId: Int = 0
    var shop: String? = null
    @JsonAdapter(FlexibleMoneyAdapter::class, nullSafe = false)
    @SerializedName("amount") var amountRaw: BigDecimal? = null
    val amount: BigDecimal get() = amountRaw ?: BigDecimal.ZERO
}
