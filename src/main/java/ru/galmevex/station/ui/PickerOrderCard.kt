/*
 * Renders one order for the picker as a Compose card and runs its two actions: start picking and
 * mark ready. The class keeps no state of its own. Every change goes into MutableState holders and
 * one-slot arrays passed in by the caller, so the caller's screen sees each update. Both buttons
 * share one lock per order: the id is added to busyIds before the network call and removed once it
 * resolves, so a second tap is ignored in the meantime. Marking ready changes the local lists
 * first, then reloads a server snapshot that is applied only if no newer reload has started since.
 */
package ru.galmevex.station.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.galmevex.station.core.Fmt
import ru.galmevex.station.core.Outbox
import ru.galmevex.station.net.Api
import ru.galmevex.station.net.PickerOrder

/**
 * reloadSeq, restoredFromCache and baseline are used as mutable boxes and only slot 0 is touched,
 * so writes here are visible to every other holder of the same array.
 */
private class PickerOrderCard(
    private val order: PickerOrder,
    private val now: Long,
    private val started: Boolean,
    private val busyIds: MutableState<Set<Int>>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val offline: MutableState<Boolean>,
    private val startedLocal: MutableState<Set<Int>>,
    private val err: MutableState<String?>,
    private val startedAck: MutableState<Set<Int>>,
    private val reloadSeq: IntArray,
    private val restoredFromCache: BooleanArray,
    private val baseline: BooleanArray,
    private val context: android.content.Context,
    private val onLogout: () -> Unit,
    private val loading: MutableState<Boolean>,
    private val loadErr: MutableState<String?>,
    private val staleAt: MutableState<Long?>,
    private val lastSync: MutableState<Long?>,
    private val known: MutableState<Set<Int>>,
    private val orders: MutableState<List<PickerOrder>>,
    private val pickerCacheKey: String,
) {
    // Карточка заказа для сборщика.
    val body: @Composable () -> Unit = {
        Column(Modifier.padding(16.dp)) {
            // Шапка: номер, тип заказа и статус либо время с момента заказа
            // (для будущего предзаказа — «через …»).
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "№${order.displayNumber}",
                    color = YM.text,
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Black,
                )
                Spacer(Modifier.width(12.dp))
                Text(
                    Fmt.orderType(order.deliveryType),
                    color = YM.muted,
                    fontSize = 16.sp,
                )
                // The weighted spacer takes up the free width of the row, pushing the status or
                // time text to the right edge.
                Spacer(Modifier.weight(1f))
                if (started) {
                    Text("СОБИРАЕТСЯ", color = YM.accent, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                } else {
                    // Elapsed time counts from createdAt when there is no preorder, and from the
                    // preorder time once it has passed; a preorder still in the future gives -1 as
                    // a marker.
                    val preord = Fmt.parsePreorder(order.preorderAt)
                    val agoMin = if (preord == null) Fmt.minutesSince(order.createdAt, now)
                        else if (preord.time > now) -1
                        else Fmt.minutesSincePreorder(order.preorderAt, now)
                    // untilMin is computed only for that -1 case. For example, a preorder 30
                    // minutes ahead gives agoMin -1, and untilMin comes from minutesUntil, so the
                    // text reads «через » plus the age. Otherwise untilMin stays -1 and
                    // age(agoMin) is shown.
                    val untilMin = if (agoMin < 0) Fmt.minutesUntil(order.preorderAt, now) else -1
                    Text(
                        if (untilMin >= 0) "через " + Fmt.age(untilMin) else Fmt.age(agoMin),
                        color = YM.muted, fontSize = 16.sp,
                    )
                }
            }

            // The value is trimmed before the check, so " 0 " becomes "0" and is dropped just like
            // a blank value.
            val tbl = order.tableNumber?.trim()?.takeIf { it.isNotEmpty() && it != "0" }
            val preorderTxt = Fmt.preorder(order.preorderAt, now)

            // Номер стола; пустой и «0» не показываем.
            tbl?.let {
                Spacer(Modifier.height(6.dp))
                Text("Стол $it", color = YM.cool, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            // Время предзаказа — отдельной плашкой на цветном фоне.
            // The badge appears only when Fmt.preorder returns non-empty text for this order and
            // the current time.
            if (preorderTxt.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                Text(
                    "⏰ $preorderTxt",
                    modifier = Modifier
                        .background(YM.cool, RoundedCornerShape(8.dp))
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    color = YM.accentInk, fontSize = 19.sp, fontWeight = FontWeight.Black,
                )
            }
            // Whitespace-only comments are skipped as well as null ones.
            order.comment?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(8.dp))
                Text("💬 ${order.comment}", color = YM.warn, fontSize = 15.sp)
            }
            Spacer(Modifier.height(10.dp))
            // Позиции: количество с единицей × название.
            order.items.orEmpty().forEach { item ->
                Row(
                    Modifier.padding(vertical = 4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Text("${Fmt.qtyUnit(item.qty, item.unit)} × ",
                        color = YM.accent, fontSize = 19.sp, fontWeight = FontWeight.Black)
                    // A null item name is shown as a dash so the row keeps its layout.
                    Text(item.name ?: "—", modifier = Modifier.weight(1f),
                        color = YM.text, fontSize = 19.sp)
                }
                // Модификаторы и состав позиции.
                ItemExtras(
                    item,
                    false,
                    Modifier.padding(start = 12.dp, bottom = 4.dp),
                )
            }

            Spacer(Modifier.height(14.dp))
            // Кнопки действий; «Начал сборку» — только пока сборка не начата.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Once picking has started this button is not composed, and only «СОБРАН» is left
                // in the row.
                if (!started) {
                    // The busy check is repeated inside onClick because enabled reflects the state
                    // at the last composition, and a fast second tap can arrive before
                    // recomposition.
                    BigButton(
                        if (busyIds.value.contains(order.id)) "…" else "Начал сборку",
                        Modifier.weight(1f), YM.cool, YM.accentInk,
                        enabled = !busyIds.value.contains(order.id),
                        onClick = {
                            val id = order.id
                            if (busyIds.value.contains(id)) return@BigButton
                            busyIds.value = busyIds.value + id
                            scope.launch {
                                // On success, offline is cleared and the id is added to the local
                                // started set before markStartAcked runs.
                                Api.pickerStart(id)
                                    .onSuccess {
                                        offline.value = false
                                        startedLocal.value = withStarted(startedLocal.value, setOf(id))
                                        markStartAcked(err, startedAck, id)
                                    }
                                    .onFailure {
                                        err.value = "Сеть: ${it.message}"
                                        offline.value = true
                                        // Even on failure the order is marked started locally. The
                                        // lambdas passed to queuePickerStart read the array
                                        // slots when they are invoked, so they see values changed
                                        // after this point.
                                        startedLocal.value = withStarted(startedLocal.value, setOf(id))
                                        queuePickerStart(
                                            err, startedAck, id,
                                            sessionOf = { reloadSeq[0] },
                                            restoredFromCache = { restoredFromCache[0] },
                                            baselineSessionSet = { baseline[0] },
                                        )
                                    }
                                // Runs after whichever branch handled the result, which re-enables
                                // both buttons for this order.
                                busyIds.value = busyIds.value - id
                            }
                        },
                    )
                }
                BigButton(
                    if (busyIds.value.contains(order.id)) "…" else "СОБРАН",
                    Modifier.weight(1f), YM.ok, YM.accentInk,
                    enabled = !busyIds.value.contains(order.id),
                    68,
                    onClick = {
                        val id = order.id
                        if (busyIds.value.contains(id)) return@BigButton
                        busyIds.value = busyIds.value + id
                        scope.launch {
                            Api.setStatus(id, "done")
                                .onSuccess {
                                    offline.value = false
                                    // Собранный заказ сразу убираем из списка.
                                    orders.value = withoutOrder(orders.value, id)
                                    offline.value = false
                                    // prune gets the started set while it still contains this id,
                                    // because the next line removes the id.
                                    StartedTimerRepo(context).prune(startedLocal.value, commit = true)
                                    // Убираем заказ из локального «взяты».
                                    startedLocal.value = withoutStarted(startedLocal.value, id)
                                    startedAck.value = ackGone(startedAck.value, id)
                                    // Перечитываем снимок с сервера.
                                    err.value = null
                                    // Increments the shared counter and keeps the new value as
                                    // this reload's session. If another reload bumps the counter
                                    // from 5 to 6 before this response arrives, this result is
                                    // discarded.
                                    val sess = ++reloadSeq[0]
                                    loading.value = true; loadErr.value = null
                                    // The reload runs in its own coroutine, so the busy flag below
                                    // is cleared without waiting for the snapshot.
                                    scope.launch {
                                        Api.pickerOrders().onSuccess { snap ->
                                            if (reloadSeq[0] != sess) return@onSuccess
                                            // The started map is cached on this line, and
                                            // applySnapshot gets a storeCache lambda that does
                                            // nothing.
                                            StartedTimerRepo(context).write(pickerCacheKey, snapStarted(snap.startedById))
                                            applySnapshot(snap, offline, storeCache = { _ -> },
                                                known, orders, startedLocal, isAcked(startedAck))
                                        }.onFailure { err.value = "Готово уехало ✓, но обновить экран не вышло: ${it.message}"
                                            staleAt.value = System.currentTimeMillis() }
                                        // The loading flag is cleared and the sync time is stamped
                                        // only by the latest reload, whatever its result. A
                                        // superseded reload leaves both to the newer one.
                                        if (reloadSeq[0] == sess) {
                                            loading.value = false
                                            lastSync.value = System.currentTimeMillis()
                                        }
                                    }
                                }
                                .onFailure {
                                    // On failure nothing local has changed, so the order stays in
                                    // the list and can be marked ready again.
                                    err.value = "Не ушло (сеть): ${it.message}"
                                    offline.value = true
                                }
                            // Cleared once setStatus resolves, before the nested snapshot reload
                            // finishes.
                            busyIds.value = busyIds.value - id
                        }
                    },
                )
            }
        }
    }
}

