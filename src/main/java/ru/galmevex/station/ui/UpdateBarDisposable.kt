/*
 * Compose calls dispose when the effect is torn down or restarts on changed keys, so each teardown
 * runs Updater.idle = true.
 */
package ru.galmevex.station.ui

import androidx.compose.runtime.DisposableEffectResult
import ru.galmevex.station.core.Updater

// Marks the updater idle once the update bar leaves the composition.
class UpdateBarDisposable : DisposableEffectResult {
    override fun dispose() {
        Updater.idle = true
    }
}
