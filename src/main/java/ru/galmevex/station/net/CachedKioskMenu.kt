/*
 * Holds the entry passed at construction, so reassigning Api.menuEtag later does not change it.
 */
package ru.galmevex.station.net

// меню из кэша; null, если кэша нет
internal class CachedKioskMenu(private val cached: Api.MenuEtag?) : () -> KioskMenu? {
    override fun invoke(): KioskMenu? = cached?.menu
}
