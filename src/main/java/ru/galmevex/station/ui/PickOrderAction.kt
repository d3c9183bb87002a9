/*
 * Binds one order, a coroutine scope and the state holders of the pick-up flow into a no-argument
 * callback for a single row. Each call passes the same live holders to picked, so picked works on
 * the current screen state rather than on the values seen when the row was built. Two rows get two
 * separate instances.
 */
package ru.galmevex.station.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope
import ru.galmevex.station.net.CourierOrder
import ru.galmevex.station.net.CourierShift

/** Named `() -> Unit` for a row's pick-up callback; forwards to [picked] with the row's [order]. */
internal class PickOrderAction(
    private val order: CourierOrder,
    private val scope: CoroutineScope,
    private val busyIdState: MutableState<Int?>,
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
    private val selfTakenState: MutableState<Set<Int>>,
    private val seenMineState: MutableState<Set<Int>>,
    private val availableState: MutableState<List<CourierOrder>>,
    private val knownFreeState: MutableState<Set<Int>>,
    private val offlineState: MutableState<Boolean>,
    private val loadingState: MutableState<Boolean>,
) : () -> Unit {
    /**
     * This is a positional call in which the four MutableState<Set<Int>> arguments and the two
     * MutableState<String?> arguments can be swapped without a compile error. The order must
     * therefore stay matched to picked's parameters. No tabState is passed here.
     */
    override fun invoke() = picked(
        scope, busyIdState, errState, loadErrState, reloadSeq, onLogout, ctx, shiftState,
        tipsOwedState, tipsByShopState, activeState, loadedOnceState, knownMineState,
        selfClosedState, deliverForIdState, deliverForState, selfTakenState, seenMineState,
        availableState, knownFreeState, offlineState, loadingState, order,
    )
}
