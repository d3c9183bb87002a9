/*
 * Packages the mark-ready step for one ticket as a no-argument function value for a click target.
 * It captures the ticket along with the screen's shared state, including the undo and undoItems
 * holders and the itemMarks flag. invoke hands all of this to kdsScreenMarkReady. The state
 * objects are references from the caller, so changes that kdsScreenMarkReady makes are seen by the
 * rest of the screen.
 */
package ru.galmevex.station.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.galmevex.station.net.Ticket
import ru.galmevex.station.net.TicketItem

/**
 * Click handler that marks [ticket] as ready.
 */
internal class KdsScreenMarkReadyAction(
    private val ticket: Ticket,
    private val ownOrders: MutableSet<Int>,
    private val scope: CoroutineScope,
    private val busyIds: MutableState<Set<Int>>,
    private val itemMarks: MutableState<Boolean>,
    private val marked: MutableState<List<KdsScreenMarked>>,
    private val ownBumped: MutableSet<Int>,
    private val undoItems: MutableState<List<TicketItem>>,
    private val undo: MutableState<Ticket?>,
    private val reloadSeq: IntArray,
    private val isBar: Boolean,
    private val restoredFromCache: BooleanArray,
    private val baseline: BooleanArray,
    private val ctx: Context,
    private val shownNumbers: MutableMap<Int, Int>,
    private val statusRetry: MutableMap<Int, Int>,
    private val onLogout: () -> Unit,
    private val loading: MutableState<Boolean>,
    private val warnMin: MutableState<Int>,
    private val lateMin: MutableState<Int>,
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
) : () -> Unit {
    // Each invocation starts kdsScreenMarkReady again with the same captured ticket. No guard in
    // this class stops a double tap from running it twice.
    override fun invoke() {
        // The parameter order differs from the constructor's, and many arguments share a type,
        // such as err and loadErr or warnMin and lateMin. A swap between them compiles without any
        // warning. ticket must remain the final argument.
        kdsScreenMarkReady(
            ownOrders, scope, busyIds,
            itemMarks, marked, ownBumped, undoItems, undo,
            reloadSeq, isBar, restoredFromCache, baseline, ctx,
            shownNumbers, statusRetry, onLogout, loading,
            warnMin, lateMin, offline, err, loadErr,
            staleAt, lastSync, knownItems, knownQty, known, lastItemIds, lastFp,
            changedAt, statusCheckOff, askedStatus, tickets, cancelled, cacheKey,
            ticket
        )
    }
}
