/*
 * Binds a context to openHomeSettings as a no-argument click handler.
 */
package ru.galmevex.station.ui

import android.content.Context

internal class OpenHomeAction(
    private val ctxLocal: Context,
) : () -> Unit {
    override fun invoke() { openHomeSettings(ctxLocal) }
}
