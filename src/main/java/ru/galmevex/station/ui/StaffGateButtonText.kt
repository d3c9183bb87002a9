/*
 * Button label that shows a checking text while busy is true and the continue text otherwise, in
 * the accent colour.
 */
package ru.galmevex.station.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class StaffGateButtonText(private val busy: MutableState<Boolean>) {
    @Composable
    operator fun RowScope.invoke() {
        Text(if (busy.value) "Проверяем…" else "Продолжить", color = YM.accent)
    }
}
