/*
 * Handles a request to clear the cart. From two lines up it only opens the confirmation, and below
 * that it clears at once.
 */
package ru.galmevex.station.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class ConfirmClearCart(
    private val count: Int,
    private val cart: SnapshotStateList<CartLine>,
    private val askClear: MutableState<Boolean>,
    private val cartRev: MutableState<Int>,
    private val orderKey: MutableState<String?>,
) : Function0<Unit> {
    override operator fun invoke() {
        // При двух и более позициях сначала спрашиваем подтверждение
        if (count >= 2) askClear.value = true
        else {
            cart.clear()
            cartRev.value = cartRev.value + 1
            // An empty cart no longer has an order key.
            orderKey.value = null
        }
    }
}
