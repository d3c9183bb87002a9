/*
 * Holds two shared boolean flags that start false, and @Volatile makes each write visible to other
 * threads at once.
 */
package ru.galmevex.station.ui

/**
 * Process-wide kiosk flags, readable from any thread.
 */
object Kiosk {
    @Volatile var sending = false
    @Volatile var guestBusy = false
}
