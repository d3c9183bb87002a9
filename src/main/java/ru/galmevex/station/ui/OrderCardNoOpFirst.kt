/*
 * Provides a callback that does nothing when invoked and simply returns Unit.
 */
package ru.galmevex.station.ui

private object OrderCardNoOpFirst : () -> Unit { override fun invoke() = Unit }
