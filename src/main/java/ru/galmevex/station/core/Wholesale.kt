package ru.galmevex.station.core

import java.math.BigDecimal
import java.math.RoundingMode

import ru.galmevex.station.net.PriceTier

/**
 * Чистое ядро оптовых цен — без Android, чтобы покрыть тестами.
 *
 * Правила:
 *  - тир действует, только если его цена строго ниже розницы;
 *  - применяется наивысший достигнутый порог, одна цена на позицию;
 *  - добавки прибавляются к цене единицы целиком.
 */
object Wholesale {
    /** Страховка от шума float в сравнении количеств. */
    private const val EPS = 1e-9

    /** Валидные тиры позиции в порядке возрастания порога; тиры с неположительным
     *  порогом или ценой и не дешевле розницы отбрасываются. */
    fun eff(tiers: List<PriceTier>?, retail: BigDecimal): List<PriceTier> =
        (tiers ?: emptyList())
            .filter { it.minQty > 0 && it.price.signum() > 0 && it.price < retail }
            .sortedBy { it.minQty }

    /** Наивысший достигнутый порог по суммарному количеству [qtyTotal];
     *  null, если ни один порог не достигнут. */
    fun tier(tiers: List<PriceTier>?, retail: BigDecimal, qtyTotal: Double): PriceTier? =
        eff(tiers, retail).findLast { qtyTotal + EPS >= it.minQty }

    /** Эффективная цена единицы: цена тира (или розница) плюс добавки. */
    fun unit(
        tiers: List<PriceTier>?, retail: BigDecimal, qtyTotal: Double,
        extras: BigDecimal = BigDecimal.ZERO,
    ): BigDecimal = (tier(tiers, retail, qtyTotal)?.price ?: retail) + extras

    /** Сумма строки: [unit] × [qty], округлено до копейки. */
    fun line(
        tiers: List<PriceTier>?, retail: BigDecimal, qtyTotal: Double, qty: Double,
        extras: BigDecimal = BigDecimal.ZERO,
    ): BigDecimal = unit(tiers, retail, qtyTotal, extras)
        .multiply(BigDecimal(qty.toString())).setScale(2, RoundingMode.HALF_UP)

    /** Применяется ли оптовая цена. */
    fun isWholesale(tiers: List<PriceTier>?, retail: BigDecimal, qtyTotal: Double): Boolean =
        tier(tiers, retail, qtyTotal) != null
}
