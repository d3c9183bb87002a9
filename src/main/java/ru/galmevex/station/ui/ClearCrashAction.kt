/*
 * Calls Crash.clear, then nulls the crash state the UI shows.
 */
package ru.galmevex.station.ui

import androidx.compose.runtime.MutableState
import ru.galmevex.station.core.Crash

internal class ClearCrashAction(
    private val crash: MutableState<String?>,
) : () -> Unit {
    override fun invoke() { Crash.clear(); crash.value = null }
}
