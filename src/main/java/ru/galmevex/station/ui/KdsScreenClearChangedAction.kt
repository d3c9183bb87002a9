/*
 * Removes one ticket's changedAt entry, as a no-argument function value.
 */
package ru.galmevex.station.ui

import androidx.compose.runtime.MutableState
import ru.galmevex.station.net.Ticket

/**
 * Drops the "changed" timestamp recorded for [ticket].
 */
internal class KdsScreenClearChangedAction(
    private val ticket: Ticket,
    private val changedAt: MutableState<Map<Int, Long>>,
) : () -> Unit {
    override fun invoke() {
        // Assigns a new map because the state holder registers only replacement. A missing id
        // leaves the entries as they were.
        changedAt.value = changedAt.value - ticket.id
    }
}
