/*
 * Wraps the checkout dialog's submit step as a no-argument function object that hands its captured
 * cart, scope, state holders, key, callback and type to checkoutDialogSubmit.
 */
package ru.galmevex.station.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class CheckoutSubmitAction(
    private val cart: List<CartLine>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val err: MutableState<String?>,
    private val key: String,
    private val onOrdered: (Int, Set<Int>, Set<Long>, String, Boolean) -> Unit,
    private val type: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Each invocation repeats the submit with the same captured values.
        checkoutDialogSubmit(cart, scope, busy, err, key, onOrdered, type)
    }
}
