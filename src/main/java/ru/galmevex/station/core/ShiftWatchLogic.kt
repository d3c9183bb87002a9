/*
 * Pure decision rules for the shift watcher with no Android types: which order ids should ring,
 * which station roles qualify, and the timing of repeats and courier polling. toRing joins ids
 * missing from the baseline with ids whose flag went from false to true. For example, baseline
 * {1,2}, prev {2:false} and snap {2:true,3:false} give {3} plus {2}.
 */
package ru.galmevex.station.core

/**
 * Логика «сторожа смены» без Android: какие id поднимать в сигнал, какие роли рабочие
 * и как часто повторять неподтверждённый сигнал.
 */
object ShiftWatchLogic {
    /** Роли станции, для которых работает сигнал «на смене». Курьер сюда не входит. */
    private val WORK_ROLES = setOf("kitchen", "bar", "picker")
    /**
     * A null type gives false, because null is not in the set.
     */
    fun isWorkRole(type: String?) = type?.trim()?.lowercase() in WORK_ROLES

    /** id для сигнала: новые относительно baseline и те, у которых флаг напоминания
     *  сменился с false на true. */
    fun toRing(baseline: Set<Int>, prev: Map<Int, Boolean>, snap: Map<Int, Boolean>): Set<Int> =
        (snap.keys - baseline) + snap.filter { it.value && prev[it.key] == false }.keys

    /** Кандидаты, которые в снимке всё ещё требуют напоминания. */
    fun stillWaiting(snap: Map<Int, Boolean>, candidates: Set<Int>): Set<Int> =
        candidates.filter { snap[it] == true }.toSet()

    /** Тик поллера. */
    const val TICK_MS = 15_000L
    /**
     * repeatInterval returns this for repeat counts 0 through 19.
     */
    const val REPEAT_MS = 30_000L                       // частый интервал
    const val REPEAT_FAST_COUNT = 20                    // после ~10 мин (20 × 30 с)
    /**
     * From the 20th repeat on, the interval is 5 minutes.
     */
    const val REPEAT_SLOW_MS = 5 * 60_000L              // дальше — редко, пока не подтвердят

    /** Через сколько повторять неподтверждённый id после [repeats] повторов. */
    fun repeatInterval(repeats: Int): Long = if (repeats < REPEAT_FAST_COUNT) REPEAT_MS else REPEAT_SLOW_MS

    /** Интервал курьерского сигнала (= REPEAT_SLOW_MS). */
    const val COURIER_DASH_MS = REPEAT_SLOW_MS

    /**
     * Courier polling is slower than the station TICK_MS of 15 s.
     */
    const val COURIER_TICK_MS = 30_000L
    /**
     * Own orders are fetched on ticks 0, 3, 6 and so on, which is about every 90 s at the 30 s
     * tick.
     */
    const val COURIER_MINE_EVERY = 3

    /** Свои заказы курьера запрашиваются на тиках, кратных COURIER_MINE_EVERY (включая нулевой). */
    fun courierMineDue(tick: Int) = tick % COURIER_MINE_EVERY == 0
}
