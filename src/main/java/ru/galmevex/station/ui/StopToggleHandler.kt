/*
 * Handles one stop item being switched on or off. The item's id stays in busyStop from the tap
 * until the request ends, so repeated taps are ignored meanwhile. Any queued outbox entries for
 * the item are dropped before the change is sent. If the result is offline, or the failure is
 * transient and something had been queued, the change is queued again and the list is updated
 * locally. The list is then reloaded and any message is restored.
 */
package ru.galmevex.station.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.galmevex.station.core.Outbox
import ru.galmevex.station.core.Sound
import ru.galmevex.station.net.Api
import ru.galmevex.station.net.ApiResult
import ru.galmevex.station.net.StopItem

internal class StopToggleHandler(
    private val p: StopItem,
    private val scope: CoroutineScope,
    private val busyStop: MutableState<Set<Int>>,
    private val items: MutableState<List<StopItem>>,
    private val err: MutableState<String?>,
    private val loadSeq: IntArray,
    private val loading: MutableState<Boolean>,
) : Function1<Boolean, Unit> {
    override fun invoke(on: Boolean) {
        if (p.id in busyStop.value) return
    
    busyStop.value = busyStop.value + p.id
    /* Снимаем из очереди отложенные переключения этого блюда; hadQueued — было ли что снимать. */
    val hadQueued = Outbox.drop("stop", p.id, "1") or Outbox.drop("stop", p.id, "0")
    scope.launch {
        try {
            val result = Api.sessionLostAsOffline(
                Api.setStop(p.id, on))
            var msg: String? = null
            when (result) {
                is ApiResult.Ok -> Sound.ok()
                is ApiResult.Offline -> {
                    Outbox.addStop(p.id, on)
                    Sound.ok()
                    // Replaces the item with a new StopItem carrying the requested flag.
                    items.value = items.value.map { if (it.id == p.id) StopItem().also { f -> f.id = it.id; f.name = it.name; f.stopped = on } else it }
                }
                is ApiResult.Fail -> {
                    msg = Api.userText(result)
                    // For example, code 503 or 429 counts as transient, but 404 does not.
                    val transient = result.code >= 500 || result.code == 429 ||
                        result.code == 0 || result.code == 408 ||
                        result.message == "Сервер ответил неразборчиво" ||
                        result.message == "Пустой ответ сервера"
                    // If nothing had been queued, a transient failure still only plays the error
                    // sound.
                    if (hadQueued && transient) {
                        Outbox.addStop(p.id, on)
                        items.value = items.value.map { if (it.id == p.id) StopItem().also { f -> f.id = it.id; f.name = it.name; f.stopped = on } else it }
                        Sound.ok()
                        msg = "Сервер не ответил — переключение сохранено и уйдёт само"
                    } else Sound.error()
                    err.value = msg
                }
            }
            loadStopList(loadSeq, items, err, loading)
            if (msg != null) {
                // Set again after the reload, so the message stays even if the reload changes err.
                err.value = msg
            }
        }
        finally {
            busyStop.value = busyStop.value - p.id
        }
    }}
}
