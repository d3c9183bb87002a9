/*
 * Top-level forms of PickerScreen's start, done and reload for PickerStartAction, PickerDoneAction
 * and ReloadPicker*: the same steps, working on the caller's MutableState holders and one-slot
 * arrays, so the caller's screen sees every change.
 */
package ru.galmevex.station.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.galmevex.station.core.Cache
import ru.galmevex.station.core.Outbox
import ru.galmevex.station.core.SessionNotice
import ru.galmevex.station.core.ShiftWatch
import ru.galmevex.station.core.Sound
import ru.galmevex.station.net.Api
import ru.galmevex.station.net.ApiResult
import ru.galmevex.station.net.PickerOrder

/**
 * Загрузка списка сборки, как reload в [PickerScreen]: отвечает только последний вызов
 * (reloadSeq[0]), звонок о новых id, кеш под [pickerCacheKey]; background — тихий опрос.
 */
suspend fun reload(
    reloadSeq: IntArray, restoredFromCache: BooleanArray, baselineApplied: BooleanArray,
    ctx: Context, onLogout: () -> Unit,
    loading: MutableState<Boolean>, offline: MutableState<Boolean>, err: MutableState<String?>,
    loadErr: MutableState<String?>, staleAt: MutableState<Long?>,
    lastSync: MutableState<Long?>,
    known: MutableState<Set<Int>>, startedAck: MutableState<Set<Int>>,
    orders: MutableState<List<PickerOrder>>,
    startedLocal: MutableState<Set<Int>>,
    pickerCacheKey: String,
    background: Boolean,
) {
    val seq = ++reloadSeq[0]
    Outbox.flush()
    val r = Api.pickerOrders()
    // Поздний ответ перезаписал бы свежие данные устаревшими.
    if (seq != reloadSeq[0]) return
    loading.value = false
    when (r) {
        is ApiResult.Ok -> {
            offline.value = false; if (err.value == loadErr.value) err.value = null; loadErr.value = null
            staleAt.value = null
            lastSync.value = System.currentTimeMillis()
            val current = r.data
            val ids = current.map { it.id }.toSet()
            // О заказах, по которым уже прозвонил ShiftWatch, не звоним повторно.
            val unknown = ids - known.value - ShiftWatch.takeRinged()
            if ((!background || restoredFromCache[0]) && baselineApplied[0] && unknown.isNotEmpty()) Sound.newOrder(ctx, true)
            baselineApplied[0] = true
            known.value = ids
            if (startedAck.value.any { it !in ids }) startedAck.value = startedAck.value.filter { it in ids }.toSet()
            orders.value = current.filter { Outbox.pendingStatus(it.id) != "done" }
            // Локальная отметка «взято» живёт, пока взятие ждёт отправки в outbox.
            startedLocal.value = startedLocal.value.filter { Outbox.hasPending("picker_start", it) }.toSet()
            withContext(Dispatchers.IO) { Cache.put(pickerCacheKey, Api.gson.toJson(current)) }
        }
        is ApiResult.Offline -> {
            offline.value = true
            staleAt.value = lastSync.value ?: staleAt.value
        }
        is ApiResult.Fail -> {
            if (r.code == 401) {
                SessionNotice.expired()
                onLogout()
                return
            }
            Api.userText(r).also { err.value = it; loadErr.value = it }
            // Сбой сервера или неразборчивый ответ считаем отсутствием связи.
            if (r.code >= 500 || r.code == 429 || r.code == 0 || r.code == 408 ||
                r.message == "Сервер ответил неразборчиво" ||
                r.message == "Пустой ответ сервера"
            ) {
                offline.value = true
                staleAt.value = lastSync.value ?: staleAt.value
            }
            if (r.code == 403) recheckRoleAfter403(ctx)
        }
    }
}

