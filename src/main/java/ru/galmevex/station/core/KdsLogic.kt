/*
 * Decides, between polls of kitchen and picker orders, which orders changed, grew, vanished or
 * were cancelled, and whether a reminder is due, using plain functions that run without Android.
 * The caller keeps the previous poll as maps: item id sets keyed by order id, and quantities and
 * fingerprints keyed by item id. It passes the fresh ticket list to changedOrders, hasMoreQty and
 * vanishedToCheck. Status JSON goes through parseOrderStatuses, and cancelledIds then picks ids
 * from those rows. The remaining helpers filter unmarked items and build reminder decisions from
 * status, preorder time and a day offset.
 */
package ru.galmevex.station.core

import com.google.gson.JsonElement
import ru.galmevex.station.net.OrderStatusRow
import ru.galmevex.station.net.PickerOrder
import ru.galmevex.station.net.Ticket
import ru.galmevex.station.net.TicketItem
import kotlin.math.max

/**
 * Чистая логика очереди/экрана готовки — без Android, чтобы покрыть тестами.
 */
object KdsLogic {

    /** Отпечаток позиции для детекции изменения состава. */
    fun fingerprint(i: TicketItem): String =
        "${i.productId ?: 0}|${(i.name ?: "").trim()}|${(i.modifiersJson ?: "").trim()}"

    /**
     * Какие из уже известных заказов изменились, сравнивая свежий poll с прошлым:
     *  — qty известной позиции уменьшилась;
     *  — изменился отпечаток известной позиции (состав/модификаторы).
     */
    fun changedOrders(
        prevItemIds: Map<Int, Set<Int>>,
        prevQty: Map<Int, Double>,
        prevFp: Map<Int, String>,
        fresh: List<Ticket>,
        ownBumped: Set<Int>,
    ): Set<Int> {
        // An order is added at most once, because the first matching item breaks the inner loop
        // and its other items are not examined.
        val changed = mutableSetOf<Int>()
        for (t in fresh) {
            // Only items whose ids were in this order's previous snapshot are compared, so newly
            // added items never mark an order as changed.
            val pre = prevItemIds[t.id] ?: continue // заказа не было — это add, не change
            for (i in t.items ?: emptyList()) {
                if (i.id in pre) {
                    val pq = prevQty[i.id]
                    // только снижение qty; рост qty изменением не считается
                    when {
                        // The 0.0005 margin absorbs floating error: with a previous qty of 2.0, a
                        // qty of 1.9996 is not a decrease but 1.999 is. The fingerprint branch is
                        // tried only when qty did not drop, and only when a previous fingerprint
                        // exists for that item id.
                        pq != null && i.qty < pq - 0.0005 -> {
                            changed += t.id; break
                        }
                        // состав/модификаторы
                        (prevFp[i.id] != null && prevFp[i.id] != fingerprint(i)) -> {
                            changed += t.id; break
                        }
                    }
                }
            }
        }
        // The set is empty when fresh is empty or no known order changed.
        return changed
    }

    /** Остаток позиции к приготовлению, не меньше нуля. */
    fun remainingQty(i: TicketItem): Double = max(0.0, i.qty - i.qtyReady)

    /** Вырос ли qty какой-либо известной позиции относительно прошлого снимка. */
    fun hasMoreQty(
        knownItems: Map<Int, Set<Int>>,
        knownQty: Map<Int, Double>,
        fresh: List<Ticket>,
    ): Boolean {
        for (t in fresh) {
            // Only the order's presence in knownItems is checked; quantities are then looked up by
            // item id, and items without a known quantity are skipped.
            knownItems[t.id] ?: continue
            for (i in t.items ?: emptyList()) {
                val pq = knownQty[i.id] ?: continue
                // The first growth beyond the 0.0005 margin ends the scan: going from 2.0 to
                // 2.0004 is not growth, but 2.0 to 2.001 is.
                if (i.qty > pq + 0.0005) return true
            }
        }
        return false
    }

