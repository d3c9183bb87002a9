/*
 * Packs a shift toggle into a no-argument function object, so it can be passed wherever a () ->
 * Unit callback is expected. Every state holder and the onShift flag are captured at construction
 * and handed unchanged to toggleShift on each invocation. Because onShift is a plain Boolean
 * rather than a state, an instance keeps the shift status it was built with.
 */
package ru.galmevex.station.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope
import ru.galmevex.station.net.CourierOrder
import ru.galmevex.station.net.CourierShift

internal class ToggleShiftAction(
    private val scope: CoroutineScope,
    private val busyShiftState: MutableState<Boolean>,
    private val onShift: Boolean,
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
    override fun invoke() {
        // The argument order must match toggleShift's parameters. Several holders share a type,
        // such as the Set<Int> states, so swapping two of them would still compile.
        toggleShift(
            scope, busyShiftState, onShift, errState, loadErrState, reloadSeq, onLogout, ctx,
            shiftState, tipsOwedState, tipsByShopState, activeState, loadedOnceState,
            knownMineState, selfClosedState, deliverForIdState, deliverForState, selfTakenState,
            seenMineState, availableState, knownFreeState, offlineState, loadingState,
        )
    }
}
