/*
 * A lazy-list key function that identifies each category by its id.
 */
package ru.galmevex.station.ui

import ru.galmevex.station.net.KioskCategory

internal object KioskCategoryKey : (KioskCategory) -> Any {
    override fun invoke(it: KioskCategory): Any = it.id
}
