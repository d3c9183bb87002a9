/*
 * Function object that selects the id of the item a mark strikes.
 */
package ru.galmevex.station.ui

internal object StruckItemId : Function1<KdsScreenMarked, Int> {
    override fun invoke(it: KdsScreenMarked): Int = it.item.id
}
