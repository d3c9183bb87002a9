/*
 * Adapts an element-based key function to an index-based one by indexing items.
 */
package ru.galmevex.station.ui

/** Ключ строки LazyColumn по позиции: доменный ключ элемента items[i] (id заказа). */
class PickerItemsKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws before key is called.
     */
    override fun invoke(i: Int): Any? = key.invoke(items[i])
}
