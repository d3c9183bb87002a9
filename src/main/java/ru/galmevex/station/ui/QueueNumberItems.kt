/*
 * Adds one lazy-list row per queue number to the caller's list. Each pair holds a number and a
 * caption. An empty caption shows the number alone and centred; otherwise the number and caption
 * sit side by side in a centred row.
 */
package ru.galmevex.station.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Общий вид пунктов очереди. Без подписи — только номер по центру строки;
 * с подписью — номер и рядом с ним подпись мельче и приглушённым цветом.
 */
internal fun LazyListScope.queueNumberItems(
    numbers: List<Pair<Int, String>>,
    big: Boolean,
    color: Color,
) {
    // Each pair is destructured into the number and its caption, and an empty caption means there
    // is none.
    items(numbers) { (n, caption) ->
        if (caption.isEmpty()) {
            // Only big items take the passed colour, while the rest use YM.text, and the size
            // drops from 92 to 68 sp.
            Text(
                n.toString(), Modifier.fillMaxWidth(), color = if (big) color else YM.text,
                fontSize = if (big) 92.sp else 68.sp, fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
            )
        } else Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Bottom) {
            Text(n.toString(), color = if (big) color else YM.text,
                fontSize = if (big) 92.sp else 68.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.width(10.dp))
            // The row aligns its children to the bottom, so this padding lifts the smaller caption
            // above the number's lower edge.
            Text(caption, Modifier.padding(bottom = if (big) 14.dp else 10.dp),
                color = YM.muted, fontSize = (if (big) 28 else 22).sp, fontWeight = FontWeight.Bold)
        }
    }
}
