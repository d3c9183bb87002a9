/*
 * Confirms a pending cash handover from the open sheet: invoking it clears the confirmation
 * request, then passes the shop id, the amount and the shared busy, error, success and claimed
 * states to cashSheetHandover.
 */
package ru.galmevex.station.ui

import androidx.compose.runtime.MutableState
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope
import ru.galmevex.station.net.CourierCashShop

// Действие «отдал/выслал выручку» в открытом листке; сбрасывает запрос и зовёт общий обработчик.
internal class CashSheetHandoverAction(
    private val sh: CourierCashShop,
    private val amount: BigDecimal,
    private val askHandover: MutableState<Pair<CourierCashShop, BigDecimal>?>,
    private val scope: CoroutineScope,
    private val busyShop: MutableState<Int?>,
    private val sheetErr: MutableState<String?>,
    private val okText: MutableState<String?>,
    private val onError: (String) -> Unit,
    private val onDone: () -> Unit,
    private val claimed: MutableState<Set<Int>>
) : () -> Unit {
    /**
     * askHandover is nulled before the handover call, so the request is gone whatever that call
     * then does.
     */
    override fun invoke() { askHandover.value = null; cashSheetHandover(scope, busyShop, sheetErr, okText, onError, onDone, claimed, sh.shopId, amount) }
}
