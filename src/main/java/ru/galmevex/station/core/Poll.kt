/*
 * Runs screen refresh loops that are tied to the lifecycle. rememberPolling calls load once when
 * the screen is started and then repeats poller.sleep() and poller.shouldReload() before each
 * later reload. rememberTicker keeps a recomposing timestamp that combines the device clock with
 * Api.serverOffsetMs.
 */
package ru.galmevex.station.core

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException
import ru.galmevex.station.net.Api

/**
 * Общий цикл опроса для экранов; решение о перезагрузке принимает {@link Poller}.
 *
 * [intervalMs] — интервал опроса для Poller.
 * [load] получает firstEver — ещё ни разу не грузили.
 *
 * Цикл работает внутри repeatOnLifecycle(STARTED), т.е. только пока экран
 * активен. Ошибки load записываются в Crash и не прерывают цикл; отмена
 * корутины пробрасывается дальше.
 */
@Composable
fun rememberPolling(intervalMs: Long = 3_000, load: suspend (firstEver: Boolean) -> Unit) {
    // The poller and the firstEver flag are remembered, so they survive recompositions and
    // lifecycle restarts of the loop below.
    val poller = remember { Poller(intervalMs) }
    val owner = LocalLifecycleOwner.current
    val firstEver = remember { mutableStateOf(true) }
    LaunchedEffect(owner) {
        // Each STARTED period reruns this block from the top. After the screen returns from the
        // background, load runs straight away with false, without waiting for the poller.
        owner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            try {
                load(firstEver.value)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Crash.note(e)
            }
            // This is cleared even when the first load throws, so a failed first attempt still
            // counts as "loaded once".
            firstEver.value = false
            // markFull() is called after every unconditional load, so the poller learns that a
            // full load has just happened.
            poller.markFull()
            while (true) {
                poller.sleep()
                try {
                    // load runs only when the poller agrees after each sleep. Otherwise the loop
                    // just sleeps again.
                    if (poller.shouldReload()) load(false)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Crash.note(e)
                }
            }
        }
    }
}

/** Тик каждые periodMs, пока экран в STARTED. Возвращает время с поправкой
 *  на серверное смещение, а не просто часы устройства. */
@Composable
fun rememberTicker(periodMs: Long = 15_000): Long {
    // The initial value is computed only once, at first composition. Later values come from the
    // loop.
    val now = remember { mutableStateOf(System.currentTimeMillis() + Api.serverOffsetMs) }
    val owner = LocalLifecycleOwner.current
    // Keying on periodMs restarts the loop when the period changes, so the new interval takes
    // effect immediately.
    LaunchedEffect(owner, periodMs) {
        owner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (true) {
                // Api.serverOffsetMs is read again on each tick, so a changed offset shows up at
                // the next tick at the latest.
                now.value = System.currentTimeMillis() + Api.serverOffsetMs
                delay(periodMs)
            }
        }
    }
    // Reading the state here subscribes the caller, so every tick causes it to recompose.
    return now.value
}
