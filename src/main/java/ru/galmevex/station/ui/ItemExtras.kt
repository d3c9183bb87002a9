/*
 * Draws the lines under an order item: its modifiers (from the raw modifiers_json), the set's
 * components and the item comment. Nothing is drawn when the item has none of them.
 */
package ru.galmevex.station.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp
import com.google.gson.JsonParser
import ru.galmevex.station.core.Fmt
import ru.galmevex.station.net.TicketItem

/** Модификаторы, состав набора и комментарий позиции; struck — позиция зачёркнута. */
@Composable
fun ItemExtras(item: TicketItem, struck: Boolean, modifier: Modifier) {
    val mods = try {
        // modifiers_json: массив строк или объектов с полем name.
        JsonParser.parseString(item.modifiersJson ?: "[]").asJsonArray.mapNotNull { e ->
            if (e.isJsonPrimitive) e.asString else e.asJsonObject.get("name")?.asString
        }
    } catch (_: Exception) { emptyList() }
    val comps = item.components.orEmpty().map { c ->
        "• ${c.name ?: "—"}" + (c.qty?.let { " × ${Fmt.qty(it)}" } ?: "")
    }
    val comment = item.comment?.takeIf { it.isNotBlank() }
    if (mods.isEmpty() && comps.isEmpty() && comment == null) return
    val deco = if (struck) TextDecoration.LineThrough else null
    Column(modifier) {
        mods.forEach { Text("+ $it", color = YM.muted, fontSize = 16.sp, textDecoration = deco) }
        comps.forEach { Text(it, color = YM.muted, fontSize = 16.sp, textDecoration = deco) }
        comment?.let { Text("💬 $it", color = YM.warn, fontSize = 15.sp, textDecoration = deco) }
    }
}
