/*
 * Binds one order, a coroutine scope and all the state holders of the accept flow into a
 * no-argument callback for a single row. Each call hands the same holders to accept, not snapshots
 * of their values. As a result, accept reads and writes the screen state as it is at tap time.
 * Every row builds its own instance, and instances differ only in their order.
 */
package ru.galmevex.station.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope
import ru.galmevex.station.net.CourierOrder
import ru.galmevex.station.net.CourierShift

/** Named `() -> Unit` for a row's accept callback; forwards to [accept] with the row's [order]. */
internal class AcceptOrderAction(
    private val order: CourierOrder,
    private val scope: CoroutineScope,
    private val busyIdState: MutableState<Int?>,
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
    private val tabState: MutableState<Int>,
) : () -> Unit {
    /**
     * The argument order here differs from the constructor's: selfTakenState follows busyIdState,
     * and order goes last. Same-typed states can be swapped without a compile error, so this list
     * must be kept matched to accept's parameters by hand. Unlike picked, accept also receives
     * tabState.
     */
    override fun invoke() = accept(
        scope, busyIdState, selfTakenState, errState, loadErrState, reloadSeq, onLogout, ctx,
        shiftState, tipsOwedState, tipsByShopState, activeState, loadedOnceState, knownMineState,
        selfClosedState, deliverForIdState, deliverForState, seenMineState, availableState,
        knownFreeState, offlineState, loadingState, tabState, order,
    )
}
