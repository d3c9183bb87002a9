/*
 * Supplies each order's id as its lazy-list key through one shared instance.
 */
package ru.galmevex.station.ui

import ru.galmevex.station.net.CourierOrder

/** Key getter for `items(key = ...)`: an order is keyed by its id. */
internal object OrderIdGetter : (CourierOrder) -> Any? {
    /**
     * Two orders with the same id in one list would give duplicate keys, which Compose lazy lists
     * reject.
     */
    override fun invoke(it: CourierOrder): Any? = it.id
}
