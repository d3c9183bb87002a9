/*
 * A disposable-effect body that sets nothing up; when the effect leaves composition or restarts,
 * it clears the guest-busy flag (Kiosk.guestBusy = false).
 */
package ru.galmevex.station.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal object GuestBusyEffect : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult =
        object : DisposableEffectResult {
            override fun dispose() {
                Kiosk.guestBusy = false
            }
        }
}
