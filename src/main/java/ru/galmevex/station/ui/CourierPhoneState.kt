/*
 * Callable object whose every invocation creates a fresh Compose string state, initially empty and
 * shared with no other caller.
 */
package ru.galmevex.station.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Телефон курьера. */
internal object CourierPhoneState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
