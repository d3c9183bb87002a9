/*
 * Supplies a do-nothing callback for places that require a parameterless action.
 */
package ru.galmevex.station.ui

internal object FailDialogNoOp : () -> Unit {
    override fun invoke() = Unit
}
