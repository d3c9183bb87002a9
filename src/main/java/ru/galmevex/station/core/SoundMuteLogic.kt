/*
 * Works out a temporary sound mute from a stored deadline and the current time, both passed in by
 * the caller. muted is the shared check: label and spoken return an empty string whenever it is
 * false. A deadline more than MAX_MS ahead is ignored. shiftEnd gives a deadline at SHIFT_END_HOUR
 * in the given zone.
 */
package ru.galmevex.station.core

import java.util.Calendar
import java.util.TimeZone

/**
 * Чистая логика временного отключения звука: срок заглушения, конец смены и подписи.
 * Без вызовов Android — зона и время приходят параметрами.
 */
object SoundMuteLogic {
    /** Потолок срока: заглушение дольше суток не считается действующим. */
    const val MAX_MS: Long = 24 * 60 * 60 * 1000L

    /** Час конца смены (0–23) в заданной зоне. */
    const val SHIFT_END_HOUR: Int = 5

    const val MIN15_MS = 15 * 60 * 1000L
    const val HOUR_MS = 60 * 60 * 1000L

    /** Заглушён ли сигнал в момент [nowMs]: срок ещё не вышел и не длиннее [MAX_MS]. */
    fun muted(untilMs: Long, nowMs: Long): Boolean = untilMs > nowMs && untilMs - nowMs <= MAX_MS

    /**
     * Ближайший момент [SHIFT_END_HOUR]:00 в зоне [tz] строго позже [nowMs]:
     * сегодня, а если этот час уже прошёл — на следующий календарный день.
     */
    fun shiftEnd(nowMs: Long, tz: TimeZone): Long {
        // Example: at 03:10 local the result is 05:00 the same day. At 06:00, today's 05:00 has
        // already passed, so the next line moves it to tomorrow.
        val cal = Calendar.getInstance(tz).apply {
            timeInMillis = nowMs
            set(Calendar.HOUR_OF_DAY, SHIFT_END_HOUR)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // <= also moves an exact 05:00:00.000 to the next day, so the result is always strictly
        // after nowMs.
        if (cal.timeInMillis <= nowMs) cal.add(Calendar.DAY_OF_MONTH, 1)
        return cal.timeInMillis
    }

    /**
     * Короткая подпись оставшегося срока: «37м», «4ч». Пустая строка, если сигнал
     * не заглушён. Минуты и часы округляются вверх.
     */
    fun label(untilMs: Long, nowMs: Long): String {
        if (!muted(untilMs, nowMs)) return ""
        // Rounds up to whole minutes. Example: 36 min 1 s left is 2,161,000 ms, plus 59,999 is
        // 2,220,999, divided by 60,000 gives 37, so "37м".
        val minutes = ((untilMs - nowMs + 59_999) / 60_000).coerceAtLeast(1)
        // Hours also round up: 61 minutes gives (61+59)/60 = 2, so "2ч". The MAX_MS cap keeps this
        // at 24ч or below.
        return if (minutes < 60) "${minutes}м" else "${(minutes + 59) / 60}ч"
    }

    /** Разговорная подпись для тоста: «ещё 4 ч 23 мин». */
    fun spoken(untilMs: Long, nowMs: Long): String {
        if (!muted(untilMs, nowMs)) return ""
        // Same rounding up as label. Example: 263 minutes gives h=4 and m=23, so "ещё 4 ч 23 мин".
        // Exactly 60 gives "ещё 1 ч".
        val minutes = ((untilMs - nowMs + 59_999) / 60_000).coerceAtLeast(1)
        val h = minutes / 60
        val m = minutes % 60
        return "ещё " + when {
            h == 0L -> "$m мин"
            m == 0L -> "$h ч"
            else -> "$h ч $m мин"
        }
    }

}
