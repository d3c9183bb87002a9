/*
 * Maps a list index to the key of the item at that position; an index out of range throws.
 */
package ru.galmevex.station.ui

private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        key(items[index])
}
