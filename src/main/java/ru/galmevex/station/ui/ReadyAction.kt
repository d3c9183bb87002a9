/*
 * Adapts onReady to a function object; invoking it just calls onReady.
 */
package ru.galmevex.station.ui

internal class ReadyAction(private val onReady: () -> Unit) : () -> Unit {
    override fun invoke() {
        onReady()
    }
}
