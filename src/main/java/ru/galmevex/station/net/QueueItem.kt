/*
 * Gson model of one line of a queued order.
 */
package ru.galmevex.station.net

/** Позиция заказа в очереди. */
class QueueItem {
    var name: String? = null
}
