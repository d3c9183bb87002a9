/*
 * Holds one order together with the screen's shared states, scope and reload inputs, and passes
 * them to done on each invoke. As a () -> Unit it can stand in directly for a button callback.
 */
package ru.galmevex.station.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import ru.galmevex.station.net.PickerOrder

/** «Собрано» — без лямбда-замыкания. */
class PickerDoneAction(
    private val o: PickerOrder,
    private val scope: CoroutineScope,
    private val busyIds: MutableState<Set<Int>>,
    private val orders: MutableState<List<PickerOrder>>,
    private val offline: MutableState<Boolean>,
    private val err: MutableState<String?>,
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
    private val startedAck: MutableState<Set<Int>>,
    private val startedLocal: MutableState<Set<Int>>,
    private val pickerCacheKey: String,
) : () -> Unit {
    override fun invoke() {
        // start and done take the same set of arguments in a different order here: orders comes
        // right after busyIds, and the order o is again last.
        done(scope, busyIds, orders, offline, err, reloadSeq, restoredFromCache, baseline, ctx, onLogout,
            loading, loadErr, staleAt, lastSync, known, startedAck, startedLocal, pickerCacheKey, o)
    }
}
