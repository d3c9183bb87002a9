/*
 * Closes the clear-cart confirmation and leaves the cart and its revision unchanged.
 */
package ru.galmevex.station.ui

import androidx.compose.runtime.MutableState

internal class DismissAskClear(
    private val askClear: MutableState<Boolean>,
) : Function0<Unit> {
    override operator fun invoke() {
        askClear.value = false
    }
}
