/*
 * Invoking this object creates a separate Compose string state starting empty, so separate callers
 * never see each other's edits.
 */
package ru.galmevex.station.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Логин станции.
 */
internal object StationLoginState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
