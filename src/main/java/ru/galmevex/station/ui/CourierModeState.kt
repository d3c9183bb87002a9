/*
 * Each invocation of this callable object builds a new, unshared Compose state that starts at
 * false.
 */
package ru.galmevex.station.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object CourierModeState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