    /**
     * Заказы, пропавшие из свежего опроса, которые стоит перепроверить: не свои,
     * не будущие, ещё не запрошенные и не закрытые целиком своими действиями.
     */
    fun vanishedToCheck(
        prevItemIds: Map<Int, Set<Int>>,
        freshIds: Set<Int>,
        ownBumped: Set<Int>,
        ownOrderIds: Set<Int>,
        futureIds: Set<Int>,
        asked: Set<Int>,
        limit: Int = 200,
    ): List<Int> {
        // An order with no recorded items is always eligible. Otherwise at least one of its items
        // must be outside ownBumped, so an order whose every item was bumped here is dropped.
        // Sorting before take(limit) makes the cut repeatable: the smallest ids are kept first.
        return prevItemIds.entries
            .filter { (id, items) ->
                id !in freshIds && id !in ownOrderIds && id !in futureIds && id !in asked &&
                    (items.isEmpty() || items.any { it !in ownBumped })
            }
            .map { it.key }
            .sorted()
            .take(limit)
    }

    /**
     * Surrounding spaces and case are ignored, so " Cancelled " matches. distinct removes repeated
     * ids and keeps the order in which they were first seen.
     */
    fun cancelledIds(rows: List<OrderStatusRow>): List<Int> {
        return rows.filter { it.status.trim().lowercase() == "cancelled" }
            .map { it.id }
            .distinct()
    }

    /** Принимает массив статусов или объект с массивом в поле orders; битые записи пропускаются. */
    fun parseOrderStatuses(el: JsonElement?): List<OrderStatusRow> {
        if (el == null || el.isJsonNull) return emptyList()
        // An object whose orders field is missing or is not an array yields an empty list, just
        // like a primitive.
        val arr = when {
            el.isJsonArray -> el.asJsonArray
            el.isJsonObject -> el.asJsonObject.get("orders")?.takeIf { it.isJsonArray }?.asJsonArray ?: return emptyList()
            else -> return emptyList()
        }
        return arr.mapNotNull { node ->
            if (!node.isJsonObject) return@mapNotNull null
            val o = node.asJsonObject
            // The id is read as a string, parsed as a Double and truncated, so 42, "42" and "42.7"
            // all give 42. A missing or non-numeric id throws inside runCatching, and that record
            // is skipped.
            val id = runCatching { o.get("id").asString.trim().toDouble().toInt() }.getOrNull() ?: return@mapNotNull null
            // A missing or non-primitive status becomes an empty string, which cancelledIds never
            // matches. paymentStatus stays null in that case.
            OrderStatusRow(
                id = id,
                status = o.get("status")?.takeIf { it.isJsonPrimitive }?.asString ?: "",
                paymentStatus = o.get("payment_status")?.takeIf { it.isJsonPrimitive }?.asString,
            )
        }
    }

    /**
     * Позиции чека, ещё не отмеченные (не зачёркнутые и не в очереди), с дедупом по id.
     */
    fun notReadyItems(t: Ticket, struckIds: Set<Int>, queuedIds: Set<Int>): List<TicketItem> =
        (t.items ?: emptyList())
            .filter { it.id !in struckIds && it.id !in queuedIds }
            .distinctBy { it.id }

    /** Дата предзаказа > now → предзаказ ещё в будущем. */
    fun isFuturePreorder(preorderAt: String?, nowMs: Long): Boolean {
        // A null or unparsable preorder time counts as not in the future, so such orders still
        // qualify for reminders.
        val exact = Fmt.parsePreorder(preorderAt) ?: return false
        return exact.time > nowMs
    }

    /**
     * Напоминание нужно только для заказа в статусе new, если это не будущий предзаказ.
     */
    fun needsReminder(t: Ticket, nowMs: Long): Boolean =
        t.status == "new" && !isFuturePreorder(t.preorderAt, nowMs)

    /**
     * Напоминание сборщику: сборка не начата ни на сервере, ни локально,
     * и это не будущий предзаказ.
     */
    fun pickerNeedsReminder(o: PickerOrder, startedHere: Boolean, nowMs: Long): Boolean =
        o.assemblingAt.isNullOrBlank() && !startedHere && !isFuturePreorder(o.preorderAt, nowMs)

    /** Подпись дня для напоминания: 1 → «(вчера)», больше — «(N дн.)», иначе пусто. */
    fun dayTag(offset: Int?): String = when {
        // Zero and negative offsets give no tag, just like null; an offset of 3 gives "(3 дн.)".
        offset == null || offset <= 0 -> ""
        offset == 1 -> "(вчера)"
        else -> "($offset дн.)"
    }
}
