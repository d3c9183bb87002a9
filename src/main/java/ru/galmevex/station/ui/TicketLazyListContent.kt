/*
 * Fills a lazy list scope with two keyed groups of ticket rows: items still to prepare, then
 * struck items. Ids are hidden when they are struck or pending as ready in Outbox for this ticket.
 */
package ru.galmevex.station.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import ru.galmevex.station.core.Outbox
import ru.galmevex.station.net.Ticket
import ru.galmevex.station.net.TicketItem

/**
 * Элементы списка позиций тикета для ленивой колонки станции: сначала те, что ещё нужно приготовить, далее
 * — вычеркнутые. Позиции, уже ожидающие отправки «готово» в Outbox, в первую часть не попадают.
 */
internal class TicketLazyListContent(
    private val struck: List<TicketItem>,
    private val t: Ticket,
    private val itemMarksEnabled: Boolean,
    private val onItemReady: (TicketItem) -> Unit,
    private val onItemUnready: (TicketItem) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // For example, struck ids {1} and pending {3} over items 1, 2, 3 leave only item 2 in the
        // first group; null items count as empty.
        val struckIds = struck.map { it.id }.toSet() + Outbox.pendingItemReady(t.id)
        // dedup по id
        val remaining = (t.items ?: emptyList()).filter { it.id !in struckIds }.distinctBy { it.id }
        scope.items(
            remaining,
            key = { it.id },
        ) { item ->
            ItemRow(item, false, itemMarksEnabled, { onItemReady(item) })
        }
        val struckList = struck.distinctBy { it.id }
        // The "struck-" prefix keeps these keys apart from first-group keys, and struck rows pass
        // true where the first group passes itemMarksEnabled.
        scope.items(
            struckList,
            key = { "struck-${it.id}" },
        ) { item ->
            ItemRow(item, true, true, { onItemUnready(item) })
        }
    }
}
