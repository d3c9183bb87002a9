/*
 * Models one cart position with a fixed price and modifier set and a mutable quantity, and derives
 * its order quantity, receipt text, modifier ids and the extra cost added by modifiers. Every
 * derived value is a getter, so it is recomputed from the current qty on each read.
 */
package ru.galmevex.station.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.math.BigDecimal
import ru.galmevex.station.core.Fmt
import ru.galmevex.station.net.ModifierOption
import ru.galmevex.station.net.PriceTier

/**
 * @param qty    pieces (for by-piece products) OR the quantity multiplier (weighed: qty × [step]).
 * @param unitPrice   effective per-unit price incl. modifier extras.
 * @param mods   the selected modifier chips specific to this line.
 * @param tiers  tier ladder for retotaling. Empty by default.
 *
 * Weighed-product model: the quantity multiplier is a fraction —
 * for a weighing product POSITION = `qty × step` (e.g. qty=2 × step=0.5 = 1 kg).
 */
internal class CartLine(
    val uid: Long,
    val productId: Int,
    val name: String,
    val unitPrice: BigDecimal,
    val mods: List<ModifierOption>,
    qty: Int,
    val step: Double = 1.0,
    val unit: String? = null,
    val baseRetail: BigDecimal = unitPrice,
    val tiers: List<PriceTier> = emptyList(),
    val weighed: Boolean = step != 1.0,
) {
    /**
     * Compose state, so UI that reads qty, orderQty or qtyText updates when qty changes.
     */
    var qty by mutableStateOf(qty)

    /** The actual quantity for ordering: qty × step, rounded to three decimals against FP-noise. */
    val orderQty: Double
        get() = Math.round(qty * step * 1000.0) / 1000.0

    /** What to print in the receipt quantity column. */
    val qtyText: String
        get() = when {
            // Non-weighed lines show the raw count. Weighed lines show orderQty: qty=3, step=0.1
            // gives 0.30000000000000004, rounded to 0.3. The unit follows after a non-breaking
            // space.
            !weighed -> "$qty"                     // 3
            else -> "${Fmt.qty(orderQty)}${unit?.let { "\u00A0$it" } ?: ""}" // 0,5 кг
        }
    /**
     * Ids keep the order of mods.
     */
    val modIds: List<Int> get() = mods.map { it.id }
    /** Modifiers increase the price; the difference = what modifiers "cost". */
    val extras: BigDecimal get() = unitPrice.subtract(baseRetail)
    /**
     * Modifiers whose name is null are skipped rather than printed.
     */
    val modsText: String get() = mods.mapNotNull { it.name }.joinToString(", ")

}
