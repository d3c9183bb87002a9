/*
 * Reloads cash data at once and then every minute, and any exception from a reload ends this loop.
 */
package ru.galmevex.station.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

import ru.galmevex.station.net.CourierCash

internal suspend fun courierCashPoller(
    cashSeq: IntArray,
    ctx: Context,
    cash: MutableState<CourierCash?>,
    err: MutableState<String?>
) {
    reloadCash(
        cashSeq = cashSeq,
        ctx = ctx,
        cash = cash,
        err = err
    )
    // Because of this wait, the loop's first reload comes a minute after the first one.
    delay(60_000L)
    while (true) {
        reloadCash(
            cashSeq = cashSeq,
            ctx = ctx,
            cash = cash,
            err = err
        )
        // Раз в минуту.
        delay(60_000L)
    }
}
