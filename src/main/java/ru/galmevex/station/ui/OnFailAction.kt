/*
 * Wraps a callback in a class so that calling invoke simply runs it.
 */
package ru.galmevex.station.ui

private class OnFailAction(private val onFail: () -> Unit) : () -> Unit {
    override fun invoke() = onFail()
}
