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
    private val warnMinDelegate: MutableState<Int>,
    private val lateMinDelegate: MutableState<Int>,
    private val busyIdsDelegate: MutableState<Set<Int>>,
    private val itemMarksDelegate: MutableState<Boolean>,
    private val ownBumped: MutableSet<Int>,
    private val scope: CoroutineScope,
    private val markedDelegate: MutableState<List<KdsScreenMarked>>,
    private val undoItemsDelegate: MutableState<List<TicketItem>>,
    private val undoDelegate: MutableState<Ticket?>,
    private val reloadSeq: IntArray,
    private val isBar: Boolean,
    private val restoredFromCache: BooleanArray,
    private val baseline: BooleanArray,
    private val ctx: Context,
    private val ownOrders: MutableSet<Int>,
    private val shownNumbers: MutableMap<Int, Int>,
    private val statusRetry: MutableMap<Int, Int>,
    private val onLogout: () -> Unit,
    private val loadingDelegate: MutableState<Boolean>,
    private val offlineDelegate: MutableState<Boolean>,
    private val errDelegate: MutableState<String?>,
    private val loadErrDelegate: MutableState<String?>,
    private val staleAtDelegate: MutableState<Long?>,
    private val lastSyncDelegate: MutableState<Long>,
    private val knownItemsDelegate: MutableState<Map<Int, Set<Int>>>,
    private val knownQtyDelegate: MutableState<Map<Int, Double>?>,
    private val knownDelegate: MutableState<Set<Int>>,
    private val lastItemIdsDelegate: MutableState<Map<Int, Set<Int>>>,
    private val lastFpDelegate: MutableState<Map<Int, String>>,
    private val changedAtDelegate: MutableState<Map<Int, Long>>,
    private val statusCheckOff: BooleanArray,
    private val askedStatus: MutableSet<Int>,
    private val ticketsDelegate: MutableState<List<Ticket>>,
    private val cancelledDelegate: MutableState<Map<Int, Pair<Int?, Long>>>,
    private val cacheKey: String,
    private val servingDelegate: MutableState<Set<Int>>,
) {
    @Composable
    fun invoke(
        scope0: LazyItemScope,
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
            warnMin = warnMinDelegate.value,
            lateMin = lateMinDelegate.value,
            bumping = t.id in busyIdsDelegate.value,
            struck = (struckByOrder[t.id] ?: emptyList()).map { it.item },
            itemMarks = itemMarksDelegate.value && !Outbox.itemMarksOff.value,
            onAccept = KdsScreenAcceptAction(t, scope, busyIdsDelegate, offlineDelegate, ticketsDelegate, errDelegate,
                reloadSeq, isBar, restoredFromCache, baseline, ctx, ownBumped, ownOrders, shownNumbers, statusRetry,
                onLogout, loadingDelegate, warnMinDelegate, lateMinDelegate, loadErrDelegate, staleAtDelegate,
                lastSyncDelegate, knownItemsDelegate, knownQtyDelegate, knownDelegate, lastItemIdsDelegate,
                lastFpDelegate, changedAtDelegate, statusCheckOff, askedStatus, cancelledDelegate, markedDelegate, cacheKey),
            onReady = KdsScreenMarkReadyAction(t, ownOrders, scope, busyIdsDelegate, itemMarksDelegate, markedDelegate,
                ownBumped, undoItemsDelegate, undoDelegate, reloadSeq, isBar, restoredFromCache, baseline, ctx,
                shownNumbers, statusRetry, onLogout, loadingDelegate, warnMinDelegate, lateMinDelegate, offlineDelegate,
                errDelegate, loadErrDelegate, staleAtDelegate, lastSyncDelegate, knownItemsDelegate, knownQtyDelegate,
                knownDelegate, lastItemIdsDelegate, lastFpDelegate, changedAtDelegate, statusCheckOff, askedStatus,
                ticketsDelegate, cancelledDelegate, cacheKey),
            onItemReady = KdsMarkItemHandler(t, ownBumped, scope, markedDelegate, undoItemsDelegate, undoDelegate,
                reloadSeq, isBar, restoredFromCache, baseline, ctx, ownOrders, shownNumbers, statusRetry, onLogout,
                loadingDelegate, warnMinDelegate, lateMinDelegate, offlineDelegate, errDelegate, loadErrDelegate,
                staleAtDelegate, lastSyncDelegate, knownItemsDelegate, knownQtyDelegate, knownDelegate,
                lastItemIdsDelegate, lastFpDelegate, changedAtDelegate, statusCheckOff, askedStatus, ticketsDelegate,
                cancelledDelegate, cacheKey, itemMarksDelegate),
            onItemUnready = KdsUnmarkItemHandler(markedDelegate, ownBumped, scope, offlineDelegate, errDelegate,
                knownDelegate, reloadSeq, isBar, restoredFromCache, baseline, ctx, ownOrders, shownNumbers, statusRetry,
                onLogout, loadingDelegate, warnMinDelegate, lateMinDelegate, loadErrDelegate, staleAtDelegate,
                lastSyncDelegate, knownItemsDelegate, knownQtyDelegate, lastItemIdsDelegate, lastFpDelegate,
                changedAtDelegate, statusCheckOff, askedStatus, ticketsDelegate, cancelledDelegate, cacheKey),
            changedAt = t.id in changedAtDelegate.value,
            onChangedAt = KdsScreenClearChangedAction(t, changedAtDelegate),
            canServeCourse = canServeCourse,
            serving = t.id in servingDelegate.value,
            onServeCourse = KdsScreenServeCourseAction(t, scope, servingDelegate, reloadSeq, isBar, restoredFromCache,
                baseline, ctx, ownBumped, ownOrders, shownNumbers, statusRetry, onLogout, loadingDelegate,
                warnMinDelegate, lateMinDelegate, offlineDelegate, errDelegate, loadErrDelegate, staleAtDelegate,
                lastSyncDelegate, knownItemsDelegate, knownQtyDelegate, knownDelegate, lastItemIdsDelegate,
                lastFpDelegate, changedAtDelegate, statusCheckOff, askedStatus, ticketsDelegate, cancelledDelegate,
                markedDelegate, cacheKey),
        )
    }
}
