/*
 * Runs the confirmed clear: it empties the cart, raises the revision, drops the order key and
 * closes the confirmation.
 */
package ru.galmevex.station.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class ClearCartAndDismiss(
    private val cart: SnapshotStateList<CartLine>,
    private val cartRev: MutableState<Int>,
    private val orderKey: MutableState<String?>,
    private val askClear: MutableState<Boolean>,
) : Function0<Unit> {
    override operator fun invoke() {
        cart.clear()
        cartRev.value = cartRev.value + 1
        // The key is dropped before the dialog closes, so no key is left for an empty cart.
        orderKey.value = null
        askClear.value = false
    }
}
