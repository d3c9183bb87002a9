/*
 * Text-field callback that stores each typed login value in shared state.
 */
package ru.galmevex.station.ui

import androidx.compose.runtime.MutableState

internal class StaffGateLoginChange(
    private val login: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) { login.value = it }
}
