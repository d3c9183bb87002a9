/*
 * Binds one row's order to a no-argument callback for the release action. Only the order's id is
 * passed on.
 */
package ru.galmevex.station.ui

import androidx.compose.runtime.MutableState
import ru.galmevex.station.net.CourierOrder

/** Named `() -> Unit` that stores this row's [order] id in [releaseForIdState]. */
internal class SetReleaseForIdAction(
    private val order: CourierOrder,
    private val releaseForIdState: MutableState<Int?>,
) : () -> Unit {
    /**
     * Every call passes the same id, so repeated taps hand setReleaseForId an identical value.
     */
    override fun invoke() = setReleaseForId(releaseForIdState, order.id)
}
