/*
 * Renders one row of a lazy ticket list. The row index picks a ticket, and its card is fed from
 * shared screen state: MutableState fields, and sets and maps keyed by ticket id. Card actions go
 * to the Kds*Action and Kds*Handler callbacks with the ticket already bound.
 */
package ru.galmevex.station.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.galmevex.station.core.Outbox
import ru.galmevex.station.net.Ticket
import ru.galmevex.station.net.TicketItem

/**
 * Holds the screen's state objects by reference. MutableState fields are read through .value at
 * composition time, so a write made elsewhere to the same objects is seen at the next
 * recomposition of each row.
 */
class KdsScreenItemContent(
    private val items: List<Ticket>,
    private val now: Long,
    private val struckByOrder: Map<Int, List<KdsScreenMarked>>,
    private val canServeCourse: Boolean,
    private val warnMin: MutableState<Int>,
    private val lateMin: MutableState<Int>,
    private val busyIds: MutableState<Set<Int>>,
    private val itemMarks: MutableState<Boolean>,
    private val ownBumped: MutableSet<Int>,
    private val scope: CoroutineScope,
    private val marked: MutableState<List<KdsScreenMarked>>,
    private val undoItems: MutableState<List<TicketItem>>,
    private val undo: MutableState<Ticket?>,
    private val reloadSeq: IntArray,
    private val isBar: Boolean,
    private val restoredFromCache: BooleanArray,
    private val baseline: BooleanArray,
    private val ctx: Context,
    private val ownOrders: MutableSet<Int>,
    private val shownNumbers: MutableMap<Int, Int>,
    private val statusRetry: MutableMap<Int, Int>,
    private val onLogout: () -> Unit,
    private val loading: MutableState<Boolean>,
    private val offline: MutableState<Boolean>,
    private val err: MutableState<String?>,
    private val loadErr: MutableState<String?>,
    private val staleAt: MutableState<Long?>,
    private val lastSync: MutableState<Long>,
    private val knownItems: MutableState<Map<Int, Set<Int>>>,
    private val knownQty: MutableState<Map<Int, Double>?>,
    private val known: MutableState<Set<Int>>,
    private val lastItemIds: MutableState<Map<Int, Set<Int>>>,
    private val lastFp: MutableState<Map<Int, String>>,
    private val changedAt: MutableState<Map<Int, Long>>,
    private val statusCheckOff: BooleanArray,
    private val askedStatus: MutableSet<Int>,
    private val tickets: MutableState<List<Ticket>>,
    private val cancelled: MutableState<Map<Int, Pair<Int?, Long>>>,
    private val cacheKey: String,
    private val serving: MutableState<Set<Int>>,
) {
    @Composable
    fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within items. An index past the end throws instead of rendering nothing.
        val t = items[index]
        // Reading each .value here subscribes the row to that state, so a change to the busy ids,
        // the serving set or the warn and late thresholds recomposes it. itemMarks is on only when
        // the screen toggle allows it and the global Outbox switch is not off. For example, a
        // toggle of true with itemMarksOff true gives false. A ticket with no struck entries gets
        // an empty list, not null.
        TicketCard(
            t = t,
            nowSec = now,
            warnMin = warnMin.value,
            lateMin = lateMin.value,
            bumping = t.id in busyIds.value,
            struck = (struckByOrder[t.id] ?: emptyList()).map { it.item },
            itemMarks = itemMarks.value && !Outbox.itemMarksOff.value,
            onAccept = KdsScreenAcceptAction(t, scope, busyIds, offline, tickets, err,
                reloadSeq, isBar, restoredFromCache, baseline, ctx, ownBumped, ownOrders, shownNumbers, statusRetry,
                onLogout, loading, warnMin, lateMin, loadErr, staleAt,
                lastSync, knownItems, knownQty, known, lastItemIds,
                lastFp, changedAt, statusCheckOff, askedStatus, cancelled, marked, cacheKey),
            onReady = KdsScreenMarkReadyAction(t, ownOrders, scope, busyIds, itemMarks, marked,
                ownBumped, undoItems, undo, reloadSeq, isBar, restoredFromCache, baseline, ctx,
                shownNumbers, statusRetry, onLogout, loading, warnMin, lateMin, offline,
                err, loadErr, staleAt, lastSync, knownItems, knownQty,
                known, lastItemIds, lastFp, changedAt, statusCheckOff, askedStatus,
                tickets, cancelled, cacheKey),
            onItemReady = KdsMarkItemHandler(t, ownBumped, scope, marked, undoItems, undo,
                reloadSeq, isBar, restoredFromCache, baseline, ctx, ownOrders, shownNumbers, statusRetry, onLogout,
                loading, warnMin, lateMin, offline, err, loadErr,
                staleAt, lastSync, knownItems, knownQty, known,
                lastItemIds, lastFp, changedAt, statusCheckOff, askedStatus, tickets,
                cancelled, cacheKey, itemMarks),
            onItemUnready = KdsUnmarkItemHandler(marked, ownBumped, scope, offline, err,
                known, reloadSeq, isBar, restoredFromCache, baseline, ctx, ownOrders, shownNumbers, statusRetry,
                onLogout, loading, warnMin, lateMin, loadErr, staleAt,
                lastSync, knownItems, knownQty, lastItemIds, lastFp,
                changedAt, statusCheckOff, askedStatus, tickets, cancelled, cacheKey),
            changed = t.id in changedAt.value,
            onClearChanged = KdsScreenClearChangedAction(t, changedAt),
            canServeCourse = canServeCourse,
            serving = t.id in serving.value,
            onServeCourse = KdsScreenServeCourseAction(t, scope, serving, reloadSeq, isBar, restoredFromCache,
                baseline, ctx, ownBumped, ownOrders, shownNumbers, statusRetry, onLogout, loading,
                warnMin, lateMin, offline, err, loadErr, staleAt,
                lastSync, knownItems, knownQty, known, lastItemIds,
                lastFp, changedAt, statusCheckOff, askedStatus, tickets, cancelled,
                marked, cacheKey),
        )
    }
}
