/*
 * Returns the id of the given order, typed as a nullable Int.
 */
package ru.galmevex.station.ui

import ru.galmevex.station.net.PickerOrder

private object ShownOrderId : (PickerOrder) -> Int? {
    override fun invoke(o: PickerOrder): Int? = o.id
}
