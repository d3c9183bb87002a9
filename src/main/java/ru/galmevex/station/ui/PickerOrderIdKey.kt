/*
 * Element-to-key function that returns the order id.
 */
package ru.galmevex.station.ui

import ru.galmevex.station.net.PickerOrder

/** Стабильный ключ строки по id заказа — см. [PickerItemsKeyLookup]. */
object PickerOrderIdKey : (Any?) -> Any? {
    /**
     * Only a PickerOrder may be passed: any other value, null included, makes the cast throw.
     */
    override fun invoke(o: Any?): Any? = (o as PickerOrder).id
}
