/*
 * Shared no-op callback; invoking it does nothing.
 */
package ru.galmevex.station.ui

object StationTopBarEmptyAction : () -> Unit {
    override fun invoke() {
    }
}
