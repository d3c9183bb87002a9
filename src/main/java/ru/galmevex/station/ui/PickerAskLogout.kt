/*
 * Implements () -> Unit as a class holding the state, so callers pass an object instead of a
 * capturing lambda.
 */
package ru.galmevex.station.ui

import androidx.compose.runtime.MutableState

/** Запросить подтверждение выхода — просто поднимает флаг askLogout. */
class PickerAskLogout(
    private val askLogout: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        askLogout.value = true
    }
}
