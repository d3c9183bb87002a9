/*
 * Text-field callback that copies each edited password into shared state.
 */
package ru.galmevex.station.ui

import androidx.compose.runtime.MutableState

internal class StaffGatePassChange(
    private val pass: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) { pass.value = it }
}
