/*
 * A reusable function object that maps a ticket to its id.
 */
package ru.galmevex.station.ui

import ru.galmevex.station.net.Ticket

internal object KdsTicketIdSelector : (Ticket) -> Any? { override fun invoke(it: Ticket) = it.id }
