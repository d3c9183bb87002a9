/*
 * Gives every lazy-list item one shared content type, so the list treats all items as the same
 * kind.
 */
package ru.galmevex.station.ui

/** Default content-type getter for `items(contentType = ...)`: every item has a null content type. */
internal object NullContentType : (Any?) -> Any? {
    /**
     * The argument is ignored.
     */
    override fun invoke(o: Any?): Any? = null
}
