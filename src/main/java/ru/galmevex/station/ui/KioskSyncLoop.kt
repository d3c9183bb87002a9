/*
 * Refreshes the kiosk menu by calling loadMenu once straight away and then after a pause, forever,
 * passing every state holder through unchanged. Only cancelling the calling coroutine stops the
 * loop.
 */
package ru.galmevex.station.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.delay
import ru.galmevex.station.net.KioskMenu

internal suspend fun kioskSyncLoop(
    cart: SnapshotStateList<CartLine>,
    onLogout: () -> Unit,
    ctx: Context,
    menu: MutableState<KioskMenu?>,
    offline: MutableState<Boolean>,
    err: MutableState<String?>,
    forbidden: MutableState<Boolean>,
    lastSync: MutableState<Long>,
    categoryId: MutableState<Int?>,
    detailId: MutableState<Int?>,
    checkout: MutableState<Boolean>,
    loading: MutableState<Boolean>,
) {
    // The first load runs without any wait.
    loadMenu(cart, onLogout, ctx, menu, offline, err, forbidden, lastSync, categoryId, detailId, checkout, loading)
    while (true) {
        // Wait longer while access is forbidden, retry sooner while no menu is loaded.
        val delayMs = when {
            // This case is checked first, so when access is forbidden and no menu is loaded the
            // wait is still 60 s.
            forbidden.value -> 60_000L
            menu.value == null -> 10_000L
            else -> 120_000L
        }
        // The pause is chosen from the state as it stands after the previous load.
        delay(delayMs)
        loadMenu(cart, onLogout, ctx, menu, offline, err, forbidden, lastSync, categoryId, detailId, checkout, loading)
    }
}
