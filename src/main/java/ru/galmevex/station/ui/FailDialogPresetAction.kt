/*
 * Toggles a preset: if on is true it clears the shared state to null, otherwise it stores p there.
 */
package ru.galmevex.station.ui

import androidx.compose.runtime.MutableState

internal class FailDialogPresetAction(
    private val on: Boolean,
    private val p: String,
    private val preset: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        preset.value = if (on) null else p
    }
}
