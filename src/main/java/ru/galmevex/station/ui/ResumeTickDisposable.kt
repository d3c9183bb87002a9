/*
 * Acts as the cleanup result of a DisposableEffect and removes the stored observer from the
 * owner's lifecycle when the effect is disposed.
 */
package ru.galmevex.station.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class ResumeTickDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() = owner.lifecycle.removeObserver(observer)
}
