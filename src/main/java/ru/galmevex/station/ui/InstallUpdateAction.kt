/*
 * No-argument action that passes its context to Updater.install.
 */
package ru.galmevex.station.ui

import android.content.Context
import ru.galmevex.station.core.Updater

internal class InstallUpdateAction(
    private val ctxLocal: Context,
) : () -> Unit {
    override fun invoke() { Updater.install(ctxLocal) }
}
