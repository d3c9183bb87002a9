/*
 * Turns an integer into a label with the numero sign, so 7 becomes "№7".
 */
package ru.galmevex.station.ui

private object CourierReloadNumLabel : (Int) -> CharSequence { override fun invoke(i: Int) = "№$i" }
