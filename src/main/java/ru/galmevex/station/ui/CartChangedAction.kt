/*
 * Raises the cart revision by one on each call and drops the order key once the cart is empty.
 */
package ru.galmevex.station.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class CartChangedAction(
    private val cart: SnapshotStateList<CartLine>,
    private val cartRev: MutableState<Int>,
    private val orderKey: MutableState<String?>,
) : Function0<Unit> {
    override operator fun invoke() {
        // For example, revision 3 becomes 4.
        cartRev.value = cartRev.value + 1
        if (cart.isEmpty()) {
            orderKey.value = null
        }
    }
}
