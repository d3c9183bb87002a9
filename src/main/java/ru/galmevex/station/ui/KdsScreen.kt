/*
 * Kitchen and bar display. The screen creates every piece of state the Kds* actions and handlers
 * capture and hands the same holders to them, so whatever they write is seen by the whole screen.
 * reload() fetches the station's tickets, applies only the newest answer, rings for new tickets and
 * grown quantities, marks changed tickets, checks vanished ones for cancellation and saves the list
 * to a per-login cache. Actions that fail for lack of network are queued in Outbox.
 */
package ru.galmevex.station.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.galmevex.station.core.Cache
import ru.galmevex.station.core.Fmt
import ru.galmevex.station.core.KdsLogic
import ru.galmevex.station.core.ListLogic
import ru.galmevex.station.core.Outbox
import ru.galmevex.station.core.Prefs
import ru.galmevex.station.core.SessionNotice
import ru.galmevex.station.core.Sound
import ru.galmevex.station.core.rememberPolling
import ru.galmevex.station.core.rememberTicker
import ru.galmevex.station.net.AllDayRow
import ru.galmevex.station.net.Api
import ru.galmevex.station.net.ApiResult
import ru.galmevex.station.net.StopItem
import ru.galmevex.station.net.Ticket
import ru.galmevex.station.net.TicketItem

/** Сбой сервера или неразборчивый ответ считаем отсутствием связи. */
private fun transient(r: ApiResult.Fail): Boolean =
    r.code >= 500 || r.code == 429 || r.code == 0 || r.code == 408 ||
        r.message == "Сервер ответил неразборчиво" || r.message == "Пустой ответ сервера"

/**
 * Загрузка заказов станции (кухня или бар). Отвечает только последний запрос; silent — первый
 * опрос после открытия экрана, он не звонит, если список не был восстановлен из кеша.
 */
