/*
 * Click handler that marks a check as running, clears the old result, then launches
 * StationPingJob in the given scope with both states.
 */
package ru.galmevex.station.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class StationInfoCheckAction(
    private val scope: CoroutineScope,
    private val checkingState: MutableState<Boolean>,
    private val resultState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        checkingState.value = true
        // Cleared before launching, so the previous result is not shown while checking.
        resultState.value = null
        scope.launch { StationPingJob(resultState, checkingState)() }
    }
}
