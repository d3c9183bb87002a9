/*
 * Builds one row of a lazy courier order list. The element at the row index is a
 * CourierOrder and shown through OrderCard. Alongside it go a first-tab flag, two flags derived
 * from the busy id state, and five action objects. The class holds the screen's shared state
 * holders and only forwards them. The take and pick-up actions receive most of them, while the
 * deliver, fail and release actions each get just the order and one or two states.
 */
package ru.galmevex.station.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.galmevex.station.net.CourierOrder
import ru.galmevex.station.net.CourierShift
import java.math.BigDecimal

internal class CourierOrderItem(
    private val items: List<CourierOrder>,
    private val tabState: MutableState<Int>,
    private val busyIdState: MutableState<Int?>,
    private val scope: CoroutineScope,
    private val selfTakenState: MutableState<Set<Int>>,
    private val errState: MutableState<String?>,
    private val loadErrState: MutableState<String?>,
    private val reloadSeq: IntArray,
    private val onLogout: () -> Unit,
    private val ctx: Context,
    private val shiftState: MutableState<CourierShift?>,
    private val tipsOwedState: MutableState<BigDecimal>,
    private val tipsByShopState: MutableState<List<Pair<String, BigDecimal>>>,
    private val activeState: MutableState<List<CourierOrder>>,
    private val loadedOnceState: MutableState<Boolean>,
    private val knownMineState: MutableState<Map<Int, Int>>,
    private val selfClosedState: MutableState<Set<Int>>,
    private val deliverForIdState: MutableState<Int?>,
    private val deliverForState: MutableState<CourierOrder?>,
    private val seenMineState: MutableState<Set<Int>>,
    private val availableState: MutableState<List<CourierOrder>>,
    private val knownFreeState: MutableState<Set<Int>>,
    private val offlineState: MutableState<Boolean>,
    private val loadingState: MutableState<Boolean>,
    private val failForIdState: MutableState<Int?>,
    private val releaseForIdState: MutableState<Int?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Throws if the index is outside items.
        val order = items[index]
        val onFirstTab = tabState.value == 0
        val busyId = busyIdState.value
        val id = order.id
        // For the third argument, a busy id of 7 with order id 7 gives true, and a null busy id
        // gives false. The fourth argument is true only when no order is busy.
        OrderCard(
            order, onFirstTab, busyId != null && busyId == id,
            busyIdState.value == null,
            AcceptOrderAction(
                order, scope, busyIdState, selfTakenState, errState, loadErrState,
                reloadSeq, onLogout, ctx, shiftState, tipsOwedState, tipsByShopState,
                activeState, loadedOnceState, knownMineState, selfClosedState,
                deliverForIdState, deliverForState, seenMineState, availableState,
                knownFreeState, offlineState, loadingState, tabState,
            ),
            PickOrderAction(
                order, scope, busyIdState, errState, loadErrState, reloadSeq, onLogout,
                ctx, shiftState, tipsOwedState, tipsByShopState, activeState,
                loadedOnceState, knownMineState, selfClosedState, deliverForIdState,
                deliverForState, selfTakenState, seenMineState, availableState,
                knownFreeState, offlineState, loadingState,
            ),
            SetDeliverForAction(order, deliverForState, deliverForIdState),
            SetFailForIdAction(order, failForIdState),
            SetReleaseForIdAction(order, releaseForIdState),
        )
    }
}
