/*
 * Passes its inputs straight through to reload with background = false and adds no logic of its
 * own. Because the arrays and states are shared objects, a change made by reload to reloadSeq,
 * orders, loading or the others lands in the caller's copies.
 */
package ru.galmevex.station.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import ru.galmevex.station.net.PickerOrder

/**
 * Identical in parameters and forwarding to reloadPickerFirst, including the foreground flag.
 */
suspend fun reloadPickerSecond(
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
