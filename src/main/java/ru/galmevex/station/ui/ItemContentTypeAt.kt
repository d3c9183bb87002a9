/*
 * Adapts a per-order content-type function to the index-based form by looking up the item in a
 * captured list: maps a list index to the content type of the item at that position; an index
 * out of range throws.
 */
package ru.galmevex.station.ui

import ru.galmevex.station.net.CourierOrder

/** Index-based content-type getter for `items(contentType = ...)`: applies [contentType] to the
 *  item at the given index. */
internal class ItemContentTypeAt(
    private val contentType: (CourierOrder) -> Any?,
    private val items: List<CourierOrder>,
) : (Int) -> Any? {
    /**
     * The captured list must be the one the lazy list was built from, or indexes map to the wrong
     * orders. With NullContentType, every index yields null.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