/** Тело карточки заказа (см. [PickerOrderCard]); вызывается из [PickerItemContent] внутри Card. */
@Composable
fun pickerCardContent(
    order: PickerOrder, now: Long, started: Boolean, busyIds: MutableState<Set<Int>>,
    scope: kotlinx.coroutines.CoroutineScope, offline: MutableState<Boolean>,
    startedLocal: MutableState<Set<Int>>, err: MutableState<String?>, startedAck: MutableState<Set<Int>>,
    reloadSeq: IntArray, restoredFromCache: BooleanArray, baseline: BooleanArray,
    context: android.content.Context, onLogout: () -> Unit, loading: MutableState<Boolean>,
    loadErr: MutableState<String?>, staleAt: MutableState<Long?>, lastSync: MutableState<Long?>,
    known: MutableState<Set<Int>>, orders: MutableState<List<PickerOrder>>, pickerCacheKey: String,
) = PickerOrderCard(
    order, now, started, busyIds, scope, offline, startedLocal, err, startedAck, reloadSeq,
    restoredFromCache, baseline, context, onLogout, loading, loadErr, staleAt, lastSync, known,
    orders, pickerCacheKey,
).body()

/** Локально «взятые» заказы вместе с только что взятыми [ids]. */
fun withStarted(started: Set<Int>, ids: Set<Int>): Set<Int> = started + ids

