/*
 * Formats an integer with a leading numero sign; for example, 5 becomes "№5".
 */
package ru.galmevex.station.ui

private object ReloadNumberLabel : (Int) -> String {
    override fun invoke(it: Int) = "№$it"
}
