/*
 * Pure rules for reacting to refused requests: the pause after a status code, whether an offline
 * queue is stale, and the text to show for a 403.
 */
package ru.galmevex.station.core

/**
 * Разборщик ответов «нет доступа» от сервера.
 */
object AccessLogic {
    /** Сколько секунд держать паузу после ответа 403. */
    const val FORBIDDEN_PAUSE_SEC = 30

    /** 10 минут без синхронизации — порог, за которым очередь в офлайне считается устаревшей. */
    const val QUEUE_STALE_MS = 10 * 60 * 1000L

    /** Пауза после ответа сервера: только для 403, иначе без паузы. */
    fun pauseAfterSec(code: Int): Int = if (code == 403) FORBIDDEN_PAUSE_SEC else 0

    /**
     * Устарела ли очередь: станция офлайн, синхронизация была и с неё прошло больше [QUEUE_STALE_MS].
     */
    fun queueStale(offline: Boolean, syncMono: Long?, nowMono: Long): Boolean =
        offline && syncMono != null && nowMono - syncMono > QUEUE_STALE_MS

    /**
     * Человеческая формулировка 403: пустые и технические сообщения заменяются общим текстом,
     * осмысленное сообщение сервера показывается как есть.
     */
    fun forbiddenText(serverMessage: String?): String {
        // Null and blank messages both become empty here, so they fall through to the generic text
        // below.
        val msg = serverMessage?.trim().orEmpty()
        // Несовпадение типа станции проверяется первым — у него свой текст.
        if (msg.contains("Тип станции не совпадает", ignoreCase = true))
            return "Станция настроена на другую роль — обратитесь к владельцу"
        // Messages starting with "Ошибка " and the two fixed parser texts count as technical; e.g.
        // "Ошибка 500" shows the generic owner text, while "Смена закрыта" passes through
        // unchanged.
        return if (msg.isEmpty() || msg.startsWith("Ошибка ")
            || msg == "Сервер ответил неразборчиво" || msg == "Пустой ответ сервера")
            "Нет прав на это действие — обратитесь к владельцу" else msg
    }
}
