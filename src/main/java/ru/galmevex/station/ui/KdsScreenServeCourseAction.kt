/*
 * Binds the serve-course step to one ticket but leaves the course number open, so the function
 * value takes an Int. The caller supplies n on each call, while the ticket and all the screen
 * state, including the serving set, are fixed at construction. invoke forwards everything to
 * kdsScreenServeCourse. Calling with 2, for example, passes ticket and then 2 as the last two
 * arguments.
 */
package ru.galmevex.station.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.galmevex.station.net.Ticket

/**
 * Handler that serves the given course number of [ticket].
 */
internal class KdsScreenServeCourseAction(
    private val ticket: Ticket,
    private val scope: CoroutineScope,
    private val serving: MutableState<Set<Int>>,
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
    private val marked: MutableState<List<KdsScreenMarked>>,
    private val cacheKey: String,
) : (Int) -> Unit {
    // n is not checked here. Any Int, including zero or a negative value, reaches
    // kdsScreenServeCourse unchanged.
    override fun invoke(n: Int) {
        // Arguments are positional, and many share a type, such as err and loadErr. A reordering
        // compiles silently. ticket and n must stay last, in that order.
        kdsScreenServeCourse(
            scope, serving, reloadSeq, isBar, restoredFromCache,
            baseline, ctx, ownBumped, ownOrders, shownNumbers,
            statusRetry, onLogout, loading, warnMin, lateMin,
            offline, err, loadErr, staleAt, lastSync, knownItems,
            knownQty, known, lastItemIds, lastFp, changedAt,
            statusCheckOff, askedStatus, tickets, cancelled, marked,
            cacheKey, ticket, n
        )
    }
}
