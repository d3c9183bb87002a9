/*
 * Turns an index into a key by looking up the item and applying key.
 */
package ru.galmevex.station.ui

/**
 * Maps a list index to the key of the item at that index.
 */
class KdsScreenItemsKeyMapper(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int) = key(items[index])
}
