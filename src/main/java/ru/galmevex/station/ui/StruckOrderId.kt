/*
 * Function object that selects the order id of a struck-item mark.
 */
package ru.galmevex.station.ui

internal object StruckOrderId : Function1<KdsScreenMarked, Int> {
    override fun invoke(it: KdsScreenMarked): Int = it.orderId
}
