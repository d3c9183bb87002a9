/*
 * Turns an index into the key of the item at that index.
 */
package ru.galmevex.station.ui

class ItemKeyMapper(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        return key(items[i])
    }
}
