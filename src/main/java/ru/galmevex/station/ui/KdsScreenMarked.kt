/*
 * Holds one struck item with its order id and a Long at value.
 */
package ru.galmevex.station.ui

import ru.galmevex.station.net.TicketItem

class KdsScreenMarked(val orderId: Int, val item: TicketItem, val at: Long)
