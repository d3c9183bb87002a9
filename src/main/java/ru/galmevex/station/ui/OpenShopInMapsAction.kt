/*
 * Opens the order's shop address via openInMaps on invoke, and the !! requires shopAddress to be
 * non-null at that moment.
 */
package ru.galmevex.station.ui

import android.content.Context
import ru.galmevex.station.net.CourierOrder

internal class OpenShopInMapsAction(
    private val ctx: Context,
    private val order: CourierOrder,
) : () -> Unit {
    override fun invoke() = openInMaps(ctx, order.shopAddress!!)
}
