package ru.galmevex.station.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlin.Pair

import kotlinx.coroutines.CoroutineScope

import ru.galmevex.station.net.Ticket
import ru.galmevex.station.net.TicketItem

/** пометить позицию */
internal class KdsMarkItemHandler(private val t: Ticket, private val ownBumped: MutableSet<Int>,
                                 private val scope: CoroutineScope, private val marked: MutableState<List<KdsScreenMarked>>,
                                 private val undoItems: MutableState<List<TicketItem>>, private val undo: MutableState<Ticket?>,
                                 private val reloadSeq: IntArray,
                                 private val isBar: Boolean, private val restoredFromCache: BooleanArray,
                                 private val baseline: BooleanArray, private val ctx: Context,
                                 private val ownOrders: MutableSet<Int>, private val shownNumbers: MutableMap<Int, Int>,
                                 private val statusRetry: MutableMap<Int, Int>, private val onLogout: () -> Unit,
                                 private val loadingState: MutableState<Boolean>, private val warnMinState: MutableState<Int>,
                                 private val lateMinState: MutableState<Int>, private val offlineState: MutableState<Boolean>,
                                 private val errState: MutableState<String?>, private val loadErrState: MutableState<String?>,
                                 private val staleAtState: MutableState<Long?>, private val lastSyncState: MutableState<Long>,
                                 private val knownItemsState: MutableState<Map<Int, Set<Int>>>,
                                 private val knownQtyState: MutableState<Map<Int, Double>?>,
                                 private val knownState: MutableState<Set<Int>>,
                                 private val lastItemIdsState: MutableState<Map<Int, Set<Int>>>,
                                 private val lastFpState: MutableState<Map<Int, String>>,
                                 private val changedAtState: MutableState<Map<Int, Long>>,
                                 private val statusCheckOff: BooleanArray, private val askedStatus: MutableSet<Int>,
                                 private val ticketsState: MutableState<List<Ticket>>,
                                 private val cancelledState: MutableState<Map<Int, Pair<Int?, Long>>>,
                                 private val cacheKey: String,
                                 private val itemMarksState: MutableState<Boolean>
) : (TicketItem) -> Unit { override fun invoke(item: TicketItem) { markItem(ownBumped,
    scope, marked, undoItems, undo, reloadSeq, isBar, restoredFromCache,
    baseline, ctx, ownOrders, shownNumbers, statusRetry, onLogout, loadingState,
    warnMinState, lateMinState, offlineState, errState, loadErrState,
    staleAtState, lastSyncState, knownItemsState, knownQtyState,
    knownState, lastItemIdsState, lastFpState, changedAtState, statusCheckOff,
    askedStatus, ticketsState, cancelledState, cacheKey, itemMarksState, t, item) } }
