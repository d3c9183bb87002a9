/*
 * Does the same delegation as cashReloadAction: it forwards its four arguments unchanged to
 * reloadCash and suspends until that returns.
 */
package ru.galmevex.station.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import ru.galmevex.station.net.CourierCash

internal suspend fun cashRetryReloadAction(
    cashSeq: IntArray,
    ctx: Context,
    cashState: MutableState<CourierCash?>,
    errState: MutableState<String?>,
) {
    reloadCash(cashSeq, ctx, cashState, errState)
}
