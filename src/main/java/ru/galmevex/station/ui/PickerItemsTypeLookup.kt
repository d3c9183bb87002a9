/*
 * Turns an element-based content-type function into an index-based one.
 */
package ru.galmevex.station.ui

/** Контент-тип строки LazyColumn по позиции — см. [PickerItemsKeyLookup]. */
class PickerItemsTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The same items list as the key lookup must be used, or keys and types refer to different
     * rows.
     */
    override fun invoke(i: Int): Any? = contentType.invoke(items[i])
}