internal suspend fun reload(
    reloadSeq: IntArray, isBar: Boolean, restoredFromCache: BooleanArray, baseline: BooleanArray,
    ctx: Context, ownBumped: MutableSet<Int>, ownOrders: MutableSet<Int>,
    shownNumbers: MutableMap<Int, Int>, statusRetry: MutableMap<Int, Int>, onLogout: () -> Unit,
    loadingState: MutableState<Boolean>, warnMinState: MutableState<Int>, lateMinState: MutableState<Int>,
    offlineState: MutableState<Boolean>, errState: MutableState<String?>,
    loadErrState: MutableState<String?>, staleAtState: MutableState<Long?>,
    lastSyncState: MutableState<Long>, knownItemsState: MutableState<Map<Int, Set<Int>>>,
    knownQtyState: MutableState<Map<Int, Double>?>,
    knownState: MutableState<Set<Int>>, lastItemIdsState: MutableState<Map<Int, Set<Int>>>,
    lastFpState: MutableState<Map<Int, String>>,
    changedAtState: MutableState<Map<Int, Long>>, statusCheckOff: BooleanArray,
    askedStatus: MutableSet<Int>,
    scope: CoroutineScope, ticketsState: MutableState<List<Ticket>>,
    cancelledState: MutableState<Map<Int, Pair<Int?, Long>>>,
    markedState: MutableState<List<KdsScreenMarked>>, cacheKey: String, silent: Boolean,
) {
    // Every caller (polling, the action handlers, Retry, Return) increments this one shared
    // counter. After the await below, a call applies its answer only if its number is still the
    // latest. Example: a poll takes 5, then an Accept reload takes 6. When the poll's answer
    // arrives the counter is 6, so that answer is dropped, and it does not even clear loading.
    val seq = ++reloadSeq[0]
    // Queued offline actions go out before the list request, in this order, on every reload
    // including those started by actions.
    Outbox.flush()
    val r = if (isBar) Api.barOrders() else Api.kitchenOrders()
    // Поздний ответ перезаписал бы свежие данные устаревшими.
    if (seq != reloadSeq[0]) return
    // Reached only by the newest request. Any outcome, failure included, ends the loading state.
    loadingState.value = false
    // Thresholds are re-read from Prefs on every applied answer, so a changed setting shows within
    // one poll even without a resume.
    warnMinState.value = Prefs.kdsWarnMinutes
    lateMinState.value = Prefs.kdsLateMinutes
    when (r) {
        is ApiResult.Ok -> {
            offlineState.value = false
            // The shared error is cleared only while it still holds the previous load error.
            // Example: errState "№12: …" and loadErrState "timeout" leaves the action error in
            // place for its own 8-second timer in KdsScreen.
            if (errState.value == loadErrState.value) errState.value = null
            loadErrState.value = null; staleAtState.value = null
            // A non-zero lastSync means the server has answered in this session. KdsScreen uses it
            // to skip the cache restore and to pick between its empty states.
            val nowMs = System.currentTimeMillis()
            lastSyncState.value = nowMs
            // Готовые, но ещё не отправленные из outbox заказы не возвращаем на экран.
            val fresh = ListLogic.uniqueById(r.data, ShownTicketId).filter { Outbox.pendingStatus(it.id) != "ready" }
            // This id set drives all pruning below: changedAt, marks and the known snapshot keep
            // only tickets present here.
            val ids = fresh.map { it.id }.toSet()
            // Tickets not seen in the previous snapshot. Example: known {1, 2} and ids {2, 3} give
            // unknown {3}.
            val unknown = ids - knownState.value
            // knownQty is null until the first successful load and is treated as an empty map
            // here.
            val grown = KdsLogic.hasMoreQty(knownItemsState.value, knownQtyState.value ?: emptyMap(), fresh)
            // Rings only once a baseline list exists, from the cache or an earlier answer. A
            // silent first poll rings only when that baseline came from the cache. Example:
            // opening with no cache gives silent = true, restored = false and baseline = false, so
            // no sound. Opening with a cache rings for any ticket missing from the cached list.
            if ((!silent || restoredFromCache[0]) && baseline[0] && (unknown.isNotEmpty() || grown)) Sound.newOrder(ctx, true)
            // From here on, every later answer is compared against a previous list.
            baseline[0] = true
            // Изменённый состав известных заказов подсвечиваем до касания повара.
            val changed = KdsLogic.changedOrders(lastItemIdsState.value, knownQtyState.value ?: emptyMap(), lastFpState.value, fresh, ownBumped)
            // Drops timestamps of tickets that are gone, then adds or refreshes the changed ones.
            // Example: {5: t0, 7: t1} with ids {5, 8} and changed {8} gives {5: t0, 8: now}.
            changedAtState.value = changedAtState.value.filterKeys { it in ids } + changed.associateWith { nowMs }
            // Пропавшие чужие заказы перепроверяем: отменённый повар должен увидеть.
            val future = ticketsState.value.filter { KdsLogic.isFuturePreorder(it.preorderAt, nowMs) }.map { it.id }.toSet()
            // Uses the previous poll's item map to find tickets that disappeared. Own closures and
            // marks, pending future preorders and already asked ids are passed in with it.
            val vanished = KdsLogic.vanishedToCheck(lastItemIdsState.value, ids, ownBumped, ownOrders, future, askedStatus)
            // statusCheckOff is set after a 404 from the status endpoint and turns this check off
            // for the rest of the screen's life.
            if (vanished.isNotEmpty() && !statusCheckOff[0]) {
                // The ids are recorded as asked before the request is sent. retryLater takes them
                // out again when the answer does not arrive.
                askedStatus += vanished
                when (val s = Api.orderStatuses(vanished)) {
                    is ApiResult.Ok -> {
                        // All ids that came back cancelled go into one banner update.
                        val gone = KdsLogic.cancelledIds(s.data)
                        if (gone.isNotEmpty()) {
                            // Numbers come from shownNumbers, which is updated only below, so it
                            // still holds the numbers from earlier loads that vanished tickets
                            // need. An unknown number stays null, and the banner then shows the
                            // id.
                            cancelledState.value = cancelledState.value + gone.associateWith { shownNumbers[it] to nowMs }
                            // One error sound per batch, however many tickets were cancelled.
                            Sound.error()
                        }
                    }
                    is ApiResult.Fail -> if (s.code == 404) statusCheckOff[0] = true else retryLater(vanished, askedStatus, statusRetry)
                    is ApiResult.Offline -> retryLater(vanished, askedStatus, statusRetry)
                }
            }
            // Keeps the last display number per ticket id for a later cancellation banner. Entries
            // are only added or overwritten here.
            for (t in fresh) shownNumbers[t.id] = t.displayNumber
            // Items of every ticket in one list. A ticket with null items adds nothing.
            val all = fresh.flatMap { it.items ?: emptyList() }
            // Snapshot for the next poll. From here on, the comparisons above see this answer as
            // the previous one.
            knownState.value = ids
            // Item ids per ticket. lastItemIds gets the same map on the next line.
            knownItemsState.value = fresh.associate { t -> t.id to (t.items ?: emptyList()).map { it.id }.toSet() }
            lastItemIdsState.value = knownItemsState.value
            // From the first successful load on, knownQty is non-null.
            knownQtyState.value = all.associate { it.id to it.qty }
            lastFpState.value = all.associate { it.id to KdsLogic.fingerprint(it) }
            // Отметки живут, пока заказ на экране; готовые по серверу позиции тоже зачёркнуты.
            val kept = markedState.value.filter { it.orderId in ids }
            // Item ids that already carry a mark, so the server-ready ones below are not added
            // twice.
            val keptIds = kept.map(StruckItemId).toSet()
            // Adds a mark for every item the server reports with nothing left to make. Example:
            // qty 2 with remainingQty 0 is struck. qty 0 is skipped. An item already marked keeps
            // its original mark time.
            markedState.value = kept + fresh.flatMap { t ->
                (t.items ?: emptyList()).filter { it.id !in keptIds && it.qty > 0 && KdsLogic.remainingQty(it) <= 0.0 }
                    .map { KdsScreenMarked(t.id, it, nowMs) }
            }
            // Отменённые показываем 10 минут.
            cancelledState.value = cancelledState.value.filterValues { nowMs - it.second < 600_000 }
            // The visible list is replaced only after all bookkeeping above.
            ticketsState.value = fresh
            // Stored as JSON on the IO dispatcher under the per-login key. kdsScreenCachedTickets
            // reads it on the next open.
            withContext(Dispatchers.IO) { Cache.put(cacheKey, Api.gson.toJson(fresh)) }
        }
        is ApiResult.Offline -> {
            // No network: the list on screen stays as it is.
            offlineState.value = true
            // Stale time is the last successful sync of this session. With none yet, it keeps its
            // old value, for instance the cache time set by the restore. Example: lastSync 0 and
            // staleAt T stay T.
            staleAtState.value = lastSyncState.value.takeIf { it > 0 } ?: staleAtState.value
        }
        is ApiResult.Fail -> {
            // An expired session ends the screen: notice, logout, and no error text is set.
            if (r.code == 401) {
                SessionNotice.expired()
                onLogout()
                return
            }
            // The same text goes into both holders. That equality is what lets the success branch
            // and the 8-second timer recognise it as a load error.
            Api.userText(r).also { errState.value = it; loadErrState.value = it }
            // Server-side and unreadable failures are also shown as offline with a stale time, on
            // top of the error text.
            if (transient(r)) {
                offlineState.value = true
                staleAtState.value = lastSyncState.value.takeIf { it > 0 } ?: staleAtState.value
            }
            // A 403 also triggers recheckRoleAfter403 with this context.
            if (r.code == 403) recheckRoleAfter403(ctx)
        }
    }
}

/** Непроверенные статусы спросим снова при следующем опросе, но не больше трёх раз. */
private fun retryLater(ids: List<Int>, askedStatus: MutableSet<Int>, statusRetry: MutableMap<Int, Int>) {
    // Each call counts one more failed status check per id.
    for (id in ids) {
        // Example: first failure gives 1, second gives 2, third gives 3.
        val n = (statusRetry[id] ?: 0) + 1
        statusRetry[id] = n
        // After the first two failures the id leaves askedStatus and can be offered again. From
        // the third failure on it stays there.
        if (n < 3) askedStatus -= id
    }
}

