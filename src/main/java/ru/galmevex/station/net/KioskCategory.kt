/*
 * Gson model of a kiosk menu category.
 */
package ru.galmevex.station.net

/** Категория меню киоска. */
class KioskCategory {
    var id: Int = 0
    var name: String? = null
}
