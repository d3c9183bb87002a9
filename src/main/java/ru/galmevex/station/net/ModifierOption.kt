/*
 * Gson model of one modifier a kiosk product offers, with the price it adds.
 */
package ru.galmevex.station.net

import com.google.gson.annotations.JsonAdapter
import java.math.BigDecimal

/** Модификатор товара. */
class ModifierOption {
    var id: Int = 0
    var name: String? = null
    @JsonAdapter(FlexibleMoneyAdapter::class, nullSafe = false)
    var price: BigDecimal = BigDecimal.ZERO
}
