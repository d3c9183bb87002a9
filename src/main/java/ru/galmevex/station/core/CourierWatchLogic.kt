/*
 * Decides on each polling tick whether to fetch the free and own order lists, which new order
 * numbers to announce, and the notification text for them.
 */
package ru.galmevex.station.core

/**
 * Чистая логика опроса заказов курьера, без Android.
 */
object CourierWatchLogic {

    /**
     * Решает, что загружать на этом тике.
     * Без pulse свободные грузим всегда, свои — если их нет или пришёл их срок.
     * Если pulse не сменился, оба списка есть и пропусков подряд меньше 5 — тик пропускаем.
     */
    fun plan(
        pulse: String?,
        lastPulse: String?,
        haveFree: Boolean,
        haveMine: Boolean,
        skips: Int,
        tick: Int = 0,
    ): Plan {
        // Without a pulse the free list always loads, and the own list loads when it is missing or
        // when ShiftWatchLogic.courierMineDue allows it for this tick.
        if (pulse == null) return Plan(skip = false, loadFree = true, loadMine = !haveMine || ShiftWatchLogic.courierMineDue(tick))
        // With pulse equal to lastPulse, both lists present and skips at 4, the tick is skipped;
        // at skips 5 both lists load again, so the caller must count consecutive skips.
        val skip = pulse == lastPulse && haveFree && haveMine && skips < 5
        return Plan(skip = skip, loadFree = !skip, loadMine = !skip)
    }

    /**
     * Номера, о которых нужно сообщить: новые относительно известных, кроме своих.
     * Без известных (первый опрос) не сообщаем ни о чём.
     */
    fun toRing(known: Set<Int>?, now: Set<Int>, own: Set<Int> = emptySet()): Set<Int> = if (known == null) emptySet() else (now - known - own)

    /** Текст уведомления о готовых заказах. */
    fun text(numbers: List<Int>): String =
        when (numbers.size) {
            0 -> ""
            1 -> "Заказ №${numbers[0]} готов - забрать"
            else -> "Готовы заказы ${numbers.joinToString(", ") { "№$it" }} - забрать"
        }

    data class Plan(
        val skip: Boolean,
        /** Загружать список свободных заказов. */
        val loadFree: Boolean,
        /** Загружать свои заказы. */
        val loadMine: Boolean,
    )
}
