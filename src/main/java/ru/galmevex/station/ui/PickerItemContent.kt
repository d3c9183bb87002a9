/*
 * Draws one order card inside a lazy list item. Each instance holds the order list and the shared
 * mutable state. Each call picks the order by index, decides whether it counts as started, and
 * passes the order and that state to pickerCardContent inside a Card.
 */
package ru.galmevex.station.ui

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import ru.galmevex.station.net.PickerOrder

// Тело items(items) — карточка одного заказа.
private class PickerItemContent(
    val items: List<PickerOrder>,
    val startedLocal: MutableState<Set<Int>>,
    val now: Long,
    val busyIds: MutableState<Set<Int>>,
    val scope: CoroutineScope,
    val offline: MutableState<Boolean>,
    val err: MutableState<String?>,
    val startedAck: MutableState<Set<Int>>,
    val reloadSeq: IntArray,
    val restoredFromCache: BooleanArray,
    val baseline: BooleanArray,
    val ctx: Context,
    val onLogout: () -> Unit,
    val loading: MutableState<Boolean>,
    val loadErr: MutableState<String?>,
    val staleAt: MutableState<Long?>,
    val lastSync: MutableState<Long?>,
    val known: MutableState<Set<Int>>,
    val orders: MutableState<List<PickerOrder>>,
    val pickerCacheKey: String,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // The index comes from the lazy list, so it must lie within items; an index outside that
        // range throws.
        val o = items[i]
        // Заказ считается начатым, если сервер прислал время сборки или он начат локально
        val started = (o.assemblingAt?.isNotBlank() == true) || (o.id in startedLocal.value)
        // Started cards get the accent color and weight 3. All other cards get the plain border
        // color and weight 1.
        Card(
            Modifier.fillMaxWidth(),
            if (started) YM.accent else YM.border,
            if (started) 3 else 1,
        ) {
            // The shared states are passed as the same MutableState objects, so changes made
            // inside the card content are seen by every other reader of those states.
            pickerCardContent(o, now, started, busyIds, this@PickerItemContent.scope, offline, startedLocal, err, startedAck, reloadSeq, restoredFromCache, baseline, ctx, onLogout, loading, loadErr, staleAt, lastSync, known, orders, pickerCacheKey)
        }
    }
}
