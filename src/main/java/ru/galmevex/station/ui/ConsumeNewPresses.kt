/*
 * Swallows fresh touch-downs inside a pointer-input block so that nothing else handles them.
 */
package ru.galmevex.station.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Consume EVERY new press (any pointer) as soon as it goes down; other pointer changes are left untouched.
 */
internal suspend fun AwaitPointerEventScope.consumeNewPresses() {
    // Never returns by itself and ends only when the surrounding pointer-input coroutine is
    // cancelled.
    while (true) {
        val e = awaitPointerEvent()
        // The check matches only the down transition, so moves and releases of pointers already
        // held pass through.
        for (c in e.changes) if (c.pressed && !c.previousPressed) c.consume()
    }
}