/** Принять заказ: new → accepted. */
internal fun kdsScreenAccept(
    scope: CoroutineScope, busyIds: MutableState<Set<Int>>, offline: MutableState<Boolean>,
    tickets: MutableState<List<Ticket>>, err: MutableState<String?>,
    reloadSeq: IntArray, isBar: Boolean, restoredFromCache: BooleanArray, baseline: BooleanArray, ctx: Context,
    ownBumped: MutableSet<Int>, ownOrders: MutableSet<Int>, shownNumbers: MutableMap<Int, Int>,
    statusRetry: MutableMap<Int, Int>, onLogout: () -> Unit,
    loading: MutableState<Boolean>, warnMin: MutableState<Int>, lateMin: MutableState<Int>,
    loadErr: MutableState<String?>, staleAt: MutableState<Long?>, lastSync: MutableState<Long>,
    knownItems: MutableState<Map<Int, Set<Int>>>, knownQty: MutableState<Map<Int, Double>?>,
    known: MutableState<Set<Int>>, lastItemIds: MutableState<Map<Int, Set<Int>>>,
    lastFp: MutableState<Map<Int, String>>, changedAt: MutableState<Map<Int, Long>>,
    statusCheckOff: BooleanArray, askedStatus: MutableSet<Int>,
    cancelled: MutableState<Map<Int, Pair<Int?, Long>>>, marked: MutableState<List<KdsScreenMarked>>,
    cacheKey: String, ticket: Ticket,
) {
    // A second tap while the request for this ticket is running does nothing.
    if (ticket.id in busyIds.value) return
    // The id is removed in the finally below on every outcome, cancellation included, which
    // re-enables the button.
    busyIds.value = busyIds.value + ticket.id
    scope.launch {
        try {
            // Branching happens on the result as returned by sessionLostAsOffline.
            val r = Api.sessionLostAsOffline(Api.setStatus(ticket.id, "accepted"))
            when (r) {
                is ApiResult.Offline -> {
                    // Offline: the status change is queued and the ticket is switched locally, so
                    // the card shows Ready instead of Accept.
                    Outbox.addStatus(ticket.id, "accepted")
                    offline.value = true; Sound.ok()
                    // The Ticket object is changed in place. The mapped copy is a new list, which
                    // is what updates the state.
                    tickets.value = tickets.value.map { if (it.id == ticket.id) it.also { t -> t.status = "accepted" } else it }.toList()
                }
                is ApiResult.Fail -> Api.statusRefusal(r)?.let { err.value = "№${ticket.displayNumber}: $it"; Sound.error() }
                is ApiResult.Ok -> Sound.ok()
            }
            // Online outcomes refresh at once. When offline, the local change stays until a later
            // poll.
            if (r !is ApiResult.Offline) KdsReloadRunner(reloadSeq, isBar, restoredFromCache, baseline, ctx, ownBumped, ownOrders,
                shownNumbers, statusRetry, onLogout, loading, warnMin, lateMin, offline, err, loadErr, staleAt, lastSync,
                knownItems, knownQty, known, lastItemIds, lastFp, changedAt, statusCheckOff, askedStatus, scope, tickets,
                cancelled, marked, cacheKey).run()
        } finally { busyIds.value = busyIds.value - ticket.id }
    }
}

/** Заказ готов целиком: ещё не отмеченные позиции уходят вместе со статусом; готовый можно вернуть. */
internal fun kdsScreenMarkReady(
    ownOrders: MutableSet<Int>, scope: CoroutineScope, busyIds: MutableState<Set<Int>>,
    itemMarks: MutableState<Boolean>, marked: MutableState<List<KdsScreenMarked>>, ownBumped: MutableSet<Int>,
    undoItems: MutableState<List<TicketItem>>, undo: MutableState<Ticket?>,
    reloadSeq: IntArray, isBar: Boolean, restoredFromCache: BooleanArray, baseline: BooleanArray, ctx: Context,
    shownNumbers: MutableMap<Int, Int>, statusRetry: MutableMap<Int, Int>, onLogout: () -> Unit,
    loading: MutableState<Boolean>, warnMin: MutableState<Int>, lateMin: MutableState<Int>,
    offline: MutableState<Boolean>, err: MutableState<String?>, loadErr: MutableState<String?>,
    staleAt: MutableState<Long?>, lastSync: MutableState<Long>,
    knownItems: MutableState<Map<Int, Set<Int>>>, knownQty: MutableState<Map<Int, Double>?>,
    known: MutableState<Set<Int>>, lastItemIds: MutableState<Map<Int, Set<Int>>>,
    lastFp: MutableState<Map<Int, String>>, changedAt: MutableState<Map<Int, Long>>,
    statusCheckOff: BooleanArray, askedStatus: MutableSet<Int>, tickets: MutableState<List<Ticket>>,
    cancelled: MutableState<Map<Int, Pair<Int?, Long>>>, cacheKey: String, ticket: Ticket,
) {
    if (ticket.id in busyIds.value) return
    busyIds.value = busyIds.value + ticket.id
    // Item ids of this ticket that already carry a mark on this screen.
    val struckIds = marked.value.filter { it.orderId == ticket.id }.map(StruckItemId).toSet()
    // Items that are neither marked here nor queued as item-ready in the Outbox. They are sent
    // with the status and offered back on undo.
    val rest = KdsLogic.notReadyItems(ticket, struckIds, Outbox.pendingItemReady(ticket.id))
    // Item ids are sent only while item marks work both here (itemMarks goes false after a 422)
    // and in the Outbox. Otherwise null is sent.
    val itemIds = if (itemMarks.value && !Outbox.itemMarksOff.value) rest.map { it.id } else null
    // Recorded as own before the request, so a reload during it does not check the ticket as
    // vanished.
    ownOrders += ticket.id
    ownBumped += rest.map { it.id }
    scope.launch {
        try {
            val r = Api.sessionLostAsOffline(Api.setStatus(ticket.id, "ready", itemIds))
            // Holds text only for a Fail that statusRefusal turns into a message. Any other Fail
            // goes to the else branch.
            val refusal = (r as? ApiResult.Fail)?.let { Api.statusRefusal(it) }
            when {
                r is ApiResult.Offline -> {
                    // Queued with the same item ids, removed from the screen locally, and offered
                    // for undo.
                    Outbox.addStatus(ticket.id, "ready", itemIds)
                    tickets.value = tickets.value.filter { it.id != ticket.id }
                    offline.value = true; Sound.ok()
                    undo.value = ticket; undoItems.value = rest
                }
                refusal != null -> {
                    // Refused: the ticket is no longer own, so its later disappearance will be
                    // checked again.
                    ownOrders -= ticket.id
                    err.value = "№${ticket.displayNumber}: $refusal"; Sound.error()
                }
                else -> {
                    Sound.ok()
                    // Undo is offered only on a confirmed success.
                    if (r is ApiResult.Ok) { undo.value = ticket; undoItems.value = rest }
                }
            }
            if (r !is ApiResult.Offline) KdsReloadRunner(reloadSeq, isBar, restoredFromCache, baseline, ctx, ownBumped, ownOrders,
                shownNumbers, statusRetry, onLogout, loading, warnMin, lateMin, offline, err, loadErr, staleAt, lastSync,
                knownItems, knownQty, known, lastItemIds, lastFp, changedAt, statusCheckOff, askedStatus, scope, tickets,
                cancelled, marked, cacheKey).run()
        } finally { busyIds.value = busyIds.value - ticket.id }
    }
}

