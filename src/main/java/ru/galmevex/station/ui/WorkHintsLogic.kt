/*
 * Pure rules deciding which work-state hints to show. notif classifies the notification state,
 * notifText turns that class into banner text, and autostartOff decides the autostart banner on
 * its own.
 */
package ru.galmevex.station.ui

/** Логика диагностических плашек «Состояния работы». */
object WorkHintsLogic {

    enum class Notif { OK, OFF, NO_FULLSCREEN }

    const val AUTOSTART_TEXT =
        "Автозапуск выключен — после сбоя или обновления станция сама не откроется"

    /** Что сказать про уведомления и разрешение full-screen для их показа (Android 14+). */
    fun notif(enabled: Boolean, sdk: Int, canFullScreen: Boolean): Notif = when {
        // This check runs first, so disabled notifications report OFF even when full-screen
        // permission is also missing.
        !enabled -> Notif.OFF
        // Below SDK 34 the full-screen flag is ignored, so sdk 33 with false still gives OK.
        sdk >= 34 && !canFullScreen -> Notif.NO_FULLSCREEN
        else -> Notif.OK
    }

    /** Текст плашки уведомлений; null — разрешены, говорить не о чем. */
    fun notifText(n: Notif): String? = when (n) {
        Notif.OK -> null
        Notif.OFF -> "Уведомления выключены — экран не загорится на новый заказ"
        Notif.NO_FULLSCREEN -> "Показ поверх экрана выключен — экран не загорится на новый заказ"
    }

    /** true = плашку про автозапуск показать (Android 10+ без гарантированного перезапуска). */
    fun autostartOff(sdk: Int, relaunchGuaranteed: Boolean): Boolean =
        sdk >= 29 && !relaunchGuaranteed
}
