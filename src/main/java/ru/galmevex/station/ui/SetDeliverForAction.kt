/*
 * Binds one row's order to a no-argument callback. Each call replaces any earlier delivery target,
 * so the last row tapped wins.
 */
package ru.galmevex.station.ui

import androidx.compose.runtime.MutableState
import ru.galmevex.station.net.CourierOrder

/** Named `() -> Unit` that stores this row's [order] and its id in
 *  [deliverForState]/[deliverForIdState]. */
internal class SetDeliverForAction(
    private val order: CourierOrder,
    private val deliverForState: MutableState<CourierOrder?>,
    private val deliverForIdState: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        setDeliverFor(deliverForState, order)
        // The id is taken from the same order just stored, which ties both writes to this row.
        setDeliverForId(deliverForIdState, order.id)
    }
}