/** Подать курс n заказа в зале. */
internal fun kdsScreenServeCourse(
    scope: CoroutineScope, serving: MutableState<Set<Int>>, reloadSeq: IntArray, isBar: Boolean,
    restoredFromCache: BooleanArray, baseline: BooleanArray, ctx: Context, ownBumped: MutableSet<Int>,
    ownOrders: MutableSet<Int>, shownNumbers: MutableMap<Int, Int>, statusRetry: MutableMap<Int, Int>,
    onLogout: () -> Unit, loading: MutableState<Boolean>, warnMin: MutableState<Int>, lateMin: MutableState<Int>,
    offline: MutableState<Boolean>, err: MutableState<String?>, loadErr: MutableState<String?>,
    staleAt: MutableState<Long?>, lastSync: MutableState<Long>, knownItems: MutableState<Map<Int, Set<Int>>>,
    knownQty: MutableState<Map<Int, Double>?>, known: MutableState<Set<Int>>,
    lastItemIds: MutableState<Map<Int, Set<Int>>>, lastFp: MutableState<Map<Int, String>>,
    changedAt: MutableState<Map<Int, Long>>, statusCheckOff: BooleanArray, askedStatus: MutableSet<Int>,
    tickets: MutableState<List<Ticket>>, cancelled: MutableState<Map<Int, Pair<Int?, Long>>>,
    marked: MutableState<List<KdsScreenMarked>>, cacheKey: String, ticket: Ticket, n: Int,
) {
    // One course request per ticket at a time. serving is cleared in the finally.
    if (ticket.id in serving.value) return
    serving.value = serving.value + ticket.id
    scope.launch {
        try {
            when (val r = Api.sessionLostAsOffline(Api.serveCourse(ticket.id, n))) {
                is ApiResult.Ok -> Sound.ok()
                is ApiResult.Offline -> {
                    // Подачу курса в очередь не ставим: официант должен знать, что она не ушла.
                    offline.value = true
                    // The ticket number and course number are kept in the message, so it is clear
                    // which course did not go out.
                    err.value = "№${ticket.displayNumber}: курс $n не подан — нет связи"; Sound.error()
                }
                is ApiResult.Fail -> { err.value = "№${ticket.displayNumber}: ${Api.userText(r)}"; Sound.error() }
            }
            // Unlike the other actions, this refreshes after every outcome, offline included.
            KdsReloadRunner(reloadSeq, isBar, restoredFromCache, baseline, ctx, ownBumped, ownOrders,
                shownNumbers, statusRetry, onLogout, loading, warnMin, lateMin, offline, err, loadErr, staleAt, lastSync,
                knownItems, knownQty, known, lastItemIds, lastFp, changedAt, statusCheckOff, askedStatus, scope, tickets,
                cancelled, marked, cacheKey).run()
        } finally { serving.value = serving.value - ticket.id }
    }
}

/** Отметить позицию готовой; последняя отмеченная закрывает заказ — его можно вернуть. */
internal fun markItem(
    ownBumped: MutableSet<Int>, scope: CoroutineScope, marked: MutableState<List<KdsScreenMarked>>,
    undoItems: MutableState<List<TicketItem>>, undo: MutableState<Ticket?>, reloadSeq: IntArray,
    isBar: Boolean, restoredFromCache: BooleanArray, baseline: BooleanArray, ctx: Context,
    ownOrders: MutableSet<Int>, shownNumbers: MutableMap<Int, Int>, statusRetry: MutableMap<Int, Int>,
    onLogout: () -> Unit, loadingState: MutableState<Boolean>, warnMinState: MutableState<Int>,
    lateMinState: MutableState<Int>, offlineState: MutableState<Boolean>, errState: MutableState<String?>,
    loadErrState: MutableState<String?>, staleAtState: MutableState<Long?>, lastSyncState: MutableState<Long>,
    knownItemsState: MutableState<Map<Int, Set<Int>>>, knownQtyState: MutableState<Map<Int, Double>?>,
    knownState: MutableState<Set<Int>>, lastItemIdsState: MutableState<Map<Int, Set<Int>>>,
    lastFpState: MutableState<Map<Int, String>>, changedAtState: MutableState<Map<Int, Long>>,
    statusCheckOff: BooleanArray, askedStatus: MutableSet<Int>, ticketsState: MutableState<List<Ticket>>,
    cancelledState: MutableState<Map<Int, Pair<Int?, Long>>>, cacheKey: String,
    itemMarksState: MutableState<Boolean>, t: Ticket, item: TicketItem,
) {
    // A second tap on an item that already has a mark, on any ticket, is ignored.
    if (marked.value.any { it.item.id == item.id }) return
    // The mark carries the tap time. This same instance is removed if the server refuses.
    val mark = KdsScreenMarked(t.id, item, System.currentTimeMillis())
    // Struck through at once, before the server answers.
    marked.value = marked.value + mark
    // Counted as own, so the item's disappearance is not treated as a change.
    ownBumped += item.id
    scope.launch {
        val r = Api.sessionLostAsOffline(Api.itemReady(t.id, item.id))
        when (r) {
            is ApiResult.Offline -> { Outbox.addItemReady(t.id, item.id); offlineState.value = true; Sound.ok() }
            is ApiResult.Fail -> {
                // Refused: the mark and the own flag are taken back.
                marked.value = marked.value - mark
                ownBumped -= item.id
                // 422 — сервер не ведёт отметки позиций: дальше только «Готово» целиком.
                if (r.code == 422) itemMarksState.value = false
                // The error names the ticket and is cleared by the screen's 8-second timer.
                errState.value = "№${t.displayNumber}: ${Api.userText(r)}"; Sound.error()
            }
            is ApiResult.Ok -> {
                Sound.ok()
                // This mark closed the whole order. The order becomes own and can be returned with
                // all its items for 10 seconds.
                if (r.data.orderStatus == "ready") { ownOrders += t.id; undo.value = t; undoItems.value = t.items ?: emptyList() }
            }
        }
        // Offline keeps the queued mark on screen without a refresh.
        if (r !is ApiResult.Offline) KdsReloadRunner(reloadSeq, isBar, restoredFromCache, baseline, ctx, ownBumped, ownOrders,
            shownNumbers, statusRetry, onLogout, loadingState, warnMinState, lateMinState, offlineState, errState,
            loadErrState, staleAtState, lastSyncState, knownItemsState, knownQtyState, knownState, lastItemIdsState,
            lastFpState, changedAtState, statusCheckOff, askedStatus, scope, ticketsState, cancelledState, marked,
            cacheKey).run()
    }
}

