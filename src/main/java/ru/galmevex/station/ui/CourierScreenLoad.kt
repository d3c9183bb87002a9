/*
 * Refreshes the whole courier screen in two sequential suspend steps. First courierScreenReload
 * updates the shift, tips, active and available orders and the loading, offline and error flags.
 * Then reloadCash updates the cash summary. Both steps share the err state, and each
 * has its own sequence counter array, reloadSeq or cashSeq.
 */
package ru.galmevex.station.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import java.math.BigDecimal
import ru.galmevex.station.net.CourierCash
import ru.galmevex.station.net.CourierOrder
import ru.galmevex.station.net.CourierShift

// Перечитывает смену и заказы, затем выручку.
internal suspend fun courierScreenLoadAll(
    reloadSeq: IntArray, onLogout: () -> Unit, ctx: Context,
    shift: MutableState<CourierShift?>, tipsOwed: MutableState<BigDecimal>,
    tipsByShop: MutableState<List<Pair<String, BigDecimal>>>, active: MutableState<List<CourierOrder>>,
    loadedOnce: MutableState<Boolean>, knownMine: MutableState<Map<Int, Int>>,
    selfClosed: MutableState<Set<Int>>, deliverForId: MutableState<Int?>,
    deliverFor: MutableState<CourierOrder?>, err: MutableState<String?>,
    selfTaken: MutableState<Set<Int>>, seenMine: MutableState<Set<Int>>,
    available: MutableState<List<CourierOrder>>, knownFree: MutableState<Set<Int>>,
    offline: MutableState<Boolean>, loadErr: MutableState<String?>, loading: MutableState<Boolean>,
    cashSeq: IntArray, cash: MutableState<CourierCash?>
) {
    courierScreenReload(reloadSeq, onLogout, ctx, shift, tipsOwed, tipsByShop,
        active, loadedOnce, knownMine, selfClosed, deliverForId, deliverFor,
        err, selfTaken, seenMine, available, knownFree, offline, loadErr, loading)
    // Runs only after courierScreenReload has returned; if that call throws, the exception
    // propagates and the cash is not reloaded.
    reloadCash(cashSeq, ctx, cash, err)
}
