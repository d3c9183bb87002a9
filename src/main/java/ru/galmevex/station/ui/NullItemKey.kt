/*
 * A key function that returns null for every item, so items get no explicit key.
 */
package ru.galmevex.station.ui

/** Ключ по умолчанию: null для любого элемента. */
private val NullItemKey: (Any?) -> Int? = { _ -> null }
