/*
 * Shows the picker's list of orders waiting to be assembled and lets the operator start and finish
 * each one. reload() fetches the list, applies only the newest response, rings for new ids and
 * saves the list to a per-login cache; a poller, the retry buttons and every online action call
 * it. On first composition the cached list is restored and its ids are marked known, so the first
 * server answer does not ring for them. Actions that fail for lack of network are queued in Outbox
 * and reflected locally through startedLocal and the orders filter until the queue sends them.
 */
package ru.galmevex.station.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.galmevex.station.core.Cache
import ru.galmevex.station.core.KdsLogic
import ru.galmevex.station.core.ListLogic
import ru.galmevex.station.core.Outbox
import ru.galmevex.station.core.Prefs
import ru.galmevex.station.core.SessionNotice
import ru.galmevex.station.core.ShiftWatch
import ru.galmevex.station.core.Sound
import ru.galmevex.station.core.rememberPolling
import ru.galmevex.station.core.rememberTicker
import ru.galmevex.station.net.Api
import ru.galmevex.station.net.ApiResult
import ru.galmevex.station.net.PickerOrder

/**
 * Экран сборки: заказы, ждущие сборки, с офлайн-очередью и кешем последнего
 * полученного списка.
 */
@Composable
fun PickerScreen(onLogout: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Orders whose outbox status is pending "done" are filtered out, so an order finished offline
    // disappears at once instead of waiting for the server.
    var orders by remember { mutableStateOf<List<PickerOrder>>(emptyList()) }
    var startedLocal by remember { mutableStateOf(setOf<Int>()) }
    var offline by remember { mutableStateOf(false) }
    // err is the shown message; loadErr is the last load failure. When both hold the same text,
    // the message does not fade, and a successful load clears it.
    var err by remember { mutableStateOf<String?>(null) }
    var loadErr by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }
    // Ids with an action in flight; start and done ignore a second tap on them, and the id is
    // removed in finally so a failed call never locks the row.
    var busyIds by remember { mutableStateOf(setOf<Int>()) }
    // Ids from the last successful list or the restored cache, used to find which ids are new.
    var known by remember { mutableStateOf(setOf<Int>()) }
    // Ids whose start the server accepted; every successful reload drops ids that left the list.
    var startedAck by remember { mutableStateOf(setOf<Int>()) }
    // Time of the data shown while it cannot be refreshed: the last sync, or the cache time after
    // a restore; null after a successful load.
    var staleAt by remember { mutableStateOf<Long?>(null) }
    var lastSync by remember { mutableStateOf<Long?>(null) }
    // Пока кеш не проверен, вместо «нечего собирать» показываем загрузку.
    var cacheChecked by remember { mutableStateOf(false) }
    var showInfo by remember { mutableStateOf(false) }
    var askLogout by remember { mutableStateOf(false) }
    // Защита от гонки reload'ов (start/done + поллер + повтор): отвечает только последний.
    val reloadSeq = remember { intArrayOf(0) }
    // Becomes true after the first successful load or a cache restore; until then nothing rings,
    // so the very first list is silent.
    val baseline = remember { booleanArrayOf(false) }
    // Once set it stays true, so silent polls may ring for new orders after a cache restore.
    val restoredFromCache = remember { booleanArrayOf(false) }

    // Кеш отдельный для каждого логина: после смены оператора чужие заказы не показываем.
    val user = (Prefs.stationLogin ?: "anon").filter { it.isLetterOrDigit() }
    val cacheKey = "picker_orders_$user"

    val now = rememberTicker()

    suspend fun reload(silent: Boolean) {
        val seq = ++reloadSeq[0]
        // The outbox is flushed before fetching, so commands sent here are already on the server
        // when the list is read.
        Outbox.flush()
        val r = Api.pickerOrders()
        // Поздний ответ перезаписал бы свежие данные устаревшими.
        if (seq != reloadSeq[0]) return
        // Cleared for any outcome of the newest call, failures included, so the screen can move on
        // to the empty or error states.
        loading = false
        when (r) {
            is ApiResult.Ok -> {
                offline = false; if (err == loadErr) err = null; loadErr = null; staleAt = null
                lastSync = System.currentTimeMillis()
                val current = r.data
                val ids = current.map { it.id }.toSet()
                // О заказах, по которым уже прозвонил ShiftWatch, не звоним повторно.
                val alreadyRung = ShiftWatch.takeRinged()
                // Звоним только о новых id и только после первой загрузки; тихий опрос
                // звонит, лишь если список был восстановлен из кеша.
                val unknown = ids - known - alreadyRung
                // Example: known {1,2}, response {1,2,3}, ShiftWatch rang none; unknown is {3},
                // and it rings if this is a non-silent load or the list came from cache, and
                // baseline is set.
                if ((!silent || restoredFromCache[0]) && baseline[0] && unknown.isNotEmpty()) Sound.newOrder(ctx, true)
                baseline[0] = true
                known = ids
                // The set is rebuilt only when some id has left the list.
                if (startedAck.any { it !in ids }) startedAck = startedAck.filter { it in ids }.toSet()
                orders = current.filter { Outbox.pendingStatus(it.id) != "done" }
                // Локальная отметка «взято» живёт, пока взятие ждёт отправки в outbox.
                startedLocal = startedLocal.filter { Outbox.hasPending("picker_start", it) }.toSet()
                // Сохраняем свежий список для холодного старта.
                withContext(Dispatchers.IO) { Cache.put(cacheKey, Api.gson.toJson(current)) }
            }
            is ApiResult.Offline -> {
                offline = true
                // Keeps the last sync time; without a sync this session the cache time already in
                // staleAt stays.
                staleAt = lastSync ?: staleAt
            }
            is ApiResult.Fail -> {
                // 401 shows the session notice and logs out; return skips the remaining handling.
                if (r.code == 401) {
                    SessionNotice.expired()
                    onLogout()
                    return
                }
                Api.userText(r).also { err = it; loadErr = it }
                // Сбой сервера или неразборчивый ответ считаем отсутствием связи.
                if (r.code >= 500 || r.code == 429 || r.code == 0 || r.code == 408 ||
                    r.message == "Сервер ответил неразборчиво" ||
                    r.message == "Пустой ответ сервера"
                ) {
                    offline = true
                    staleAt = lastSync ?: staleAt
                }
                if (r.code == 403) recheckRoleAfter403(ctx)
            }
        }
    }

    // Offline queues the start and marks it locally; a 409 reports that the order moved on without
    // the error sound; any other failure shows the reason with the error sound; success records
    // the id in startedAck.
    fun start(o: PickerOrder) {
        if (o.id in busyIds) return
        busyIds = busyIds + o.id
        scope.launch {
            try {
                val s = Api.sessionLostAsOffline(Api.pickerStart(o.id))
                when (s) {
                    is ApiResult.Offline -> {
                        Outbox.addPickerStart(o.id)
                        offline = true; Sound.ok(); startedLocal = startedLocal + o.id
                    }
                    is ApiResult.Fail -> {
                        if (s.code != 409) {
                            err = "№${o.displayNumber}: ${Api.userText(s)}"
                            Sound.error()
                        } else {
                            // 409: заказ уже не ждёт сборки — сообщаем, а не молчим.
                            err = "№${o.displayNumber}: заказ уже не ждёт сборки — список обновлён"
                        }
                    }
                    else -> { Sound.ok(); startedAck = startedAck + o.id }
                }
                // Онлайн — сразу подтягиваем свежий список.
                if (s !is ApiResult.Offline) reload(silent = false)
            } finally { busyIds = busyIds - o.id }
        }
    }

    // Offline queues "done" and removes the row at once. A refusal text from pickerDoneRefusal is
    // shown with the error sound; any other result plays Sound.ok, and the reload that follows
    // shows the server's list.
    fun done(o: PickerOrder) {
        if (o.id in busyIds) return
        busyIds = busyIds + o.id
        scope.launch {
            try {
                val r = Api.sessionLostAsOffline(Api.setStatus(o.id, "done"))
                val refusal = (r as? ApiResult.Fail)?.let { Api.pickerDoneRefusal(it) }
                when {
                    r is ApiResult.Offline -> {
                        Outbox.addStatus(o.id, "done")
                        orders = orders.filter { it.id != o.id }
                        offline = true; Sound.ok()
                    }
                    refusal != null -> {
                        // Сервер отказал в завершении — показываем причину.
                        err = "№${o.displayNumber}: $refusal"
                        Sound.error()
                    }
                    else -> Sound.ok()
                }
                if (r !is ApiResult.Offline) reload(silent = false)
            } finally { busyIds = busyIds - o.id }
        }
    }

    // Сообщение об ошибке действия гаснет через 8 с, ошибка загрузки остаётся.
    LaunchedEffect(err) {
        val e = err
        // Only action errors fade; an empty message or the load error stays.
        if (e == null || e == loadErr) return@LaunchedEffect
        delay(8000)
        // The comparison keeps a newer message from being cleared by this timer.
        if (err == e) err = null
    }

    // Команда из outbox отклонена сервером — показываем оператору.
    val rej = Outbox.lastRejected.value
    LaunchedEffect(rej) {
        if (rej != null) {
            err = "Не выполнено: $rej"
            // Resetting the shared value keeps the same rejection from being shown again.
            Outbox.lastRejected.value = null
        }
    }

    // Сначала показываем сохранённый список этого оператора, пока идёт запрос в сеть.
    LaunchedEffect(Unit) {
        try {
            // The cache is skipped if orders arrived before this effect ran.
            if (orders.isEmpty()) {
                val cached =
                    withContext(Dispatchers.IO) { loadCachedOrders(cacheKey) } ?: return@LaunchedEffect
                // Checked again after the file read, because a reload may have finished meanwhile;
                // a server answer always wins over the cache.
                if (orders.isEmpty() && lastSync == null) {
                    try {
                        val list = cached.first
                        if (!list.isNullOrEmpty()) {
                            orders = list
                                .filter { Outbox.pendingStatus(it.id) != "done" }
                            startedLocal = list.map { it.id }
                                .filter { Outbox.hasPending("picker_start", it) }.toSet()
                            // Кешированные заказы не озвучиваем, но считаем известными:
                            // иначе первый ответ сервера прозвонил бы их все.
                            known = list.map { it.id }.toSet()
                            baseline[0] = true
                            restoredFromCache[0] = true
                            staleAt = cached.second
                            loading = false
                        }
                    } catch (_: Exception) {
                    }
                }
            }
        } finally {
            // Runs on every path, the early return included, so the loading view can give way.
            cacheChecked = true
        }
    }
    // Опрос сервера раз в 3 с.
    rememberPolling(3000) { reload(silent = it) }

    UpdateWatch()

    // Пока есть заказы, ждущие напоминания, и экран виден — звоним раз в 30 с.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The effect below restarts whenever this count changes and loops only while it is above zero.
    val overdueCount = orders.count { o ->
        KdsLogic.pickerNeedsReminder(o, o.id in startedLocal || o.id in startedAck, now)
    }
    LaunchedEffect(overdueCount) {
        if (overdueCount <= 0) return@LaunchedEffect
        while (true) {
            delay(30_000)
            // Ringing happens only while the screen is at least STARTED; in the background the
            // loop keeps waiting without sound.
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                // A fresh time is built here because the now read when the effect started does not
                // advance inside the loop.
                val n = System.currentTimeMillis() + Api.serverOffsetMs
                if (orders.none { o ->
                        KdsLogic.pickerNeedsReminder(o, o.id in startedLocal || o.id in startedAck, n)
                    }) break
                Sound.newOrder(ctx, true)
            }
            if (overdueCount <= 0) break
        }
    }

    Column(Modifier.fillMaxSize().background(YM.bg)) {
        StationTopBar(
            title = "СБОРКА",
            subtitle = listOfNotNull(
                Prefs.shopName,
                "к сборке: ${orders.size}",
            ).joinToString(" · "),
            onInfo = { showInfo = true },
            actions = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    SoundToggle(compact = true)
                    Spacer(Modifier.width(8.dp))
                    BigButton("Выход", height = 52, bg = YM.surface2, fg = YM.muted) { askLogout = true }
                }
            },
        )
        OfflineBar(offline, err)
        WorkStationHints()
        // StaleBar receives the outbox pending value along with staleAt.
        StaleBar(staleAt, Outbox.pending.value)
        UpdateBar(showIdle = orders.isEmpty() && !offline)
        when {
            // Пока кеш не проверен, пустой список ещё ничего не значит.
            loading || (!cacheChecked && orders.isEmpty()) -> Loading("Получаем заказы…")
            // Shown only when offline and no data was ever shown, neither from a sync nor from the
            // cache.
            orders.isEmpty() && offline && lastSync == null && staleAt == null -> EmptyState(
                "⚠", "Нет связи с сервером",
                "Заказы появятся, как только связь вернётся",
                onRetry = { scope.launch { reload(silent = false) } },
            )
            // Only when nothing was ever shown; with stale data the list stays visible and the
            // error goes to OfflineBar.
            orders.isEmpty() && loadErr != null && lastSync == null && staleAt == null -> EmptyState(
                "⚠", "Заказы не загрузились",
                loadErr ?: "Список обновится сам, как только сервер ответит",
                onRetry = { scope.launch { reload(silent = false) } },
            )
            orders.isEmpty() -> EmptyState(
                "📦", "Нечего собирать",
                "Готовые заказы появятся здесь автоматически.\nЕсли список всегда пуст — проверьте, включён ли этап сборки в настройках кафе.",
            )
            else -> {
                // Дубликаты по id убираем: ключи элементов списка должны быть уникальны.
                val uniqueOrders = remember(orders) { ListLogic.uniqueById(orders) { it.id } }
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Using the id as key keeps each row's state when the list is reordered or
                    // refreshed.
                    items(uniqueOrders, key = { it.id }) { o ->
                        PickerOrderItem(
                            o = o,
                            started = o.id in startedLocal || o.id in startedAck,
                            waitMs = now - o.start,
                            needsReminder = KdsLogic.pickerNeedsReminder(
                                o, o.id in startedLocal || o.id in startedAck, now,
                            ),
                            busy = o.id in busyIds,
                            onStart = { start(o) },
                            onDone = { done(o) },
                        )
                    }
                }
            }
        }
    }

    // The info dialog receives the last successful sync time.
    if (showInfo) StationInfoDialog(lastSync) { showInfo = false }

    if (askLogout) {
        val hint = stationLogoutHint()
        LogoutConfirmDialog(
            hint,
            confirm = { askLogout = false; onLogout() },
            dismiss = { askLogout = false },
        )
    }
}
