/*
 * Fills a lazy grid with product tiles, each keyed by product id. A tap either opens the detail
 * card through the shared detailId state or adds the product to the cart with no modifiers.
 */
package ru.galmevex.station.ui

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import ru.galmevex.station.net.KioskProduct

internal class ProductGridContent(
    private val products: List<KioskProduct>,
    private val detailId: MutableState<Int?>,
    private val cart: SnapshotStateList<CartLine>,
    private val cartRev: MutableState<Int>,
) : Function1<LazyGridScope, Unit> {
    override operator fun invoke(scope: LazyGridScope) {
        // Keeps only the first product for each id, because the grid needs each key to be unique.
        val list = products.distinctBy { it.id }
        scope.items(items = list, key = { it.id }) { product ->
            ProductTile(product) {
                // Товар с модификаторами открывает карточку, остальные сразу идут в корзину
                if (product.hasMods) {
                    detailId.value = product.id
                } else {
                    // The empty list means the line goes into the cart with no modifiers chosen.
                    addToCart(cart, cartRev, product, emptyList())
                }
            }
        }
    }
}
