/*
 * Renders the button label for the order-return dialog and shows a sending message while busy is
 * true.
 */
package ru.galmevex.station.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.FailDialogLabel(reason: String, busy: MutableState<Boolean>) {
    Text(
        if (busy.value) "Отправляем…" else "Вернуть заказ",
        color = if (!busy.value && reason.isNotEmpty()) YM.danger else YM.muted,
        fontSize = 18.sp,
    )
}
