/*
 * Wraps the accept step for one ticket as a no-argument function value, so a click target can take
 * it directly. The constructor captures the ticket and all the screen state the step needs, and
 * invoke passes everything to kdsScreenAccept in one call. Most fields are MutableState holders,
 * arrays or collections that the caller supplies. Whatever kdsScreenAccept writes through them
 * therefore shows up in the caller's state.
 */
package ru.galmevex.station.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.galmevex.station.net.Ticket

/**
 * Click handler that accepts [ticket] on the kitchen display.
 */
internal class KdsScreenAcceptAction(
    private val ticket: Ticket,
    private val scope: CoroutineScope,
    private val busyIds: MutableState<Set<Int>>,
    private val offline: MutableState<Boolean>,
    private val tickets: MutableState<List<Ticket>>,
    private val err: MutableState<String?>,
    private val reloadSeq: IntArray,
    private val isBar: Boolean,
    private val restoredFromCache: BooleanArray,
    private val baseline: BooleanArray,
    private val ctx: Context,
    private val ownBumped: MutableSet<Int>,
    private val ownOrders: MutableSet<Int>,
    private val shownNumbers: MutableMap<Int, Int>,
    private val statusRetry: MutableMap<Int, Int>,
    private val onLogout: () -> Unit,
    private val loading: MutableState<Boolean>,
    private val warnMin: MutableState<Int>,
    private val lateMin: MutableState<Int>,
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
    private val cancelled: MutableState<Map<Int, Pair<Int?, Long>>>,
    private val marked: MutableState<List<KdsScreenMarked>>,
    private val cacheKey: String,
) : () -> Unit {
    // Each call runs kdsScreenAccept again with the same captured values. Nothing here blocks
    // repeated clicks on the same ticket.
    override fun invoke() {
        // Arguments are positional and several share a type, such as err and loadErr or
        // restoredFromCache and baseline. Reordering them still compiles but routes state to the
        // wrong parameter. The order here also differs from the constructor's, and ticket must
        // stay last.
        kdsScreenAccept(
            scope, busyIds, offline, tickets, err,
            reloadSeq, isBar, restoredFromCache, baseline, ctx,
            ownBumped, ownOrders, shownNumbers, statusRetry, onLogout,
            loading, warnMin, lateMin, loadErr, staleAt, lastSync,
            knownItems, knownQty, known, lastItemIds, lastFp, changedAt,
            statusCheckOff, askedStatus, cancelled, marked, cacheKey,
            ticket
        )
    }
}
