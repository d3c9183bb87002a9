/*
 * One picker order in PickerScreen's list: number, type, waiting time, table, comment, items (with
 * their modifiers, components and comments), and the start / done buttons. needsReminder outlines
 * the card in the warning colour.
 */
package ru.galmevex.station.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.galmevex.station.core.Fmt
import ru.galmevex.station.net.PickerOrder

/** Карточка заказа сборщика; «Начал сборку» — только пока сборка не начата. */
@Composable
fun PickerOrderItem(
    o: PickerOrder,
    started: Boolean,
    waitMs: Long,
    needsReminder: Boolean,
    busy: Boolean,
    onStart: () -> Unit,
    onDone: () -> Unit,
) {
    // One shape object is passed to both background and border, so the outline follows the same 16
    // dp rounded corners as the fill.
    val shape = RoundedCornerShape(16.dp)
    // The border takes its width and colour from two flags: 3 dp when the order is started or
    // needs a reminder, 1 dp otherwise. The warning colour is checked first, so it wins over the
    // accent. For example, started=true with needsReminder=true gives a 3 dp YM.warn outline. Only
    // an order with neither flag falls back to the plain YM.border colour.
    Column(
        Modifier.fillMaxWidth().background(YM.surface, shape)
            .border(
                if (started || needsReminder) 3.dp else 1.dp,
                if (needsReminder) YM.warn else if (started) YM.accent else YM.border, shape,
            )
            .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("№${o.displayNumber}", color = YM.text, fontSize = 30.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.width(12.dp))
            Text(Fmt.orderType(o.deliveryType), color = YM.muted, fontSize = 16.sp)
            Spacer(Modifier.weight(1f))
            // A started order shows "СОБИРАЕТСЯ" in place of its waiting time. Otherwise waitMs is
            // cut down to whole minutes and clamped at zero before Fmt.age. For example, 125_000
            // ms gives 2, and any negative waitMs gives 0.
            Text(
                if (started) "СОБИРАЕТСЯ" else Fmt.age((waitMs / 60_000L).toInt().coerceAtLeast(0)),
                color = if (started) YM.accent else YM.muted, fontSize = 16.sp, fontWeight = FontWeight.Bold,
            )
        }
        // The table line is shown only when the trimmed number is neither empty nor "0". So null,
        // blank, "0" and " 0 " all hide it, while " 12 " shows as "Стол 12".
        o.tableNumber?.trim()?.takeIf { it.isNotEmpty() && it != "0" }?.let {
            Text("Стол $it", color = YM.cool, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        // The preorder line depends only on Fmt.preorder returning non-empty text; nothing here
        // checks preorderAt itself.
        Fmt.preorder(o.preorderAt).takeIf { it.isNotEmpty() }?.let {
            Text("⏰ $it", color = YM.cool, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        o.comment?.takeIf { it.isNotBlank() }?.let { Text("💬 $it", color = YM.warn, fontSize = 15.sp) }
        Spacer(Modifier.height(8.dp))
        // A null items list draws no rows. An item with a null name is printed with a dash.
        o.items.orEmpty().forEach { item ->
            Text("${Fmt.qtyUnit(item.qty, item.unit)} × ${item.name ?: "—"}", color = YM.text, fontSize = 19.sp)
            ItemExtras(item, false, Modifier.padding(start = 12.dp, bottom = 4.dp))
        }
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The start button exists only while the order is not started. While busy, both
            // buttons show an ellipsis and are disabled, which matches the busyIds guard that
            // start and done use to ignore repeat taps.
            if (!started) BigButton(
                if (busy) "…" else "Начал сборку", Modifier.weight(1f), YM.cool, YM.accentInk,
                enabled = !busy, onClick = onStart,
            )
            // The done button is drawn in every state and is 68 dp tall, taller than the default
            // height, so it stays the main action on a started card.
            BigButton(
                if (busy) "…" else "СОБРАН", Modifier.weight(1f), YM.ok, YM.accentInk,
                enabled = !busy, height = 68, onClick = onDone,
            )
        }
    }
}
