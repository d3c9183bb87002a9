/*
 * Another empty callback that ignores its invocation and has no side effects.
 */
package ru.galmevex.station.ui

private object OrderCardNoOpSecond : () -> Unit { override fun invoke() = Unit }
