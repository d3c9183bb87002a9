/*
 * Bundles every piece of station state that a reload needs, so that one later call can refresh the
 * orders. It holds the arrays, sets and maps by reference. reload therefore changes the same
 * instances that other holders of them see. The Compose MutableState holders let the UI observe
 * the new loading flag, errors, tickets, marks and timestamps. The runner keeps no state of its
 * own beyond these captured references. Each run repeats the whole reload with the same captured
 * holders.
 */
package ru.galmevex.station.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlin.Pair

import kotlinx.coroutines.CoroutineScope

import ru.galmevex.station.net.Ticket

/** перезагрузка заказов */
internal class KdsReloadRunner(private val reloadSeq: IntArray, private val isBar: Boolean, private val restoredFromCache: BooleanArray, private val baseline: BooleanArray,
                              private val ctx: Context, private val ownBumped: MutableSet<Int>, private val ownOrders: MutableSet<Int>,
                              private val shownNumbers: MutableMap<Int, Int>, private val statusRetry: MutableMap<Int, Int>, private val onLogout: () -> Unit,
                              private val loadingState: MutableState<Boolean>, private val warnMinState: MutableState<Int>, private val lateMinState: MutableState<Int>,
                              private val offlineState: MutableState<Boolean>, private val errState: MutableState<String?>,
                              private val loadErrState: MutableState<String?>, private val staleAtState: MutableState<Long?>,
                              private val lastSyncState: MutableState<Long>, private val knownItemsState: MutableState<Map<Int, Set<Int>>>,
                              private val knownQtyState: MutableState<Map<Int, Double>?>,
                              private val knownState: MutableState<Set<Int>>, private val lastItemIdsState: MutableState<Map<Int, Set<Int>>>,
                              private val lastFpState: MutableState<Map<Int, String>>,
                              private val changedAtState: MutableState<Map<Int, Long>>, private val statusCheckOff: BooleanArray,
                              private val askedStatus: MutableSet<Int>,
                              private val scope: CoroutineScope, private val ticketsState: MutableState<List<Ticket>>,
                              private val cancelledState: MutableState<Map<Int, Pair<Int?, Long>>>,
                              private val markedState: MutableState<List<KdsScreenMarked>>, private val cacheKey: String) {
    // Passes each field to reload by position, in constructor order, with a fixed false as the
    // last argument. Several parameters share a type, such as the BooleanArray and
    // MutableState<String?> holders, so swapping two of them would still compile. Keep this order
    // matched to reload's signature. run is suspend, so it must be called from a coroutine.
    suspend fun run(): Unit = reload(reloadSeq, isBar, restoredFromCache, baseline, ctx, ownBumped, ownOrders, shownNumbers, statusRetry, onLogout, loadingState,
        warnMinState, lateMinState, offlineState, errState, loadErrState, staleAtState,
        lastSyncState, knownItemsState, knownQtyState, knownState, lastItemIdsState, lastFpState,
        changedAtState, statusCheckOff, askedStatus, scope, ticketsState, cancelledState,
        markedState, cacheKey, false)
}
