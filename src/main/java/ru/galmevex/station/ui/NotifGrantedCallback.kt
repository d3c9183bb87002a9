/*
 * A callback taking a Boolean that ignores its value and does nothing.
 */
package ru.galmevex.station.ui

internal object NotifGrantedCallback : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) = Unit
}
