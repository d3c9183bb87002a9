/*
 * Loads the courier screen's data once by running the full screen reload and then the cash reload,
 * strictly one after the other in the calling coroutine. Every state holder is passed straight
 * through, and this function keeps no state of its own.
 */
package ru.galmevex.station.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import java.math.BigDecimal

import ru.galmevex.station.net.CourierCash
import ru.galmevex.station.net.CourierOrder
import ru.galmevex.station.net.CourierShift

/** Загрузка: смена/заказы, затем касса — последовательно. */
internal suspend fun courierInitialLoad(
    reloadSeq: IntArray,
    onLogout: () -> Unit,
    ctx: Context,
    shift: MutableState<CourierShift?>,
    tipsOwed: MutableState<BigDecimal>,
    tipsByShop: MutableState<List<Pair<String, BigDecimal>>>,
    active: MutableState<List<CourierOrder>>,
    loadedOnce: MutableState<Boolean>,
    knownMine: MutableState<Map<Int, Int>>,
    selfClosed: MutableState<Set<Int>>,
    deliverForId: MutableState<Int?>,
    deliverFor: MutableState<CourierOrder?>,
    err: MutableState<String?>,
    selfTaken: MutableState<Set<Int>>,
    seenMine: MutableState<Set<Int>>,
    available: MutableState<List<CourierOrder>>,
    knownFree: MutableState<Set<Int>>,
    offline: MutableState<Boolean>,
    loadErr: MutableState<String?>,
    loading: MutableState<Boolean>,
    cashSeq: IntArray,
    cash: MutableState<CourierCash?>
) {
    // Runs first and has no try/catch around it, so if it throws, the cash reload below never
    // starts and the exception reaches the caller.
    courierScreenReload(
        reloadSeq = reloadSeq,
        onLogout = onLogout,
        ctx = ctx,
        shift = shift,
        tipsOwed = tipsOwed,
        tipsByShop = tipsByShop,
        active = active,
        loadedOnce = loadedOnce,
        knownMine = knownMine,
        selfClosed = selfClosed,
        deliverForId = deliverForId,
        deliverFor = deliverFor,
        err = err,
        selfTaken = selfTaken,
        seenMine = seenMine,
        available = available,
        knownFree = knownFree,
        offline = offline,
        loadErr = loadErr,
        loading = loading
    )
    // Starts only after the reload above has returned, so the two calls never overlap; cashSeq and
    // cash go only to this call, while err goes to both.
    reloadCash(
        cashSeq = cashSeq,
        ctx = ctx,
        cash = cash,
        err = err
    )
}
