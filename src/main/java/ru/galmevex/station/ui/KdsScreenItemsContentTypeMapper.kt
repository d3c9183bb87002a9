/*
 * Turns an index into a content type by applying contentType to the item at that index.
 */
package ru.galmevex.station.ui

/**
 * Maps a list index to the content type of the item at that index.
 */
class KdsScreenItemsContentTypeMapper(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * A null result passes through, and an index out of range throws.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
