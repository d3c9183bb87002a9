/*
 * Returns a stop item's id; a stateless singleton function object.
 */
package ru.galmevex.station.ui

import ru.galmevex.station.net.StopItem

internal object StopIdSelector : Function1<StopItem, Int> {
    override fun invoke(it: StopItem): Int {
        return it.id
    }
}
