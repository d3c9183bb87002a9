/*
 * Gson model of one quantity threshold in a KioskProduct's price_tiers list; both fields go
 * through custom adapters, which receive JSON nulls themselves.
 */
package ru.galmevex.station.net

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import java.math.BigDecimal

/** Порог цены: с minQty единиц цена за единицу = price. */
class PriceTier {
    @JsonAdapter(FlexibleDoubleAdapter::class, nullSafe = false)
    @SerializedName("min_qty")
    var minQty: Double = 0.0

    @JsonAdapter(FlexibleMoneyAdapter::class, nullSafe = false)
    var price: BigDecimal = BigDecimal.ZERO
}
