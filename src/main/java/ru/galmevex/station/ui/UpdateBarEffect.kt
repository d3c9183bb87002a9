/*
 * DisposableEffect body that does no setup and returns a new UpdateBarDisposable, whose dispose
 * marks Updater idle.
 */
package ru.galmevex.station.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

object UpdateBarEffect : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(effectScope: DisposableEffectScope): DisposableEffectResult {
        return UpdateBarDisposable()
    }
}