/** Сервер принял взятие: ошибку гасим, заказ отмечаем подтверждённым. */
fun markStartAcked(err: MutableState<String?>, startedAck: MutableState<Set<Int>>, id: Int) {
    err.value = null
    startedAck.value = startedAck.value + id
}

/**
 * Взятие не ушло: ставим его в Outbox, он отправит его, когда связь вернётся; до тех пор заказ
 * числится «взятым» локально.
 */
@Suppress("UNUSED_PARAMETER")
fun queuePickerStart(
    err: MutableState<String?>, startedAck: MutableState<Set<Int>>, id: Int,
    sessionOf: () -> Int, restoredFromCache: () -> Boolean, baselineSessionSet: () -> Boolean,
) = Outbox.addPickerStart(id)

/** Список без заказа [id]. */
fun withoutOrder(orders: List<PickerOrder>, id: Int): List<PickerOrder> = orders.filter { it.id != id }

/** Локально «взятые» без [id]. */
fun withoutStarted(started: Set<Int>, id: Int): Set<Int> = started - id

/** Подтверждённые сервером взятия без [id]. */
fun ackGone(acked: Set<Int>, id: Int): Set<Int> = acked - id

/** Время начала сборки (assembling_at) по id для начатых заказов снимка. */
val List<PickerOrder>.startedById: Map<Int, String>
    get() = mapNotNull { o -> o.assemblingAt?.let { o.id to it } }.toMap()

/** Время начала сборки в мс по id; неразобранное время пропускаем. */
fun snapStarted(byId: Map<Int, String>): Map<Int, Long> =
    byId.mapNotNull { (id, at) -> Fmt.parseServer(at)?.let { id to it.time } }.toMap()

/** Проверка «взятие подтверждено сервером» по текущему набору [startedAck]. */
fun isAcked(startedAck: MutableState<Set<Int>>): (Int) -> Boolean = { it in startedAck.value }

/**
 * Показывает снимок с сервера, как reload: связь есть, id снимка известны, заказы с «собран» в
 * Outbox скрыты; локальная отметка «взято» живёт, пока взятие ждёт отправки или подтверждено.
 * [storeCache] получает снимок в JSON.
 */
fun applySnapshot(
    snap: List<PickerOrder>, offline: MutableState<Boolean>, storeCache: (String) -> Unit,
    known: MutableState<Set<Int>>, orders: MutableState<List<PickerOrder>>,
    startedLocal: MutableState<Set<Int>>, acked: (Int) -> Boolean,
) {
    offline.value = false
    known.value = snap.map { it.id }.toSet()
    orders.value = snap.filter { Outbox.pendingStatus(it.id) != "done" }
    startedLocal.value = startedLocal.value.filter { acked(it) || Outbox.hasPending("picker_start", it) }.toSet()
    storeCache(Api.gson.toJson(snap))
}
