/*
 * A key function that returns null for every item, so items get no explicit key.
 */
package ru.galmevex.station.ui

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
