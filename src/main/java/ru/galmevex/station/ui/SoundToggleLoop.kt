/*
 * Polls Sound.deviceSilent with the stored context and loud flag every five seconds and writes the
 * result into the silent state.
 */
package ru.galmevex.station.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import ru.galmevex.station.core.Sound

/** Обновлять «бесшумность» каждые 5 сек. */
internal class SoundToggleLoop(
    private val soundCtx: Context,
    private val loud: Boolean,
    private val silent: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // Loops until the calling coroutine is cancelled, which delay allows.
        while (true) {
            silent.value = Sound.deviceSilent(soundCtx, loud)
            delay(5_000)
        }
    }
}
