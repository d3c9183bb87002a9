/*
 * Adapts a per-order key function to the index-based form the lazy list calls with: maps a list
 * index to the key of the item at that position; an index out of range throws.
 */
package ru.galmevex.station.ui

import ru.galmevex.station.net.CourierOrder

/** Index-based key getter for `items(key = ...)`: applies [key] to the item at the given index. */
internal class ItemKeyAt(
    private val key: (CourierOrder) -> Any?,
    private val items: List<CourierOrder>,
) : (Int) -> Any? {
    /**
     * The index must be valid for the captured list, or items[i] throws. For example, with orders
     * of ids [7, 9] and OrderIdGetter, index 1 yields 9.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
