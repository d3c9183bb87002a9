/*
 * Function object that cancels a pending cash handover request.
 */
package ru.galmevex.station.ui

import androidx.compose.runtime.MutableState
import java.math.BigDecimal
import ru.galmevex.station.net.CourierCashShop

// Сбрасывает запрос подтверждения передачи выручки.
internal class CashSheetAskReset(
    private val askHandover: MutableState<Pair<CourierCashShop, BigDecimal>?>
) : () -> Unit {
    /**
     * Only the request is dropped; no handover call is made for its shop and amount.
     */
    override fun invoke() { askHandover.value = null }
}
