/*
 * Binds one row's order to a no-argument callback for the fail action. Only the order's id is
 * passed on.
 */
package ru.galmevex.station.ui

import androidx.compose.runtime.MutableState
import ru.galmevex.station.net.CourierOrder

/** Named `() -> Unit` that stores this row's [order] id in [failForIdState]. */
internal class SetFailForIdAction(
    private val order: CourierOrder,
    private val failForIdState: MutableState<Int?>,
) : () -> Unit {
    /**
     * Every call passes the same id, so repeated taps hand setFailForId an identical value.
     */
    override fun invoke() = setFailForId(failForIdState, order.id)
}
