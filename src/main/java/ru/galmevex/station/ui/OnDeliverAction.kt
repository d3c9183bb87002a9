/*
 * Holds a callback and forwards every invocation straight through to it unchanged.
 */
package ru.galmevex.station.ui

private class OnDeliverAction(private val onDeliver: () -> Unit) : () -> Unit {
    override fun invoke() = onDeliver()
}
