/*
 * Function object that selects the id of the item a mark strikes.
 */
package ru.galmevex.station.ui

import kotlin.jvm.internal.Lambda

internal object StruckItemId : Lambda<Int>(1), Function1<KdsScreenMarked, Int> {
    override fun invoke(it: KdsScreenMarked): Int = it.item.id
}
