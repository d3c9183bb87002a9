package ru.galmevex.station.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlin.Pair

import kotlinx.coroutines.CoroutineScope

import ru.galmevex.station.net.Ticket
import ru.galmevex.station.net.TicketItem

/** снять пометку позиции */
internal class KdsUnmarkItemHandler(private val marked: MutableState<List<KdsScreenMarked>>, private val ownBumped: MutableSet<Int>,
                                   private val scope: CoroutineScope,
                                   private val offlineState: MutableState<Boolean>, private val errState: MutableState<String?>,
                                   private val knownState: MutableState<Set<Int>>,
                                   private val reloadSeq: IntArray,
                                   private val isBar: Boolean, private val restoredFromCache: BooleanArray,
                                   private val baseline: BooleanArray, private val ctx: Context,
                                   private val ownOrders: MutableSet<Int>, private val shownNumbers: MutableMap<Int, Int>,
                                   private val statusRetry: MutableMap<Int, Int>, private val onLogout: () -> Unit,
                                   private val loadingState: MutableState<Boolean>, private val warnMinState: MutableState<Int>,
                                   private val lateMinState: MutableState<Int>, private val loadErrState: MutableState<String?>,
                                   private val staleAtState: MutableState<Long?>, private val lastSyncState: MutableState<Long>,
                                   private val knownItemsState: MutableState<Map<Int, Set<Int>>>,
                                   private val knownQtyState: MutableState<Map<Int, Double>?>,
                                   private val lastItemIdsState: MutableState<Map<Int, Set<Int>>>,
                                   private val lastFpState: MutableState<Map<Int, String>>,
                                   private val changedAtState: MutableState<Map<Int, Long>>,
                                   private val statusCheckOff: BooleanArray, private val askedStatus: MutableSet<Int>,
                                   private val ticketsState: MutableState<List<Ticket>>,
                                   private val cancelledState: MutableState<Map<Int, Pair<Int?, Long>>>,
                                   private val cacheKey: String
) : (TicketItem) -> Unit { override fun invoke(item: TicketItem) { val found = marked.value.firstOrNull { it.item.id == item.id }; if (found != null) unmarkItem(ownBumped, scope, marked, offlineState, errState, knownState, reloadSeq,
    isBar, restoredFromCache, baseline,
    ctx, ownOrders, shownNumbers, statusRetry,
    onLogout, loadingState, warnMinState,
    lateMinState, loadErrState, staleAtState,
    lastSyncState, knownItemsState, knownQtyState,
    lastItemIdsState, lastFpState,
    changedAtState, statusCheckOff, askedStatus,
    ticketsState, cancelledState, cacheKey, found) } }
