/*
 * A function object that returns a CourierOrder's id, which may be null.
 */
package ru.galmevex.station.ui

import ru.galmevex.station.net.CourierOrder

internal object OrderIdSelector : (CourierOrder) -> Int? {
    override fun invoke(order: CourierOrder): Int? = order.id
}
