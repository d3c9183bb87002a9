/*
 * Maps a list index to the content type of the item at that position; an index out of range
 * throws.
 */
package ru.galmevex.station.ui

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
