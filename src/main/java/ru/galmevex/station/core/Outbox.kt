/*
 * Keeps a queue of station actions that have not reached the server yet, stores it in the cache,
 * and sends the actions one at a time from the head. The add helpers build an Act. add() removes
 * duplicate and opposing entries, stamps the station login and monotonic time, and appends the
 * Act. Then save() writes the whole list and updates pending. flush() works through the queue
 * under a mutex: it drops foreign or expired actions, removes sent or refused ones, and on
 * retryable failures stops and sets a backoff deadline that due() checks. init() reloads the list,
 * and resetSession() clears the shown refusal state and the backoff.
 */
package ru.galmevex.station.core

import android.os.SystemClock
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.sync.Mutex
import ru.galmevex.station.net.Api
import ru.galmevex.station.net.ApiResult

/**
 * Исходящая очередь станции: нажатия, которые ещё не дошли до сервера.
 * Хранится в кэше и переживает перезапуск. Каждое действие помечено логином
 * станции — действия другой станции не отправляются. Отправка идёт по одному
 * с головы очереди; при сбоях сервера или сети — повтор с отсрочкой.
 */
object Outbox {
    /**
     * kind picks the Api call in flush(), and st is the login stamped by add(); mono is transient,
     * so it is not written with the other fields and is 0 after a reload, which makes flush() fall
     * back to the wall-clock at.
     */
    class Act(
        var kind: String = "",      // item_ready | status | stop | item_unready | reopen | picker_start
        var id: Int = 0,
        var arg: String? = null,
        var at: Long = 0,
        var st: String? = null,
        var ids: List<Int>? = null,   // позиции для статуса
    ) { @Transient var mono = 0L }  // монотонное время постановки (NTP-сдвиг не продлит жизнь)

    /**
     * List order is send order: flush() always takes items.first().
     */
    private val items = mutableListOf<Act>()
    /**
     * Set to items.size by init() and every save(), so observers see the queue length.
     */
    val pending = mutableStateOf(0)
    val lastRejected = mutableStateOf<String?>(null)   // текст последнего отказа
    val itemMarksOff = mutableStateOf(false)           // сервер отверг отметку позиции (422)

    /**
     * Deadline on the elapsedRealtime clock; 0 means flush may run now.
     */
    private var retryAt = 0L
    /**
     * Counts consecutive retryable failures; success, a refusal, expiry or rotation reset it.
     */
    private var failStreak = 0
    /**
     * 3 * 3,600,000 = 10,800,000 ms.
     */
    private const val TTL_MS = 3 * 3600_000L     // 3 часа

    fun init() {
        items.clear()
        // A missing or blank blob, or one that fails to parse, leaves the queue empty.
        Cache.get(KEY)?.first?.takeIf { it.isNotBlank() }?.let { blob ->
            try { items.addAll(OutboxFile.parse(blob)) } catch (e: Exception) {}
        }
        pending.value = items.size
    }

    private fun save(sync: Boolean = true) {
        Cache.put(KEY, Api.gson.toJson(items), sync)
        pending.value = items.size
    }

    /** убирает из очереди действия с тем же видом, id и аргументом */
    fun drop(kind: String, id: Int, arg: String?): Boolean {
        // Matches the exact triple, so a null arg matches only a null arg.
        val removed = items.removeAll { it.kind == kind && it.id == id && it.arg == arg }
        if (removed) save()
        return removed
    }

    /**
     * An empty itemIds list is stored as null.
     */
    fun addStatus(orderId: Int, status: String, itemIds: List<Int>? = null) = add(Act("status", orderId, status, System.currentTimeMillis(), ids = itemIds?.takeIf { it.isNotEmpty() }))
    fun addPickerStart(orderId: Int) = add(Act("picker_start", orderId, at = System.currentTimeMillis()))
    fun addStop(productId: Int, stop: Boolean) = add(Act("stop", productId, if (stop) "1" else "0", System.currentTimeMillis()))
    fun addItemReady(orderId: Int, itemId: Int) = add(Act("item_ready", orderId, itemId.toString(), System.currentTimeMillis()))
    fun addReopen(orderId: Int) = add(Act("reopen", orderId, at = System.currentTimeMillis()))
    fun addItemUnready(orderId: Int, itemId: Int) = add(Act("item_unready", orderId, itemId.toString(), System.currentTimeMillis()))

    // позиции заказа, чьи отметки готовности ещё ждут отправки
    fun pendingItemReady(orderId: Int): Set<Int> =
        items.filter { it.kind == "item_ready" && it.id == orderId }
            .mapNotNull { it.arg?.toIntOrNull() }.toSet()
    /**
     * Only a hint for callers; flush() repeats both checks itself.
     */
    fun due(): Boolean = items.isNotEmpty() && SystemClock.elapsedRealtime() >= retryAt

    private fun add(a: Act) {
        // Example: status(5,"ready") twice keeps one entry, but status(5,"ready") and
        // status(5,"done") both stay.
        items.removeAll { it.kind == a.kind && it.id == a.id && it.arg == a.arg }  // последнее действие побеждает
        // пара отметка/снятие гасит друг друга до отправки
        if (a.kind == "item_unready" || a.kind == "item_ready") {
            val opp = if (a.kind == "item_unready") "item_ready" else "item_unready"
            // Example: item_ready(7,"12") then item_unready(7,"12") removes the queued item_ready
            // and queues only item_unready.
            items.removeAll { it.kind == opp && it.id == a.id && it.arg == a.arg }
        }
        if (a.kind == "reopen")   // возврат в работу поглощает ждущие отметки и статусы заказа
            // item_unready, stop and picker_start for the order survive a reopen.
            items.removeAll { (it.kind == "item_ready" || it.kind == "status") && it.id == a.id }
        // метка станции ставится при постановке и больше не меняется
        if (a.st == null) a.st = Prefs.stationLogin
        a.mono = SystemClock.elapsedRealtime()
        items.add(a); save()
    }

