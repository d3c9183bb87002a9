/*
 * Reads each pointer event and discards it; the loop ends only when its coroutine is cancelled.
 */
package ru.galmevex.station.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Keeps awaiting pointer events for as long as the overlay is shown.
internal suspend fun AwaitPointerEventScope.awaitDoneOverlayPointers() {
    while (true) {
        awaitPointerEvent()
    }
}
