/*
 * A function object that passes each invocation on to the given close callback.
 */
package ru.galmevex.station.ui

internal class DoneOverlayCloseAction(
    private val onClose: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onClose()
    }
}
