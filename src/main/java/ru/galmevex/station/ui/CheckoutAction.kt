/*
 * Starts checkout by setting the shared flag, but only when the cart has at least one line.
 */
package ru.galmevex.station.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class CheckoutAction(
    private val cart: SnapshotStateList<CartLine>,
    private val checkout: MutableState<Boolean>,
) : Function0<Unit> {
    override operator fun invoke() {
        // An empty cart leaves the flag as it is.
        if (cart.isNotEmpty()) checkout.value = true
    }
}
