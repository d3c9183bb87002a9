/*
 * Exposes Fmt.money as a plain function value for formatting amounts.
 */
package ru.galmevex.station.ui

import java.math.BigDecimal

import ru.galmevex.station.core.Fmt

internal object CourierMoneyFormatter : (BigDecimal) -> String {
    override fun invoke(amount: BigDecimal) = Fmt.money(amount)
}
