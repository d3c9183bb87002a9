/*
 * Awaits pointer events and ignores them until the enclosing coroutine is cancelled.
 */
package ru.galmevex.station.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/** Бесконечно ожидает события касания. */
internal suspend fun AwaitPointerEventScope.kdsScreenPointerLoop() {
    while (true) {
        awaitPointerEvent()
    }
}
