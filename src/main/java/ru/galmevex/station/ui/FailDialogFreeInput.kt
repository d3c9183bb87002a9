/*
 * Stores the typed text in the shared state, cutting it to its first 200 characters.
 */
package ru.galmevex.station.ui

import androidx.compose.runtime.MutableState
import ru.galmevex.station.core.CourierActions

internal class FailDialogFreeInput(
    private val free: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        free.value = it.take(CourierActions.REASON_MAX)
    }
}
