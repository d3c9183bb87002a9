/*
 * Stores the time of each pointer event in lastTouch, using the monotonic elapsedRealtime clock.
 */
package ru.galmevex.station.ui

import android.os.SystemClock
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

internal suspend fun AwaitPointerEventScope.trackKioskTouches(lastTouch: MutableState<Long>) {
    while (true) {
        // The Initial pass sees each event before child elements can handle or consume it.
        awaitPointerEvent(PointerEventPass.Initial)
        lastTouch.value = SystemClock.elapsedRealtime()
    }
}
