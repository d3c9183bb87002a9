/*
 * Pointer input loop that consumes each new press in this scope, so handlers that respect
 * consumption ignore taps.
 */
package ru.galmevex.station.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Бесконечно ждёт событий указателя и поглощает каждое новое нажатие,
// чтобы оно не обрабатывалось дальше.
internal suspend fun AwaitPointerEventScope.cashSheetPressGuard() {
    // The loop has no exit of its own; it ends only when the surrounding coroutine is cancelled.
    while (true) {
        val event = awaitPointerEvent()
        event.changes.forEach { change ->
            if (change.pressed && !change.previousPressed) {
                change.consume()
            }
        }
    }
}
