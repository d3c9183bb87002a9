/*
 * Marks the courier shift as closed in CourierGeo when the disposable effect is disposed.
 */
package ru.galmevex.station.ui

import androidx.compose.runtime.DisposableEffectResult

import ru.galmevex.station.core.CourierGeo

/**
 * При уходе с экрана снимаем у CourierGeo флаг открытой смены.
 */
class CourierShiftDisposable : DisposableEffectResult {
    override fun dispose() {
        CourierGeo.shiftOpen = false
    }
}
