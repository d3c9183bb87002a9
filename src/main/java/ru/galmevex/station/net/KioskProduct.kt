/*
 * Gson model of a kiosk menu product, with orderStep deriving the quantity increment from the
 * fractional flag, the comma-separated presets and qty_step.
 */
package ru.galmevex.station.net

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import java.math.BigDecimal

/** Товар меню киоска. */
class KioskProduct {
    var id: Int = 0
    var name: String? = null

    /**
     * nullSafe = false makes Gson hand JSON nulls to the adapter, so null handling for price rests
     * with the adapter.
     */
    @JsonAdapter(FlexibleMoneyAdapter::class, nullSafe = false)
    var price: BigDecimal = BigDecimal.ZERO

    var description: String? = null

    @SerializedName("category_id")
    var categoryId: Int? = null

    var photo: String? = null

    /** Товар с модификаторами. */
    @JsonAdapter(FlexibleBoolAdapter::class, nullSafe = false)
    @SerializedName("has_mods")
    var hasMods: Boolean = false

    /** Единица измерения. */
    var unit: String? = null

    /** Товар продаётся дробным количеством. */
    @JsonAdapter(FlexibleBoolOrNullAdapter::class, nullSafe = false)
    @SerializedName("qty_fractional")
    var qtyFractional: Boolean? = null

    /** Шаг количества. */
    @SerializedName("qty_step")
    var qtyStep: Double? = null

    /** Пресеты количества через запятую. */
    @SerializedName("qty_presets")
    var qtyPresets: String? = null

    /** Цены по порогам количества. */
    @JsonAdapter(FlexiblePriceTiersAdapter::class, nullSafe = false)
    @SerializedName("price_tiers")
    var priceTiers: List<PriceTier>? = null

    /** Шаг заказа: не дробный товар с менее чем двумя пресетами → 1; иначе наименьший
     *  положительный пресет → qty_step, если он больше нуля → 0.1. */
    fun orderStep(): Double {
        // Bad entries, zero and negatives are dropped, so "0.5, x, 1" gives [0.5, 1.0].
        val list = (qtyPresets ?: "").split(',').mapNotNull { it.trim().toDoubleOrNull() }
            .filter { it > 0.0 }.sorted()
        // A null qtyFractional counts as not fractional.
        if (qtyFractional != true && list.size < 2) return 1.0
        // The list is sorted, so this is the smallest preset, for fractional and non-fractional
        // products alike.
        if (list.isNotEmpty()) return list[0]
        // Only fractional products without presets reach here; a null, zero or negative qty_step
        // yields 0.1.
        val s = qtyStep ?: 0.0
        return if (s > 0) s else 0.1
    }
}
