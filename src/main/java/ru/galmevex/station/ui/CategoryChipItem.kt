/*
 * Draws one category chip for a lazy-list index. It looks the category up by index and marks the
 * chip selected when its id matches the shared selection state. Clicks go to a CategoryClickAction
 * built from that category and the same state.
 */
package ru.galmevex.station.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import ru.galmevex.station.net.KioskCategory

internal class CategoryChipItem(
    private val items: List<KioskCategory>,
    private val categoryId: MutableState<Int?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override operator fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C148@6730L22:LazyDsl.kt#428nma")
        var dirty = changed
        if (changed and 14 == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        if (changed and 112 == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // If the mask shows scope and index unchanged and the composer can skip, the previous
        // output is kept and the body returns early.
        if (dirty and 731 == 146) {
            if (composer.skipping) {
                composer.skipToGroupEnd()
                return
            }
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -632812321,
                dirty,
                -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:148)",
            )
        }
        val category = items[index]
        composer.startReplaceableGroup(355876372)
        // A category without a name is labelled with a dash.
        val label = category.name ?: "—"
        val categoryId = this.categoryId.value
        // Selection 5 lights only the chip with id 5, and a null selection lights none.
        CatChip(label = label, on = categoryId != null && categoryId == category.id, onClick = CategoryClickAction(
            category,
            this.categoryId,
        ), composer, 0)
        composer.endReplaceableGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
