/*
 * Refreshes the courier screen in an endless loop and pauses ten seconds after each reload
 * finishes. Ordinary exceptions from a reload are passed to Crash.note and the loop carries on.
 * Coroutine cancellation passes through and ends the loop, which never returns any other way.
 */
package ru.galmevex.station.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import java.math.BigDecimal
import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

import ru.galmevex.station.core.Crash
import ru.galmevex.station.net.CourierOrder
import ru.galmevex.station.net.CourierShift

/** Опрос каждые 10 секунд; ошибки загрузки только логируются, отмена пробрасывается. */
internal suspend fun courierReloadPoller(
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
    loading: MutableState<Boolean>
) {
    // The loop ends only when the coroutine is cancelled, either from inside delay or through the
    // rethrow below.
    while (true) {
        try {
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
        } catch (e: CancellationException) {
            // Coroutine cancellation arrives as this exception type on the JVM, and without the
            // rethrow the catch below would swallow it and polling would go on.
            throw e
        } catch (e: Exception) {
            // Other failures do not stop polling, and the next attempt comes after the usual
            // delay.
            Crash.note(e)
        }
        // The wait starts when the reload ends, so the real period is the reload time plus ten
        // seconds.
        delay(10_000L)
    }
}
