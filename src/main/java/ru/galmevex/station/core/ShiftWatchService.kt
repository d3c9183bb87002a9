/*
 * Runs as a foreground service that, while the app's screen is not visible, polls the server and
 * rings for orders it has not rung for yet. onStartCommand promotes the service to the foreground,
 * checks the role and starts a single coroutine, which runs either the station loop or the courier
 * loop. Each pass of a loop takes a partial wake lock with a two-minute timeout. All snapshot
 * state lives in the loop's local variables and is cleared while the screen is visible, so the
 * first background pass afterwards only records what already exists. onDestroy cancels the
 * coroutine and scope, releases the wake lock and removes the alert.
 */
package ru.galmevex.station.core

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import androidx.core.app.ServiceCompat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.galmevex.station.net.Api
import ru.galmevex.station.net.ApiResult
import ru.galmevex.station.net.CourierOrder

/**
 * Фоновое наблюдение за сменой. Пока экран приложения не виден,
 * периодически опрашивает сервер и звонит о новых заказах.
 */
class ShiftWatchService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var job: Job? = null
    private var wake: PowerManager.WakeLock? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Сначала пробуем с типом геолокации, если он доступен
        var elevated = false
        // A locationType of 0 skips this attempt. Otherwise the location type is OR-ed with the
        // special type, and any failure is swallowed so the plain attempt below runs instead.
        ShiftWatch.locationType(this).takeIf { it != 0 }?.let {
            try {
                ServiceCompat.startForeground(
                    this, ShiftWatch.NOTIF_ONGOING, ShiftWatch.ongoing(this),
                    ShiftWatch.specialType() or it
                )
                elevated = true
            } catch (t: Throwable) {
            }
        }
        // If the plain special type also fails, the service stops and asks not to be recreated.
        if (!elevated) {
            try {
                ServiceCompat.startForeground(
                    this, ShiftWatch.NOTIF_ONGOING, ShiftWatch.ongoing(this), ShiftWatch.specialType()
                )
            } catch (t: Throwable) {
                stopSelf()
                return START_NOT_STICKY
            }
        }
        // The role is checked only after the foreground call, so the service is promoted even when
        // it then stops at once.
        if (!ShiftWatch.enabledRole()) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        // Repeated start commands reuse a running loop instead of launching a second one.
        if (job?.isActive != true) job = scope.launch { loop() }
        return START_STICKY
    }

    override fun onDestroy() {
        job?.cancel()
        scope.cancel()
        releaseWake()
        ShiftWatch.cancelAlert(this)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    // Частичный WakeLock на время опроса, чтобы процессор не засыпал
    private fun holdWake() {
        try {
            // One lock is created lazily and stored. It is not reference-counted, so the acquire
            // made on each pass renews the timeout instead of stacking, and one release frees it.
            // If the loop stops renewing it, it expires after 120 seconds.
            val w = wake ?: ((getSystemService(Context.POWER_SERVICE) as? PowerManager)
                ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "galmevex:shift")
                ?.apply { setReferenceCounted(false) }?.also { wake = it })
            w?.acquire(120_000L)
        } catch (e: Throwable) {}
    }

    private fun releaseWake() {
        // Releases only a lock that is currently held, and ignores errors.
        try { wake?.takeIf { it.isHeld }?.release() } catch (e: Throwable) {}
    }

    private suspend fun loop() {
        if (ShiftWatch.courierMode()) { courierLoop(); return }
        var lastPulse: String? = null
        var lastSync = 0L
        var lastRing = 0L
        var repeats = 0
        // snap is the last snapshot keyed by order id, pending holds ids that were rung and still
        // wait, and seen is null until a baseline has been taken.
        var snap: Map<Int, Boolean> = emptyMap()
        var pending: Set<Int> = emptySet()
        var seen: Set<Int>? = null
        while (true) {
            if (!ShiftWatch.enabledRole()) {
                stopSelf(); return
            }
            if (ShiftWatch.screenVisible) {
                // Экран открыт: снимок сбрасывается, первый проход в фоне
                // только запомнит текущие заказы
                snap = emptyMap(); seen = null; lastPulse = null
                pending = emptySet(); repeats = 0
                releaseWake(); ShiftWatch.cancelAlert(this)
                delay(5_000L)
                continue
            }
            holdWake()
            val now = SystemClock.elapsedRealtime()
            try {
                // The outbox is flushed on the main thread before polling, and only when it
                // reports being due.
                if (Outbox.due()) withContext(Dispatchers.Main) { Outbox.flush() }
                // The pulse is null when the call fails or returns no data, and a null pulse never
                // counts as a change.
                val pulse = (Api.pulse() as? ApiResult.Ok)?.data?.pulse
                val known = seen
                // If the snapshot fails here, seen stays null and the next pass tries the baseline
                // again.
                if (known == null) {
                    // Первый проход: только запоминаем снимок, без звонка
                    ShiftWatch.snapshot()?.let { cur ->
                        seen = cur.keys
                        snap = cur
                        lastPulse = pulse
                        lastSync = now
                    }
                } else {
                    // A repeat is due only when some order still waits and the wait since the last
                    // ring has reached the interval for the current repeat count.
                    val repeatDue = pending.isNotEmpty() &&
                        now - lastRing >= ShiftWatchLogic.repeatInterval(repeats)
                    // Снимок берётся, только если пульс сдвинулся, пора
                    // повторить звонок или давно не было сверки
                    if ((pulse != null && pulse != lastPulse) || repeatDue
                        || now - lastSync > 120_000L
                    ) {
                        // Example: the pulse is unchanged, nothing waits and the last sync was 100
                        // seconds ago, so no snapshot is taken. At 121 seconds the 120-second
                        // limit forces one.
                        ShiftWatch.snapshot()?.let { cur ->
                            lastSync = now
                            // A non-null pulse is stored only after a successful snapshot, so a
                            // failed snapshot leaves the pulse change to trigger again on the next
                            // pass.
                            pulse?.let { lastPulse = it }
                            val fresh = ShiftWatchLogic.toRing(known, snap, cur)
                            // New ids join the waiting set, which is then filtered against the
                            // current snapshot.
                            pending = ShiftWatchLogic.stillWaiting(cur, pending + fresh)
                            // seen only grows, so an id that leaves and comes back is not treated
                            // as unseen.
                            seen = known + cur.keys
                            snap = cur
                            when {
                                fresh.isNotEmpty() -> {
                                    Sound.newOrder(this, true)
                                    lastRing = now; repeats = 0
                                    ShiftWatch.markRinged(fresh)
                                    ShiftWatch.showAlert(this, (pending + fresh).size)
                                }
                                // Новых нет, но прежние ещё ждут: повторный звонок
                                pending.isNotEmpty() -> if (repeatDue) {
                                    Sound.newOrder(this, true)
                                    repeats++
                                    lastRing = now
                                }
                                else -> {
                                    // Nothing waits any more, so the alert goes away and the
                                    // repeat counter starts over.
                                    ShiftWatch.cancelAlert(this); repeats = 0
                                }
                            }
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that cancelling the job ends the loop. Any other
                // error is recorded and the loop keeps polling.
                throw e
            } catch (e: Exception) {
                Crash.note(e)
            }
            delay(ShiftWatchLogic.TICK_MS)
        }
    }

    /**
     * Курьерский режим. Раз в 5 минут проверяет, открыта ли смена,
     * отправляет геопозицию и звонит о новых свободных заказах и о
     * готовых заказах курьера.
     */
    private suspend fun courierLoop() {
        // open starts as true, so a dashboard call that fails without 401 or 403 does not stop the
        // service.
        var open = true
        // lastShiftCheck holds the time of the last successful dashboard check, and 0 forces a check.
        // With 30-second passes, a check runs about every tenth pass.
        var lastShiftCheck = 0L
        var mine: List<CourierOrder>? = null
        var offers: List<CourierOrder>? = null
        var pending: Set<Int>? = null
        var lastPulse: String? = null
        var skipped = 0
        var tick = 0
        while (true) {
            if (!ShiftWatch.enabledRole()) {
                CourierGeo.shiftOpen = false
                stopSelf(); return
            }
            if (ShiftWatch.screenVisible) {
                // Снимок стирается: первый проход в фоне вернёт
                // уже виденное, и оно не зазвонит как новое
                mine = null; offers = null; lastPulse = null
                pending = null; lastShiftCheck = 0L; skipped = 0; tick = 0
                releaseWake(); ShiftWatch.cancelAlert(this)
                delay(5_000L)
                continue
            }
            holdWake()
            val now = SystemClock.elapsedRealtime()
            try {
                if (lastShiftCheck == 0L || now - lastShiftCheck >= ShiftWatchLogic.COURIER_DASH_MS) {
                    when (val d = Api.courierDashboard()) {
                        is ApiResult.Ok -> {
                            open = d.data.shift != null
                            lastShiftCheck = now
                        }
                        // Доступ отозван: служба завершается
                        is ApiResult.Fail -> if (d.code == 401 || d.code == 403) {
                            CourierGeo.shiftOpen = false
                            stopSelf(); return
                        }
                        else -> {}
                    }
                }
                if (!open) {
                    CourierGeo.shiftOpen = false
                    stopSelf(); return
                }
                CourierGeo.shiftOpen = true
                CourierGeo.send(this)
                val pulse = Api.courierPulse()
                val plan = CourierWatchLogic.plan(
                    pulse, lastPulse, offers != null, mine != null,
                    skipped, tick
                )
                if (plan.skip) {
                    skipped++
                } else {
                    skipped = 0
                    offers = (Api.courierAvailable() as? ApiResult.Ok)?.data
                    // When the active list is not needed, it counts as already loaded.
                    var loaded = !plan.loadMine
                    if (plan.loadMine) {
                        (Api.courierActive() as? ApiResult.Ok)?.data?.let {
                            mine = it
                            loaded = true
                        }
                    }
                    // Пульс запоминается, только если все нужные списки загрузились
                    lastPulse = if (offers != null && loaded) pulse else null
                }
                tick++
                val avail = offers
                val active = mine
                // Nothing is rung until both lists have been loaded at least once since the last
                // reset.
                if (avail != null && active != null) {
                    // Свободные заказы и готовые из своих: id -> номер на табло
                    val alive = LinkedHashMap<Int, Int>()
                    avail.forEach { alive[it.id] = it.displayNumber }
                    active.forEach { o ->
                        if (o.status == "ready")
                            // An id already present from the available list keeps that list's
                            // number.
                            alive.putIfAbsent(o.id, o.displayNumber)
                    }
                    val fresh = CourierWatchLogic.toRing(pending, alive.keys)
                    // pending is replaced by the current ids each time, so fresh ids are judged
                    // against the previous pass only.
                    pending = alive.keys.toSet()
                    if (fresh.isNotEmpty()) {
                        Sound.newOrder(this, true)
                        Sound.buzz(this)
                        ShiftWatch.markCourierRinged(fresh)
                        // Numbers follow the order of fresh, and ids without an entry are dropped.
                        val nums = fresh.mapNotNull(alive::get)
                        ShiftWatch.showCourierAlert(
                            this, CourierWatchLogic.text(nums)
                        )
                    } else if (alive.isEmpty()) {
                        ShiftWatch.cancelAlert(this)
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Crash.note(e)
            }
            delay(ShiftWatchLogic.COURIER_TICK_MS)
        }
    }
}
