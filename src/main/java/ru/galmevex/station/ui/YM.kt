/*
 * The station palette that every screen reads. bg, accent and accentInk are the res/values colours
 * ym_bg, ym_accent and ym_ink.
 */
package ru.galmevex.station.ui

import androidx.compose.ui.graphics.Color

object YM {
    val bg = Color(0xFF121417)
    val surface = Color(0xFF1E2227)
    val surface2 = Color(0xFF2A2F36)
    val border = Color(0xFF363C43)
    val text = Color(0xFFF2F3F5)
    val muted = Color(0xFF9AA3AD)
    val accent = Color(0xFFFFCC00)
    val accentInk = Color(0xFF1A1A1A)
    val ok = Color(0xFF2FA360)
    val warn = Color(0xFFF2A33A)
    val danger = Color(0xFFE5484D)
    val cool = Color(0xFF4C9AFF)
}
