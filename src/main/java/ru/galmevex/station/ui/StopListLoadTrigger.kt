/*
 * A no-argument callback that marks the stop list as loading, then reloads it in the given scope
 * using the shared sequence, list, error and loading states.
 */
package ru.galmevex.station.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.galmevex.station.net.StopItem

internal class StopListLoadTrigger(private val scope: CoroutineScope, private val loading: MutableState<Boolean>, private val loadSeq: IntArray, private val items: MutableState<List<StopItem>>, private val err: MutableState<String?>) : Function0<Unit> {
    override fun invoke() {
        // Set before the launch, so the flag is on at once.
        loading.value = true
    
    scope.launch {
        loadStopList(loadSeq, items, err, loading)
    }}
}
