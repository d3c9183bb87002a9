/*
 * Bundles every value a submit needs into one callable object, and when it is invoked it passes
 * all of them unchanged to failDialogSubmit.
 */
package ru.galmevex.station.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.galmevex.station.net.CourierOrder

/**
 * Keeping the values as fields lets one instance be handed to UI code as a plain () -> Unit while
 * still carrying the order, the state holders and the callbacks.
 */
internal class FailDialogSubmitAction(
    private val reason: String,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val sheetErr: MutableState<String?>,
    private val order: CourierOrder,
    private val onDone: () -> Unit,
    private val onUnsure: () -> Unit,
    private val unsure: Boolean,
    private val stillMine: suspend () -> Boolean,
    private val onError: (String) -> Unit,
) : () -> Unit {
    override fun invoke() = failDialogSubmit(reason, scope, busy, sheetErr, order, onDone, onUnsure, unsure, stillMine, onError)
}
