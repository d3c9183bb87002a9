/*
 * One component of a set: its name and quantity, null when the server gave none.
 */
package ru.galmevex.station.net

/** Состав набора. */
class ItemComponent {
    var name: String? = null
    var qty: Double? = null
}
