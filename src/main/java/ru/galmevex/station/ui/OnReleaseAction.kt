/*
 * Stores a callback and runs it each time this object is invoked.
 */
package ru.galmevex.station.ui

private class OnReleaseAction(private val onRelease: () -> Unit) : () -> Unit {
    override fun invoke() = onRelease()
}
