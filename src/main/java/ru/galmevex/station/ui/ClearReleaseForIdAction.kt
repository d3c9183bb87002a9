/*
 * Function object that clears the order chosen for release by setting releaseForId to null.
 */
package ru.galmevex.station.ui

import androidx.compose.runtime.MutableState

// Сбрасывает заказ, выбранный для освобождения.
internal class ClearReleaseForIdAction(
    private val releaseForId: MutableState<Int?>
) : () -> Unit {
    override fun invoke() { releaseForId.value = null }
}
