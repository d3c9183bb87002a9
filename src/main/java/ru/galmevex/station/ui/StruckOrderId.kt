/*
 * Function object that selects the order id of a struck-item mark.
 */
package ru.galmevex.station.ui

import kotlin.jvm.internal.Lambda

internal object StruckOrderId : Lambda<Int>(1), Function1<KdsScreenMarked, Int> {
    override fun invoke(it: KdsScreenMarked): Int = it.orderId
}
