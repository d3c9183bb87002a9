/*
 * Holds a context and an address and calls openInMaps with them only when invoked.
 */
package ru.galmevex.station.ui

import android.content.Context

internal class OpenInMapsAction(private val ctx: Context, private val addr: String) : () -> Unit {
    override fun invoke() = openInMaps(ctx, addr)
}
