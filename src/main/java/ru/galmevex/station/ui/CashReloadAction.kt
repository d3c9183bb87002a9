/*
 * A suspending wrapper that forwards the cash sequence counter, context, cash state and error
 * state unchanged to reloadCash.
 */
package ru.galmevex.station.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import ru.galmevex.station.net.CourierCash

internal suspend fun cashReloadAction(
    cashSeq: IntArray,
    ctx: Context,
    cashState: MutableState<CourierCash?>,
    errState: MutableState<String?>,
) {
    reloadCash(cashSeq, ctx, cashState, errState)
}
