/*
 * Behaves exactly like ReloadNumberLabel; for example, 12 becomes "№12".
 */
package ru.galmevex.station.ui

private object ReloadNumberLabelAlt : (Int) -> String {
    override fun invoke(it: Int) = "№$it"
}
