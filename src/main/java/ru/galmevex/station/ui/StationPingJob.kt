/*
 * Times a single Api.pulse call and turns its result into one status string in resultState. It
 * clears checkingState before calling Updater.check, so the checking indicator ends while update
 * work may still be running.
 */
package ru.galmevex.station.ui

import androidx.compose.runtime.MutableState
import ru.galmevex.station.core.Updater
import ru.galmevex.station.net.Api
import ru.galmevex.station.net.ApiResult

/** Проверка связи с сервером, затем поиск и загрузка обновления. */
internal class StationPingJob(
    private val resultState: MutableState<String?>,
    private val checkingState: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // dt is wall-clock time around the whole call. For example, a start of 1000 and an end of
        // 1180 give 180 ms.
        val t0 = System.currentTimeMillis()
        val r = Api.pulse()
        val dt = System.currentTimeMillis() - t0
        resultState.value = when (r) {
            is ApiResult.Ok -> "✓ Сервер отвечает, ${dt} мс"
            is ApiResult.Fail -> "✕ Сервер ответил ошибкой ${r.code}: " +
                    Api.userText(r)
            is ApiResult.Offline -> "✕ " + (
                if (r.message == Api.CLOCK_HINT) r.message
                else if (r.timedOut) "Сервер не ответил, попробуйте ещё раз"
                else "Нет связи с интернетом")
        }
        checkingState.value = false
        // Найденное обновление качаем, только если готового ещё нет.
        Updater.check()?.let { if (Updater.ready.value == null) Updater.download(it) }
    }
}