/** Снять отметку позиции. */
internal fun unmarkItem(
    ownBumped: MutableSet<Int>, scope: CoroutineScope, marked: MutableState<List<KdsScreenMarked>>,
    offlineState: MutableState<Boolean>, errState: MutableState<String?>, knownState: MutableState<Set<Int>>,
    reloadSeq: IntArray, isBar: Boolean, restoredFromCache: BooleanArray, baseline: BooleanArray, ctx: Context,
    ownOrders: MutableSet<Int>, shownNumbers: MutableMap<Int, Int>, statusRetry: MutableMap<Int, Int>,
    onLogout: () -> Unit, loadingState: MutableState<Boolean>, warnMinState: MutableState<Int>,
    lateMinState: MutableState<Int>, loadErrState: MutableState<String?>, staleAtState: MutableState<Long?>,
    lastSyncState: MutableState<Long>, knownItemsState: MutableState<Map<Int, Set<Int>>>,
    knownQtyState: MutableState<Map<Int, Double>?>, lastItemIdsState: MutableState<Map<Int, Set<Int>>>,
    lastFpState: MutableState<Map<Int, String>>, changedAtState: MutableState<Map<Int, Long>>,
    statusCheckOff: BooleanArray, askedStatus: MutableSet<Int>, ticketsState: MutableState<List<Ticket>>,
    cancelledState: MutableState<Map<Int, Pair<Int?, Long>>>, cacheKey: String, found: KdsScreenMarked,
) {
    // Removed from the screen before the request. On refusal it is put back below.
    marked.value = marked.value - found
    ownBumped -= found.item.id
    scope.launch {
        val r = Api.sessionLostAsOffline(Api.itemUnready(found.orderId, found.item.id))
        when (r) {
            is ApiResult.Offline -> { Outbox.addItemUnready(found.orderId, found.item.id); offlineState.value = true; Sound.ok() }
            is ApiResult.Fail -> {
                marked.value = marked.value + found
                // The text carries no ticket number, unlike markItem's.
                errState.value = Api.userText(r); Sound.error()
            }
            is ApiResult.Ok -> Sound.ok()
        }
        if (r !is ApiResult.Offline) KdsReloadRunner(reloadSeq, isBar, restoredFromCache, baseline, ctx, ownBumped, ownOrders,
            shownNumbers, statusRetry, onLogout, loadingState, warnMinState, lateMinState, offlineState, errState,
            loadErrState, staleAtState, lastSyncState, knownItemsState, knownQtyState, knownState, lastItemIdsState,
            lastFpState, changedAtState, statusCheckOff, askedStatus, scope, ticketsState, cancelledState, marked,
            cacheKey).run()
    }
}

/** Загрузка стоп-листа; отвечает только последний запрос. */
internal suspend fun loadStopList(
    loadSeq: IntArray, items: MutableState<List<StopItem>>, err: MutableState<String?>, loading: MutableState<Boolean>,
) {
    // Same newest-answer rule as reload, with the stop list's own counter.
    val seq = ++loadSeq[0]
    val r = Api.stopList()
    // An older answer returns here without touching loading or the list.
    if (seq != loadSeq[0]) return
    // Offline and Fail keep the previous items and only set the message.
    loading.value = false
    when (r) {
        is ApiResult.Ok -> { items.value = r.data; err.value = null }
        is ApiResult.Offline -> err.value = "Нет связи — стоп-лист не обновлён"
        is ApiResult.Fail -> err.value = Api.userText(r)
    }
}

/** Строка позиции: тап отмечает готовой или снимает отметку. */
@Composable
internal fun ItemRow(item: TicketItem, struck: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // The whole row is the tap target. enabled = false makes taps do nothing.
    Column(
        Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onClick).padding(vertical = 6.dp),
    ) {
        // A struck row shows the full ordered quantity, an open row what is left. Example: qty 3
        // with 2 done shows "1 ×" open, and "3 ×" once struck.
        val qty = if (struck) item.qty else KdsLogic.remainingQty(item)
        Text(
            "${Fmt.qtyUnit(qty, item.unit)} × ${item.name ?: ""}",
            color = if (struck) YM.muted else YM.text, fontSize = 20.sp, fontWeight = FontWeight.Bold,
            textDecoration = if (struck) TextDecoration.LineThrough else null,
        )
        // Extras are indented and crossed out together with the row.
        ItemExtras(item, struck, Modifier.padding(start = 12.dp))
    }
}

