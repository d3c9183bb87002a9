/*
 * Wraps a callback in an object whose invoke calls it directly every time.
 */
package ru.galmevex.station.ui

private class OnPickedAction(private val onPicked: () -> Unit) : () -> Unit {
    override fun invoke() = onPicked()
}
