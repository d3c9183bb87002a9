/*
 * Raises loadRev by one on each call, for example from 0 to 1.
 */
package ru.galmevex.station.ui

import androidx.compose.runtime.MutableState

internal class IncrementLoadRev(private val loadRev: MutableState<Int>) : Function0<Unit> {
    override operator fun invoke() {
        loadRev.value = loadRev.value + 1
    }
}
