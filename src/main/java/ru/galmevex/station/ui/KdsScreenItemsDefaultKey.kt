/*
 * Item function that yields null for every item given.
 */
package ru.galmevex.station.ui

/**
 * Default per-item function for lazy list items: yields null for any item.
 */
object KdsScreenItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
