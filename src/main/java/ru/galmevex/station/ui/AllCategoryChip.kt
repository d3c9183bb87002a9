/*
 * Draws the catch-all category chip, shown as selected while no category is chosen; tapping it
 * resets the selection to null.
 */
package ru.galmevex.station.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.AllCategoryChip(categoryId: MutableState<Int?>) {
    CatChip(
        "Всё",
        categoryId.value == null,
        { categoryId.value = null },
    )
}