/** Карточка заказа: номер, возраст (цвет по порогам), позиции и кнопки действий. */
@Composable
internal fun TicketCard(
    t: Ticket, nowSec: Long, warnMin: Int, lateMin: Int, bumping: Boolean, struck: List<TicketItem>,
    itemMarks: Boolean, onAccept: () -> Unit, onReady: () -> Unit,
    onItemReady: (TicketItem) -> Unit, onItemUnready: (TicketItem) -> Unit,
    changed: Boolean, onClearChanged: () -> Unit, canServeCourse: Boolean, serving: Boolean,
    onServeCourse: (Int) -> Unit,
) {
    // Cards get seconds. Fmt and KdsLogic are given milliseconds.
    val nowMs = nowSec * 1000
    val future = KdsLogic.isFuturePreorder(t.preorderAt, nowMs)
    val age = Fmt.minutesSince(t.createdAt, nowMs)
    // Checked in this order. Example with warn 10 and late 20: age 15 is warn, age 25 is danger,
    // and a pending preorder of any age is cool.
    val color = when {
        future -> YM.cool
        age >= lateMin -> YM.danger
        age >= warnMin -> YM.warn
        else -> YM.border
    }
    // A plain border is 1 wide. Any highlight colour gets 3.
    Card(Modifier.width(320.dp).fillMaxHeight(), color, if (color == YM.border) 1 else 3) {
        Column(Modifier.padding(12.dp).weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("№${t.displayNumber}", color = YM.text, fontSize = 30.sp, fontWeight = FontWeight.Black)
                Spacer(Modifier.weight(1f))
                // Age is shown only when not negative and not for a pending preorder. It takes the
                // frame colour, or muted on a plain card.
                if (age >= 0 && !future) Text(Fmt.age(age), color = if (color == YM.border) YM.muted else color, fontSize = 18.sp)
            }
            // Order type and table, each only when present, joined with a dot. With neither, the
            // line is empty.
            Text(listOfNotNull(Fmt.orderType(t.deliveryType).ifEmpty { null }, t.tableNumber?.let { "стол $it" })
                .joinToString(" · "), color = YM.muted, fontSize = 15.sp)
            if (t.preorderAt != null) Text("Предзаказ ${Fmt.preorder(t.preorderAt, nowMs)}", color = YM.cool, fontSize = 15.sp)
            t.comment?.takeIf { it.isNotBlank() }?.let { Text(it, color = YM.warn, fontSize = 15.sp) }
            // The banner shows while the ticket is in changedAt. A tap calls onClearChanged.
            if (changed) Text("Состав изменён ✕", color = YM.accentInk, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.fillMaxWidth().background(YM.accent).clickable(onClick = onClearChanged).padding(6.dp))
            // The item list takes the remaining height, so the buttons stay at the bottom of the
            // card.
            LazyColumn(Modifier.weight(1f).fillMaxWidth(), content = TicketLazyListContent(struck, t, itemMarks, onItemReady, onItemUnready))
            // The smallest course number among items still waiting. Example: waiting items of
            // course 3 and 2 give 2. No waiting item with a course gives null and no button.
            val nextCourse = (t.items ?: emptyList()).filter { it.courseWait }.mapNotNull { it.course }.minOrNull()
            // The lambda ignores a null course, and the button is disabled while the course
            // request runs.
            if (canServeCourse && nextCourse != null) BigButton("Подать курс $nextCourse", Modifier.fillMaxWidth(),
                bg = YM.surface2, fg = YM.text, enabled = !serving, height = 52,
                onClick = ServeCourseAction({ n -> if (n != null) onServeCourse(n) }, nextCourse))
            Spacer(Modifier.padding(top = 6.dp))
            // A new ticket offers Accept and any other status offers Ready. Both are disabled
            // while busyIds holds the ticket.
            if (t.status == "new") BigButton("Принять", Modifier.fillMaxWidth(), enabled = !bumping, onClick = AcceptAction(onAccept))
            else BigButton("Готово", Modifier.fillMaxWidth(), bg = YM.ok, fg = YM.text, enabled = !bumping, onClick = ReadyAction(onReady))
        }
    }
}

/**
 * Экран кухни (isBar = false) или бара (isBar = true): заказы станции карточками, отметки позиций,
 * «всего в работе», стоп-лист, офлайн-очередь и кеш последнего списка.
 */