    fun hasPending(kind: String, id: Int): Boolean = items.any { it.kind == kind && it.id == id }

    /**
     * Appends go to the end, so the last match is the newest status.
     */
    fun pendingStatus(orderId: Int): String? =
        items.lastOrNull { it.kind == "status" && it.id == orderId }?.arg

    /**
     * flush() uses tryLock, so a second caller returns false at once instead of waiting.
     */
    private val flushLock = Mutex()   // одна отправка за раз

    suspend fun flush(): Boolean {
        if (items.isEmpty()) return false
        if (SystemClock.elapsedRealtime() < retryAt) return false
        if (!flushLock.tryLock()) return false
        try {
        var changed = false
        while (items.isNotEmpty()) {
            val a = items.first()
            val station = Prefs.stationLogin
            // Case-insensitive; if either login is null the action is sent.
            if (a.st != null && station != null && !a.st.equals(station, true)) {
                lastRejected.value = "нажатие сделано на другой станции"
                items.remove(a); save(false); changed = true; continue
            }
            // Example: queued with mono 1,000 and elapsed now 10,801,001 gives age 10,800,001,
            // which exceeds TTL_MS. A reloaded act with at ≤ 0 has age 0 and never expires.
            val age = if (a.mono > 0) SystemClock.elapsedRealtime() - a.mono
                      else if (a.at <= 0) 0L else System.currentTimeMillis() - a.at
            if (age > TTL_MS) {
                lastRejected.value = "нажатие ждало связи больше 3 часов"
                items.remove(a); save(false); failStreak = 0; changed = true; continue  // дальше ещё могут быть целые
            }
            val r = when (a.kind) {
                "item_ready" -> Api.itemReady(a.id, a.arg?.toIntOrNull() ?: 0)
                "item_unready" -> Api.itemUnready(a.id, a.arg?.toIntOrNull() ?: 0)
                "reopen" -> Api.reopen(a.id)
                "status" -> Api.setStatus(a.id, a.arg ?: "ready", a.ids)
                "stop" -> Api.setStop(a.id, a.arg == "1")
                "picker_start" -> Api.pickerStart(a.id)
                else -> { items.remove(a); save(false); continue }
            }
            when (r) {
                is ApiResult.Ok -> {
                    items.remove(a); save(false); changed = true; failStreak = 0; retryAt = 0
                }
                is ApiResult.Fail -> {
                    // Retryable outcomes leave the action at the head; anything else is treated as
                    // a final refusal below.
                    if (r.code >= 500 || r.code == 429 || r.code == 401 || r.code == 0 || r.code == 408 ||
                        r.message == "Сервер ответил неразборчиво" || r.message == "Пустой ответ сервера") {
                        failStreak++
                        val backoff = (3000L shl minOf(failStreak, 5)).coerceAtMost(60_000)  // 6с→60с
                        // The server's retryAfterSec counts only up to 60 s and only when longer
                        // than the backoff.
                        retryAt = SystemClock.elapsedRealtime() + maxOf(backoff, minOf(r.retryAfterSec, 60) * 1000L)
                        // действие, на котором сервер раз за разом падает с 5xx, уходит в конец очереди,
                        // если других действий по тому же id в очереди нет
                        if (r.code >= 500 && failStreak >= MAX_SERVER_FAILS && items.size > 1 && items.first() === a &&
                            items.none { it !== a && it.id == a.id }) {
                            // Rotation clears the streak and the deadline, so the loop goes
                            // straight on to the next action in this same call.
                            items.remove(a); items.add(a)
                            save(false); failStreak = 0; retryAt = 0; continue
                        }
                        if (changed) save()
                        return changed
                    }
                    // прочие отказы: действие снимается, текст отказа показывается
                    failStreak = 0; retryAt = 0
                    val rejectedText = when {
                        // A refused "done" status gets its own wording, and other statuses get a
                        // general status wording.
                        a.kind == "status" && a.arg == "done" -> Api.pickerDoneRefusal(r)
                        a.kind == "status" -> Api.statusRefusal(r)
                        r.code == 409 || r.code == 422 -> {
                            // 409 and 422 are dropped silently; only a 422 on item_ready raises
                            // itemMarksOff.
                            if (a.kind == "item_ready" && r.code == 422) itemMarksOff.value = true
                            null
                        }
                        else -> Api.userText(r)
                    }
                    if (rejectedText != null) lastRejected.value = rejectedText
                    items.remove(a); save(false); changed = true
                }
                is ApiResult.Offline -> {
                    // Offline sets no backoff, so the next flush() may retry at once.
                    if (changed) save(); return changed
                }
                else -> {}
            }
        }
        if (changed) save()
        return changed
        } finally {
            flushLock.unlock()
        }
    }

    fun clear() { items.clear(); save() }

    /** убирает действия, помеченные другой станцией */
    fun dropForeign(login: String?) {
        // What counts as foreign is decided by OutboxFile.isForeign; a blank login removes
        // nothing.
        if (login.isNullOrBlank()) return
        if (items.removeAll { OutboxFile.isForeign(it.st, login) }) save()
    }

    /**
     * Leaves the queue itself untouched.
     */
    fun resetSession() {
        lastRejected.value = null
        itemMarksOff.value = false
        failStreak = 0; retryAt = 0
    }

    private const val KEY = "outbox"
    private const val MAX_SERVER_FAILS = 8   // после стольких 5xx подряд действие уходит в конец очереди
}
