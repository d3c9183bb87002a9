/*
 * One order line: item id, a fractional quantity and a list of modifier ids.
 */
package ru.galmevex.station.net

class KioskOrderItem(
    var id: Int,
    var qty: Double,
    var modifiers: List<Int>,
)
