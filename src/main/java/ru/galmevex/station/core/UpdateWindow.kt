/*
 * Decides whether an update may be installed now with a process restart. mayRestart needs all
 * three conditions: the app is idle, the hour is in the night window, and QUIET_MS has passed
 * since the last touch. The caller passes in the hour, so it decides which clock and zone apply.
 */
package ru.galmevex.station.core

/**
 * Окно авто-установки обновления — чистая логика, чтобы покрыть тестами.
 *
 * Установка перезапускает процесс, поэтому рестарт разрешён только в ночном окне,
 * когда приложение простаивает и с последнего касания прошло не меньше [QUIET_MS].
 */
object UpdateWindow {
    /** Ночное окно: с [NIGHT_FROM_HOUR] включительно до [NIGHT_TO_HOUR] исключительно. */
    const val NIGHT_FROM_HOUR = 3
    /**
     * The end hour is exclusive, so the window is hours 3 and 4, that is 03:00 through 04:59.
     */
    const val NIGHT_TO_HOUR = 5

    /** Сколько должно пройти без касаний перед рестартом. */
    const val QUIET_MS = 10 * 60_000L

    /**
     * Можно ли прямо сейчас ставить обновление и рестартовать.
     * [idle] — приложение простаивает;
     * [sinceLastTouchMs] — сколько прошло с последнего взаимодействия.
     */
    fun mayRestart(idle: Boolean, hourOfDay: Int, sinceLastTouchMs: Long): Boolean =
        idle && inNightWindow(hourOfDay) && sinceLastTouchMs >= QUIET_MS

    /**
     * Example: hour 4 gives true, while hour 5 and hour 2 give false.
     */
    fun inNightWindow(hourOfDay: Int): Boolean = hourOfDay in NIGHT_FROM_HOUR until NIGHT_TO_HOUR
}
