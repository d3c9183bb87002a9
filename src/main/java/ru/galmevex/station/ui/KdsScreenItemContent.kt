/*
 * Renders one row of a lazy ticket list. The row index picks a ticket, and its card is fed from
 * shared screen state: MutableState fields, and sets and maps keyed by ticket id. Card actions go
 * to this class's handlers through per-ticket callbacks with the ticket already bound.
 */
package ru.galmevex.station.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.galmevex.station.core.Outbox
import ru.galmevex.station.net.Ticket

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
    private val ownBumped: Set<Int>,
    private val scope: CoroutineScope,
    private val markedDelegate: MutableState<List<KdsScreenMarked>>,
    private val undoItemsDelegate: MutableState<List<Int>>,
    private val undoDelegate: MutableState<Ticket?>,
    private val reloadSeq: IntArray,
    private val isBar: Boolean,
    private val restoredFromCache: BooleanArray,
    private val baseline: BooleanArray,
    private val ctx: Context,
    private val ownOrders: Set<Int>,
    private val shownNumbers: MutableMap<Int, Int>,
    private val statusRetry: Map<Int, Long>,
    private val onLogout: () -> Unit,
    private val loadingDelegate: MutableState<Boolean>,
    private val offlineDelegate: MutableState<Boolean>,
    private val errDelegate: MutableState<String?>,
    private val loadErrDelegate: MutableState<String?>,
    private val staleAtDelegate: MutableState<Long?>,
    private val lastSyncDelegate: MutableState<Long>,
    private val knownItemsDelegate: MutableState<Int>,
    private val knownQtyDelegate: MutableState<Int>,
    private val knownDelegate: MutableState<Int>,
    private val lastItemIdsDelegate: MutableState<Set<Int>>,
    private val lastFpDelegate: MutableState<Map<Int, String>>,
    private val changedAtDelegate: MutableState<Map<Int, Long>>,
    private val statusCheckOff: BooleanArray,
    private val askedStatus: MutableSet<Int>,
    private val ticketsDelegate: MutableState<List<Ticket>>,
    private val cancelledDelegate: MutableState<List<Int>>,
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
            onBump = { marks -> onBump(t, marks) },
            onMark = { itemId -> onMark(itemId) },
            onRetry = { onRetry(t) },
            onCancel = { onCancel(t) },
            changedAt = t.id in changedAtDelegate.value,
            onChangedAt = { onChangedAt(t) },
            canServeCourse = canServeCourse,
            serving = t.id in servingDelegate.value,
            onServe = { name -> onServe(t, name) },
        )
    }
}
