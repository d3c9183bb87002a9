/*
 * Gson model of courier tips: a total parsed through FlexibleMoneyAdapter plus a per-shop
 * breakdown.
 */
package ru.galmevex.station.net

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import java.math.BigDecimal

class CourierTips {
    @JsonAdapter(FlexibleMoneyAdapter::class, nullSafe = false)
    @SerializedName("total") var totalRaw: BigDecimal? = null
    /**
     * Null when the key is absent, not an empty list.
     */
    var shops: List<CourierTipsShop>? = null
}
