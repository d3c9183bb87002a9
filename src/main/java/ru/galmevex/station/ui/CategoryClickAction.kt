/*
 * A click handler that selects the given category by writing its id into the shared categoryId
 * state.
 */
package ru.galmevex.station.ui

import androidx.compose.runtime.MutableState
import ru.galmevex.station.net.KioskCategory

internal class CategoryClickAction(
    private val category: KioskCategory,
    private val categoryId: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        categoryId.value = category.id
    }
}
