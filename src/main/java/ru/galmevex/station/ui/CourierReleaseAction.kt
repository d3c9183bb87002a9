/*
 * Function object that releases one order by forwarding the captured releaseOrder and the screen's
 * shared state to courierScreenRelease. Besides busyId, releaseForId and unsureIds, it carries
 * every input that courierScreenLoadAll passes to courierScreenReload. Because it captures the
 * MutableState holders themselves, any change the handler makes shows up in the screen's state.
 */
package ru.galmevex.station.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope
import ru.galmevex.station.net.CourierOrder
import ru.galmevex.station.net.CourierShift

// Освобождает заказ releaseOrder через общий обработчик экрана курьера.
internal class CourierReleaseAction(
    private val releaseOrder: CourierOrder,
    private val scope: CoroutineScope,
    private val busyId: MutableState<Int?>,
    private val releaseForId: MutableState<Int?>,
    private val selfClosed: MutableState<Set<Int>>,
    private val unsureIds: MutableState<Set<Int>>,
    private val err: MutableState<String?>,
    private val loadErr: MutableState<String?>,
    private val reloadSeq: IntArray,
    private val onLogout: () -> Unit,
    private val ctx: Context,
    private val shift: MutableState<CourierShift?>,
    private val tipsOwed: MutableState<BigDecimal>,
    private val tipsByShop: MutableState<List<Pair<String, BigDecimal>>>,
    private val active: MutableState<List<CourierOrder>>,
    private val loadedOnce: MutableState<Boolean>,
    private val knownMine: MutableState<Map<Int, Int>>,
    private val deliverForId: MutableState<Int?>,
    private val deliverFor: MutableState<CourierOrder?>,
    private val selfTaken: MutableState<Set<Int>>,
    private val seenMine: MutableState<Set<Int>>,
    private val available: MutableState<List<CourierOrder>>,
    private val knownFree: MutableState<Set<Int>>,
    private val offline: MutableState<Boolean>,
    private val loading: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Arguments are positional, so their order must match courierScreenRelease's parameter
        // list. Several share the type MutableState<Set<Int>> or MutableState<Int?>, so a swapped
        // pair would still compile.
        courierScreenRelease(scope, busyId, releaseForId, selfClosed, unsureIds, err, loadErr,
            reloadSeq, onLogout,
            ctx, shift, tipsOwed, tipsByShop,
            active, loadedOnce, knownMine, deliverForId, deliverFor,
            selfTaken, seenMine, available, knownFree,
            offline, loading, releaseOrder)
    }
}
