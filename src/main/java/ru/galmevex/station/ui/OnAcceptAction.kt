/*
 * Wraps a callback in a class instance that forwards each invocation to it.
 */
package ru.galmevex.station.ui

private class OnAcceptAction(private val onAccept: () -> Unit) : () -> Unit {
    override fun invoke() = onAccept()
}
