/*
 * Forwards every argument unchanged to reload with background fixed to false. The IntArray,
 * BooleanArray and MutableState arguments are references, so anything reload writes into them is
 * seen by the caller and by later calls that share them.
 */
package ru.galmevex.station.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import ru.galmevex.station.net.PickerOrder

/**
 * Same parameters, same body and same background = false as reloadPickerSecond; only the name
 * differs.
 */
suspend fun reloadPickerFirst(
    reloadSeq: IntArray, restoredFromCache: BooleanArray, baselineApplied: BooleanArray,
    ctx: Context, onLogout: () -> Unit,
    loading: MutableState<Boolean>, offline: MutableState<Boolean>, err: MutableState<String?>,
    loadErr: MutableState<String?>, staleAt: MutableState<Long?>,
    lastSync: MutableState<Long?>,
    known: MutableState<Set<Int>>, startedAck: MutableState<Set<Int>>,
    orders: MutableState<List<PickerOrder>>,
    startedLocal: MutableState<Set<Int>>,
    pickerCacheKey: String,
) = reload(reloadSeq, restoredFromCache, baselineApplied, ctx, onLogout, loading, offline, err, loadErr, staleAt, lastSync,
    known, startedAck, orders, startedLocal, pickerCacheKey, background = false)
