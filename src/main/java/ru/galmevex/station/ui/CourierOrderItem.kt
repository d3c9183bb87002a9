/*
 * Builds one row of a lazy courier order list. The element at the row index is cast to
 * CourierOrder and shown through OrderCard. Alongside it go a first-tab flag, two flags derived
 * from the busy id state, and five action objects. The class holds the screen's shared state
 * holders and only forwards them. The take and done actions receive most of them, while the
 * deliver, fail and release actions each get just the order and one or two states.
 */
package ru.galmevex.station.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.galmevex.station.net.CourierOrder

/**
 * The states are typed MutableState<*>, so their values are read as Any? and checked only by
 * equality, not by type.
 */
private class CourierOrderItem(
    private val items: List<*>,
    private val tabState: MutableState<*>,
    private val busyIdState: MutableState<*>,
    private val scope: CoroutineScope,
    private val selfTakenState: MutableState<*>,
    private val errState: MutableState<*>,
    private val loadErrState: MutableState<*>,
    private val reloadSeq: IntArray,
    private val onLogout: () -> Unit,
    private val ctx: Context,
    private val shiftState: MutableState<*>,
    private val tipsOwedState: MutableState<*>,
    private val tipsByShopState: MutableState<*>,
    private val activeState: MutableState<*>,
    private val loadedOnceState: MutableState<*>,
    private val knownMineState: MutableState<*>,
    private val selfClosedState: MutableState<*>,
    private val deliverForIdState: MutableState<*>,
    private val deliverForState: MutableState<*>,
    private val seenMineState: MutableState<*>,
    private val availableState: MutableState<*>,
    private val knownFreeState: MutableState<*>,
    private val offlineState: MutableState<*>,
    private val loadingState: MutableState<*>,
    private val failForIdState: MutableState<*>,
    private val releaseForIdState: MutableState<*>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Throws if the element is not a CourierOrder or the index is outside items.
        val order = items[index] as CourierOrder
        val onFirstTab = tabState.value == 0
        val busyId = busyIdState.value
        val id = order.id
        // For the third argument, a busy id of 7 with order id 7 gives true, and a null busy id
        // gives false. The fourth argument is true only when no order is busy.
        OrderCard(
            order, onFirstTab, busyId != null && busyId == id,
            busyIdState.value == null,
            OrderTakeAction(
                order, scope, busyIdState, selfTakenState, errState, loadErrState,
                reloadSeq, onLogout, ctx, shiftState, tipsOwedState, tipsByShopState,
                activeState, loadedOnceState, knownMineState, selfClosedState,
                deliverForIdState, deliverForState, seenMineState, availableState,
                knownFreeState, offlineState, loadingState, tabState,
            ),
            OrderDoneAction(
                order, scope, busyIdState, errState, loadErrState, reloadSeq, onLogout,
                ctx, shiftState, tipsOwedState, tipsByShopState, activeState,
                loadedOnceState, knownMineState, selfClosedState, deliverForIdState,
                deliverForState, selfTakenState, seenMineState, availableState,
                knownFreeState, offlineState, loadingState,
            ),
            OrderDeliverAction(order, deliverForState, deliverForIdState),
            OrderFailAction(order, failForIdState),
            OrderReleaseAction(order, releaseForIdState),
        )
    }
}
