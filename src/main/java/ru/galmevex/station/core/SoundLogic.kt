package ru.galmevex.station.core

/**
 * Чистая логика решения «звучать или промолчать» — без Android, чтобы покрыть тестами.
 */
object SoundLogic {
    /**
     * @param loud       важный сигнал: если уведомления заглушены, он звучит через будильник.
     * @param notifMuted обычное уведомление не прозвучит (режим звонка, громкость, «не беспокоить»).
     * @param notif      громкость уведомлений.
     * @param alarm      громкость будильника.
     * Для громкого сигнала при заглушённых уведомлениях решает громкость будильника,
     * иначе — заглушённость и громкость уведомлений.
     */
    fun silent(loud: Boolean, notifMuted: Boolean, notif: Int, alarm: Int): Boolean =
        if (loud && notifMuted) alarm <= 0 else notifMuted || notif <= 0
}