@Composable
fun KdsScreen(isBar: Boolean, onLogout: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // All holders below are created once per screen and shared by reference with reload and the
    // actions.
    val tickets = remember { mutableStateOf<List<Ticket>>(emptyList()) }
    val offline = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val loadErr = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(true) }
    // Tickets with an Accept or Ready request running.
    val busyIds = remember { mutableStateOf(setOf<Int>()) }
    // Tickets with a serve-course request running.
    val serving = remember { mutableStateOf(setOf<Int>()) }
    val warnMin = remember { mutableStateOf(Prefs.kdsWarnMinutes) }
    val lateMin = remember { mutableStateOf(Prefs.kdsLateMinutes) }
    val staleAt = remember { mutableStateOf<Long?>(null) }
    // 0 — с сервера в этот раз ещё ничего не получено.
    val lastSync = remember { mutableStateOf(0L) }
    // Снимок прошлого опроса: id заказов, их позиции, qty и отпечатки позиций.
    val known = remember { mutableStateOf(setOf<Int>()) }
    val knownItems = remember { mutableStateOf<Map<Int, Set<Int>>>(emptyMap()) }
    // null until the first successful load. reload treats it as empty.
    val knownQty = remember { mutableStateOf<Map<Int, Double>?>(null) }
    val lastItemIds = remember { mutableStateOf<Map<Int, Set<Int>>>(emptyMap()) }
    val lastFp = remember { mutableStateOf<Map<Int, String>>(emptyMap()) }
    val changedAt = remember { mutableStateOf<Map<Int, Long>>(emptyMap()) }
    // Отменённые заказы: id → (номер на экране, когда узнали).
    val cancelled = remember { mutableStateOf<Map<Int, Pair<Int?, Long>>>(emptyMap()) }
    // Marks made here or derived from the server's ready items, each with its mark time.
    val marked = remember { mutableStateOf<List<KdsScreenMarked>>(emptyList()) }
    val undo = remember { mutableStateOf<Ticket?>(null) }
    val undoItems = remember { mutableStateOf<List<TicketItem>>(emptyList()) }
    // Goes false after a 422 from item marking. From then on only whole-ticket Ready sends items.
    val itemMarks = remember { mutableStateOf(true) }
    // Plain arrays rather than state: reload and the actions change them without causing
    // recomposition.
    val reloadSeq = remember { intArrayOf(0) }
    // Set once a first list exists, from cache or server. Sounds are allowed only after that.
    val baseline = remember { booleanArrayOf(false) }
    val restoredFromCache = remember { booleanArrayOf(false) }
    // Set after a 404 from the status check. Vanished tickets are then no longer checked.
    val statusCheckOff = remember { booleanArrayOf(false) }
    // Свои действия: отмеченные здесь позиции и закрытые здесь заказы — их пропажа не тревожит.
    val ownBumped = remember { mutableSetOf<Int>() }
    val ownOrders = remember { mutableSetOf<Int>() }
    // Ids whose cancellation status was already requested.
    val askedStatus = remember { mutableSetOf<Int>() }
    // Ticket id → display number, kept for the cancellation banner.
    val shownNumbers = remember { mutableMapOf<Int, Int>() }
    // Failed status checks per ticket id.
    val statusRetry = remember { mutableMapOf<Int, Int>() }
    // Set when the cache restore has finished or been skipped. Until then an empty list shows
    // Loading.
    val cacheChecked = remember { mutableStateOf(false) }
    val showInfo = remember { mutableStateOf(false) }
    val askLogout = remember { mutableStateOf(false) }
    val showAllDay = remember { mutableStateOf(false) }
    // null while the totals are being fetched, which shows "Загрузка…".
    val allDay = remember { mutableStateOf<List<AllDayRow>?>(null) }
    val showStop = remember { mutableStateOf(false) }
    val stopItems = remember { mutableStateOf<List<StopItem>>(emptyList()) }
    val stopErr = remember { mutableStateOf<String?>(null) }
    val stopLoading = remember { mutableStateOf(false) }
    // Newest-answer counter for the stop list.
    val stopSeq = remember { intArrayOf(0) }
    // Stop-list entries with a toggle request running.
    val busyStop = remember { mutableStateOf(setOf<Int>()) }

    // Кеш отдельный для каждого логина и станции.
    val user = (Prefs.stationLogin ?: "anon").filter { it.isLetterOrDigit() }
    // Example: the kitchen with login "cook.1" gives "kitchen_tickets_cook1". No login gives
    // "kitchen_tickets_anon".
    val cacheKey = "${if (isBar) "bar" else "kitchen"}_tickets_$user"
    // Rebuilt on every composition over the same holders. Retry and Return use it to run a reload.
    val runner = KdsReloadRunner(reloadSeq, isBar, restoredFromCache, baseline, ctx, ownBumped, ownOrders,
        shownNumbers, statusRetry, onLogout, loading, warnMin, lateMin, offline, err, loadErr, staleAt, lastSync,
        knownItems, knownQty, known, lastItemIds, lastFp, changedAt, statusCheckOff, askedStatus, scope, tickets,
        cancelled, marked, cacheKey)

    // In milliseconds. Cards get it divided by 1000.
    val now = rememberTicker()

    // Пороги могли поменяться, пока экран был скрыт.
    val owner = LocalLifecycleOwner.current
    // The observer refreshes thresholds on each resume.
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) { warnMin.value = Prefs.kdsWarnMinutes; lateMin.value = Prefs.kdsLateMinutes }
        }
        owner.lifecycle.addObserver(observer)
        // The returned ResumeTickDisposable is this effect's dispose result.
        ResumeTickDisposable(owner, observer)
    }

    // Сообщение об ошибке действия гаснет через 8 с, ошибка загрузки остаётся.
    LaunchedEffect(err.value) {
        // The timer restarts for every new text. A text equal to the load error is not timed.
        val e = err.value
        if (e == null || e == loadErr.value) return@LaunchedEffect
        delay(8000)
        // Cleared only if no newer text replaced it during the 8 seconds.
        if (err.value == e) err.value = null
    }
    // An Outbox rejection is shown as an action error.
    val rej = Outbox.lastRejected.value
    LaunchedEffect(rej) {
        // Reset after copying, so the same rejection text can show again later.
        if (rej != null) { err.value = "Не выполнено: $rej"; Outbox.lastRejected.value = null }
    }
    // Вернуть заказ можно 10 с после отметки «готово».
    LaunchedEffect(undo.value) {
        // A new undo restarts the 10 seconds. Tapping Return sets it to null and ends the wait.
        if (undo.value == null) return@LaunchedEffect
        delay(10_000)
        undo.value = null
    }

    // Сначала показываем сохранённый список, пока идёт запрос в сеть.
    LaunchedEffect(Unit) {
        try {
            // Runs only when nothing is on screen yet.
            if (tickets.value.isEmpty()) {
                // No cache: returns, and the finally still marks the cache as checked.
                val cached = withContext(Dispatchers.IO) { kdsScreenCachedTickets(cacheKey) } ?: return@LaunchedEffect
                // Checked again after the IO read, since a server answer may have arrived
                // meanwhile. A non-zero lastSync means it did.
                if (tickets.value.isEmpty() && lastSync.value == 0L) {
                    // Same dedupe and pending-ready filter as the network path.
                    val list = cached.first.distinctBy(KdsTicketIdSelector).filter { Outbox.pendingStatus(it.id) != "ready" }
                    tickets.value = list
                    // Кешированные заказы не озвучиваем, но считаем известными.
                    known.value = list.map { it.id }.toSet()
                    baseline[0] = true
                    restoredFromCache[0] = true
                    // The stale bar shows the time stored with the cache.
                    staleAt.value = cached.second
                    loading.value = false
                }
            }
        } finally { cacheChecked.value = true }
    }
    // Every 3000 ms. The block's argument is passed to reload as silent.
    rememberPolling(3000) {
        reload(reloadSeq, isBar, restoredFromCache, baseline, ctx, ownBumped, ownOrders, shownNumbers, statusRetry,
            onLogout, loading, warnMin, lateMin, offline, err, loadErr, staleAt, lastSync, knownItems, knownQty, known,
            lastItemIds, lastFp, changedAt, statusCheckOff, askedStatus, scope, tickets, cancelled, marked, cacheKey, it)
    }

    UpdateWatch()

    // Пока есть непринятые заказы и экран виден — напоминаем раз в 30 с.
    val waiting = tickets.value.count { KdsLogic.needsReminder(it, now) }
    // Restarts whenever the count changes and ends at once when it is zero.
    LaunchedEffect(waiting) {
        if (waiting <= 0) return@LaunchedEffect
        while (true) {
            delay(30_000)
            // Sound only while the screen is at least started. In the background the loop keeps
            // waiting silently.
            if (owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                // Reminders are judged by server time, the local clock plus Api.serverOffsetMs.
                val n = System.currentTimeMillis() + Api.serverOffsetMs
                // Stops as soon as no ticket needs a reminder.
                if (tickets.value.none { KdsLogic.needsReminder(it, n) }) break
                Sound.newOrder(ctx, true)
            }
        }
    }

    Column(Modifier.fillMaxSize().background(YM.bg)) {
        StationTopBar(
            title = if (isBar) "БАР" else "КУХНЯ",
            subtitle = listOfNotNull(Prefs.shopName, "в работе: ${tickets.value.size}").joinToString(" · "),
            onInfo = { showInfo.value = true },
            actions = {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Resetting to null shows loading and refetches the totals while the dialog is
                    // open.
                    BigButton("Всего", height = 52, bg = YM.surface2, fg = YM.text) { allDay.value = null; showAllDay.value = true }
                    BigButton("Стоп-лист", height = 52, bg = YM.surface2, fg = YM.text) {
                        showStop.value = true
                        // The trigger returns a function, which is called here at once.
                        StopListLoadTrigger(scope, stopLoading, stopSeq, stopItems, stopErr)()
                    }
                    SoundToggle(compact = true)
                    BigButton("Выход", height = 52, bg = YM.surface2, fg = YM.muted) { askLogout.value = true }
                }
            },
        )
        OfflineBar(offline.value, err.value)
        // Online, the error gets its own line. When offline it reaches only OfflineBar.
        if (!offline.value) err.value?.let { Text(it, color = YM.danger, fontSize = 16.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) }
        WorkStationHints()
        StaleBar(staleAt.value, Outbox.pending.value)
        UpdateBar(showIdle = tickets.value.isEmpty() && !offline.value)
        if (cancelled.value.isNotEmpty()) Row(
            Modifier.fillMaxWidth().background(YM.danger).padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each cancelled ticket by its display number, or by id when the number is unknown.
            Text("Отменён: " + cancelled.value.entries.joinToString { e -> "№${e.value.first ?: e.key}" },
                color = YM.text, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // Clears all entries. Otherwise each one leaves 10 minutes after it was found, on a
            // successful reload.
            TextButton({ cancelled.value = emptyMap() }) { Text("Понятно", color = YM.text) }
        }
        undo.value?.let { u ->
            Row(Modifier.fillMaxWidth().background(YM.surface2).padding(horizontal = 16.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text("№${u.displayNumber} готов", color = YM.text, fontSize = 18.sp, modifier = Modifier.weight(1f))
                // Return: the ticket and its items stop being own, so reload treats them like any
                // other.
                TextButton({
                    undo.value = null
                    ownOrders -= u.id
                    ownBumped -= undoItems.value.map { it.id }.toSet()
                    scope.launch {
                        val r = Api.sessionLostAsOffline(Api.reopen(u.id))
                        // Offline queues the reopen. A refusal shows an error.
                        when (r) {
                            is ApiResult.Offline -> { Outbox.addReopen(u.id); offline.value = true }
                            is ApiResult.Fail -> { err.value = "№${u.displayNumber}: ${Api.userText(r)}"; Sound.error() }
                            is ApiResult.Ok -> Sound.ok()
                        }
                        // Refreshes after every outcome, offline included.
                        runner.run()
                    }
                }) { Text("Вернуть", color = YM.accent, fontSize = 18.sp) }
            }
        }
        val list = tickets.value
        when {
            // Loading shows while the first answer is pending, and also while the list is empty
            // and the cache has not been checked.
            loading.value || (!cacheChecked.value && list.isEmpty()) -> Loading("Получаем заказы…")
            // Offline, never synced and no cached list: nothing can be shown, so it offers Retry.
            list.isEmpty() && offline.value && lastSync.value == 0L && staleAt.value == null -> EmptyState(
                "⚠", "Нет связи с сервером", "Заказы появятся, как только связь вернётся",
                onRetry = { scope.launch { runner.run() } },
            )
            // The first load failed with an error and there is no cache: its text is shown with
            // Retry.
            list.isEmpty() && loadErr.value != null && lastSync.value == 0L && staleAt.value == null -> EmptyState(
                "⚠", "Заказы не загрузились", loadErr.value ?: "Список обновится сам, как только сервер ответит",
                onRetry = { scope.launch { runner.run() } },
            )
            list.isEmpty() -> EmptyState("✓", "Заказов нет", "Новые заказы появятся здесь автоматически")
            else -> {
                // Marks are grouped per order id, so each card gets only its own struck items.
                val content = KdsScreenItemContent(list, now / 1000, marked.value.groupBy(StruckOrderId), !isBar,
                    warnMin, lateMin, busyIds, itemMarks, ownBumped, scope, marked, undoItems, undo, reloadSeq, isBar,
                    restoredFromCache, baseline, ctx, ownOrders, shownNumbers, statusRetry, onLogout, loading, offline,
                    err, loadErr, staleAt, lastSync, knownItems, knownQty, known, lastItemIds, lastFp, changedAt,
                    statusCheckOff, askedStatus, tickets, cancelled, cacheKey, serving)
                LazyRow(
                    Modifier.fillMaxSize().padding(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Keyed by ticket id, so cards keep their state when the order of the list
                    // changes.
                    items(list.size, key = { list[it].id }) { i -> content.invoke(this, i) }
                }
            }
        }
    }

    if (showAllDay.value) {
        // Runs each time the dialog enters composition, so every opening fetches once.
        LaunchedEffect(Unit) {
            allDay.value = when (val r = Api.allDay()) {
                is ApiResult.Ok -> r.data
                is ApiResult.Offline -> { err.value = "Нет связи — итоги не получены"; emptyList() }
                is ApiResult.Fail -> { err.value = Api.userText(r); emptyList() }
            }
        }
        AlertDialog(
            onDismissRequest = { showAllDay.value = false },
            confirmButton = { TextButton({ showAllDay.value = false }) { Text("Закрыть") } },
            title = { Text("Всего в работе") },
            text = {
                val rows = allDay.value
                if (rows == null) Text("Загрузка…")
                else if (rows.isEmpty()) Text("Нечего готовить")
                else LazyColumn(Modifier.heightIn(max = 480.dp)) {
                    // One line per row: quantity × name.
                    items(rows) { r -> Text("${Fmt.qty(r.qty)} × ${r.name ?: ""}", fontSize = 20.sp) }
                }
            },
        )
    }

    if (showStop.value) {
        AlertDialog(
            onDismissRequest = { showStop.value = false },
            confirmButton = { TextButton({ showStop.value = false }) { Text("Закрыть") } },
            title = { Text("Стоп-лист") },
            text = {
                Column(Modifier.pointerInput(Unit) { awaitPointerEventScope { kdsScreenPointerLoop() } }) {
                    // An error stays above the list, and any previous items stay visible.
                    stopErr.value?.let { Text(it, color = YM.danger) }
                    // "Загрузка…" only when there is nothing to show yet.
                    if (stopLoading.value && stopItems.value.isEmpty()) Text("Загрузка…")
                    LazyColumn(Modifier.heightIn(max = 480.dp)) {
                        // Keyed by StopIdSelector.
                        items(stopItems.value, key = StopIdSelector) { p ->
                            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text(p.name ?: "", fontSize = 18.sp, modifier = Modifier.weight(1f),
                                    color = if (p.stopped) YM.danger else YM.text)
                                // A handler per row over the shared stop-list holders.
                                val toggle = StopToggleHandler(p, scope, busyStop, stopItems, stopErr, stopSeq, stopLoading)
                                // Disabled while this entry's toggle is in flight. It sends the
                                // opposite of the current stopped flag.
                                BigButton(if (p.stopped) "Вернуть" else "В стоп", height = 48,
                                    bg = if (p.stopped) YM.ok else YM.danger, fg = YM.text,
                                    enabled = p.id !in busyStop.value) { toggle(!p.stopped) }
                            }
                        }
                    }
                }
            },
        )
    }

    // With no sync in this session, lastSync 0 becomes null.
    if (showInfo.value) StationInfoDialog(lastSync.value.takeIf { it > 0 }) { showInfo.value = false }

    if (askLogout.value) {
        // Logout happens only after confirmation. Either choice closes the dialog.
        LogoutConfirmDialog(
            stationLogoutHint(),
            confirm = { askLogout.value = false; onLogout() },
            dismiss = { askLogout.value = false },
        )
    }
}
