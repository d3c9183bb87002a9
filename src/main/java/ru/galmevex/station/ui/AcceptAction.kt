/*
 * Adapts onAccept to a function object; invoking it just calls onAccept.
 */
package ru.galmevex.station.ui

internal class AcceptAction(private val onAccept: () -> Unit) : () -> Unit {
    override fun invoke() {
        onAccept()
    }
}
