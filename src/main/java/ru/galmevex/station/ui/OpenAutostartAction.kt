/*
 * Binds a context to openAutostartSettings as a no-argument click handler.
 */
package ru.galmevex.station.ui

import android.content.Context

internal class OpenAutostartAction(
    private val ctxLocal: Context,
) : () -> Unit {
    override fun invoke() { openAutostartSettings(ctxLocal) }
}