/**
 * «Начал сборку», как start в [PickerScreen]: без связи — в Outbox и локальная отметка; 409 —
 * заказ уже не ждёт сборки; иной отказ — причина и звук ошибки; онлайн — затем reload.
 */
fun start(
    scope: CoroutineScope, busyIds: MutableState<Set<Int>>, offline: MutableState<Boolean>,
    startedLocal: MutableState<Set<Int>>, err: MutableState<String?>, startedAck: MutableState<Set<Int>>,
    reloadSeq: IntArray, restoredFromCache: BooleanArray, baseline: BooleanArray, ctx: Context,
    onLogout: () -> Unit, loading: MutableState<Boolean>, loadErr: MutableState<String?>,
    staleAt: MutableState<Long?>, lastSync: MutableState<Long?>, known: MutableState<Set<Int>>,
    orders: MutableState<List<PickerOrder>>, pickerCacheKey: String, o: PickerOrder,
) {
    if (o.id in busyIds.value) return
    busyIds.value = busyIds.value + o.id
    scope.launch {
        try {
            val s = Api.sessionLostAsOffline(Api.pickerStart(o.id))
            when (s) {
                is ApiResult.Offline -> {
                    Outbox.addPickerStart(o.id)
                    offline.value = true; Sound.ok(); startedLocal.value = startedLocal.value + o.id
                }
                is ApiResult.Fail -> {
                    if (s.code != 409) {
                        err.value = "№${o.displayNumber}: ${Api.userText(s)}"
                        Sound.error()
                    } else {
                        err.value = "№${o.displayNumber}: заказ уже не ждёт сборки — список обновлён"
                    }
                }
                else -> { Sound.ok(); startedAck.value = startedAck.value + o.id }
            }
            if (s !is ApiResult.Offline) reload(reloadSeq, restoredFromCache, baseline, ctx, onLogout, loading, offline,
                err, loadErr, staleAt, lastSync, known, startedAck, orders, startedLocal, pickerCacheKey, background = false)
        } finally { busyIds.value = busyIds.value - o.id }
    }
}

/**
 * «СОБРАН», как done в [PickerScreen]: без связи — в Outbox и заказ сразу уходит из списка; отказ
 * сервера — причина и звук ошибки; онлайн — затем reload.
 */
fun done(
    scope: CoroutineScope, busyIds: MutableState<Set<Int>>, orders: MutableState<List<PickerOrder>>,
    offline: MutableState<Boolean>, err: MutableState<String?>, reloadSeq: IntArray,
    restoredFromCache: BooleanArray, baseline: BooleanArray, ctx: Context, onLogout: () -> Unit,
    loading: MutableState<Boolean>, loadErr: MutableState<String?>, staleAt: MutableState<Long?>,
    lastSync: MutableState<Long?>, known: MutableState<Set<Int>>, startedAck: MutableState<Set<Int>>,
    startedLocal: MutableState<Set<Int>>, pickerCacheKey: String, o: PickerOrder,
) {
    if (o.id in busyIds.value) return
    busyIds.value = busyIds.value + o.id
    scope.launch {
        try {
            val r = Api.sessionLostAsOffline(Api.setStatus(o.id, "done"))
            val refusal = (r as? ApiResult.Fail)?.let { Api.pickerDoneRefusal(it) }
            when {
                r is ApiResult.Offline -> {
                    Outbox.addStatus(o.id, "done")
                    orders.value = orders.value.filter { it.id != o.id }
                    offline.value = true; Sound.ok()
                }
                refusal != null -> {
                    err.value = "№${o.displayNumber}: $refusal"
                    Sound.error()
                }
                else -> Sound.ok()
            }
            if (r !is ApiResult.Offline) reload(reloadSeq, restoredFromCache, baseline, ctx, onLogout, loading, offline,
                err, loadErr, staleAt, lastSync, known, startedAck, orders, startedLocal, pickerCacheKey, background = false)
        } finally { busyIds.value = busyIds.value - o.id }
    }
}
