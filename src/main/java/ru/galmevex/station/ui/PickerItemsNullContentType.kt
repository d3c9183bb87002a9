/*
 * Content-type function that ignores its argument; Void? admits only null.
 */
package ru.galmevex.station.ui

/** Контент-тип строки по умолчанию для items(): всегда null. */
object PickerItemsNullContentType : (Any?) -> Void? {
    override fun invoke(o: Any?): Void? = null
}
