/*
 * Wraps the courier screen's reload as a single suspend entry point that forwards its twenty
 * arguments unchanged to courierScreenReload and returns when it does. Because it is suspend, it can
 * only be called from a coroutine. Every state it receives is the live holder rather than a copied
 * value, so whatever reload writes shows up directly on the screen.
 */
package ru.galmevex.station.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import java.math.BigDecimal
import ru.galmevex.station.net.CourierOrder
import ru.galmevex.station.net.CourierShift

/** Reloads the courier screen's shift, tips and order lists into the given states. */
internal suspend fun courierReloadTask(
    reloadSeq: IntArray,
    onLogout: () -> Unit,
    ctx: Context,
    shiftState: MutableState<CourierShift?>,
    tipsOwedState: MutableState<BigDecimal>,
    tipsByShopState: MutableState<List<Pair<String, BigDecimal>>>,
    activeState: MutableState<List<CourierOrder>>,
    loadedOnceState: MutableState<Boolean>,
    knownMineState: MutableState<Map<Int, Int>>,
    selfClosedState: MutableState<Set<Int>>,
    deliverForIdState: MutableState<Int?>,
    deliverForState: MutableState<CourierOrder?>,
    errState: MutableState<String?>,
    selfTakenState: MutableState<Set<Int>>,
    seenMineState: MutableState<Set<Int>>,
    availableState: MutableState<List<CourierOrder>>,
    knownFreeState: MutableState<Set<Int>>,
    offlineState: MutableState<Boolean>,
    loadErrState: MutableState<String?>,
    loadingState: MutableState<Boolean>
) {
    // Arguments are positional, and several share a type: four are MutableState<Set<Int>> and two
    // are MutableState<String?>. Swapping any two of them still compiles, so this order must be
    // kept matched to courierScreenReload's parameters. reloadSeq is an IntArray, so any write to
    // it inside the reload is seen by every holder of the same array.
    courierScreenReload(
        reloadSeq, onLogout, ctx, shiftState, tipsOwedState, tipsByShopState, activeState, loadedOnceState,
        knownMineState, selfClosedState, deliverForIdState, deliverForState, errState, selfTakenState,
        seenMineState, availableState, knownFreeState, offlineState, loadErrState, loadingState
    )
}
