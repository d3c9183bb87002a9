/*
 * Turns a span rule that takes a product into one that takes a grid index, by reading items at
 * that index.
 */
package ru.galmevex.station.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import ru.galmevex.station.net.KioskProduct

internal class ProductItemSpan(
    private val span: Function2<LazyGridItemSpanScope, KioskProduct, GridItemSpan>,
    private val items: List<KioskProduct>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    /**
     * An index outside items throws.
     */
    override operator fun invoke(scope: LazyGridItemSpanScope, index: Int) = span(
        scope,
        items[index],
    )
}
