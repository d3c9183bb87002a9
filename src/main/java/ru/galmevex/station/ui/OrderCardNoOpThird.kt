/*
 * A third no-op callback whose invoke returns Unit and changes no state.
 */
package ru.galmevex.station.ui

private object OrderCardNoOpThird : () -> Unit { override fun invoke() = Unit }
