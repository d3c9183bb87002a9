/*
 * Decides on each polling tick whether the station screen should reload, combining a periodic full
 * reload, a cheap pulse request and the outbox queue. A caller alternates shouldReload() and
 * sleep(). All state is in the instance fields, so calls must not overlap. Failed pulses can open
 * a pause window in which shouldReload() returns false without contacting the server.
 */
package ru.galmevex.station.core

import android.os.SystemClock
import kotlinx.coroutines.delay
import ru.galmevex.station.net.Api
import ru.galmevex.station.net.ApiResult

class Poller(private val intervalMs: Long = 3_000, private val fullEveryMs: Long = 60_000) {
    private var lastPulse: String? = null
    private var lastFull = 0L
    private var lastPulseOk = true
    private var pausedUntil = 0L

    /** Нужна ли перезагрузка: сменился пульс, подошло время полной перезагрузки или связь восстановилась. */
    suspend fun shouldReload(): Boolean {
        val now = SystemClock.elapsedRealtime()
        if (now < pausedUntil) return false
        // The full reload is checked first. Because lastFull starts at 0, the first call returns
        // true once uptime exceeds fullEveryMs.
        if (now - lastFull > fullEveryMs) { lastFull = now; return true }
        return when (val r = Api.pulse()) {
            is ApiResult.Ok -> {
                val p = r.data.pulse
                // A null pulse never counts as a change and does not overwrite the remembered one.
                val changed = p != null && p != lastPulse
                if (changed) { lastPulse = p; lastFull = now }
                val recovered = !lastPulseOk
                lastPulseOk = true
                // очередь outbox тоже требует перезагрузки, не дожидаясь полной
                changed || recovered || Outbox.due()
            }
            else -> {
                if (r is ApiResult.Fail && r.code == 403) pausedUntil = now + AccessLogic.pauseAfterSec(403) * 1000L
                // This runs after the 403 rule, so a positive retry-after replaces that pause,
                // capped at 30 s.
                if (r is ApiResult.Fail && r.retryAfterSec > 0) pausedUntil = now + minOf(r.retryAfterSec, 30) * 1000L
                val wasOk = lastPulseOk
                lastPulseOk = false
                wasOk // только при переходе из ok → немедленная перезагрузка; дальше — копим фейлы до full-poll
            }
        }
    }


    suspend fun sleep() = delay(intervalMs)
    /**
     * Back-dates lastFull so the next full reload comes about 10 s later. With fullEveryMs 60 000,
     * lastFull is set 50 000 ms in the past.
     */
    fun markFull() { lastFull = SystemClock.elapsedRealtime() - fullEveryMs + 10_000 }
}
