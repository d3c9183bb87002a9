/*
 * Gson model of a kiosk product card: the product and the modifiers that can be chosen for it.
 */
package ru.galmevex.station.net

/** Карточка товара киоска. */
class KioskProductDetail {
    var id: Int = 0
    var modifiers: List<ModifierOption>? = null
}
