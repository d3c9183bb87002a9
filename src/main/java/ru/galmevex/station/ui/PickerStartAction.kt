/*
 * Bundles one order with the screen's shared states, its coroutine scope and every input that
 * reload needs, then hands them all to start when invoked. Because the class implements () ->
 * Unit, an instance fits wherever a click callback is expected.
 */
package ru.galmevex.station.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import ru.galmevex.station.net.PickerOrder

/** «Взять в работу» — без лямбда-замыкания (см. [PickerDoneAction]). */
class PickerStartAction(
    private val o: PickerOrder,
    private val scope: CoroutineScope,
    private val busyIds: MutableState<Set<Int>>,
    private val offline: MutableState<Boolean>,
    private val startedLocal: MutableState<Set<Int>>,
    private val err: MutableState<String?>,
    private val startedAck: MutableState<Set<Int>>,
    private val reloadSeq: IntArray,
    private val restoredFromCache: BooleanArray,
    private val baseline: BooleanArray,
    private val ctx: Context,
    private val onLogout: () -> Unit,
    private val loading: MutableState<Boolean>,
    private val loadErr: MutableState<String?>,
    private val staleAt: MutableState<Long?>,
    private val lastSync: MutableState<Long?>,
    private val known: MutableState<Set<Int>>,
    private val orders: MutableState<List<PickerOrder>>,
    private val pickerCacheKey: String,
) : () -> Unit {
    override fun invoke() {
        // invoke is not a suspend function, so start runs without suspending and receives scope to
        // use for any further work; o goes last and baseline fills the baseline slot.
        start(scope, busyIds, offline, startedLocal, err, startedAck, reloadSeq, restoredFromCache, baseline, ctx, onLogout,
            loading, loadErr, staleAt, lastSync, known, orders, pickerCacheKey, o)
    }
}
