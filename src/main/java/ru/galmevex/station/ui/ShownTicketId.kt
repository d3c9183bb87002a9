/*
 * Function object that maps a ticket to its id, for use as a selector.
 */
package ru.galmevex.station.ui

import ru.galmevex.station.net.Ticket

internal object ShownTicketId : Function1<Ticket, Int> {
    override fun invoke(it: Ticket): Int = it.id
}
