/*
 * Pure decision rules for the courier screen: how much cash to hand over, how a failure reason is
 * composed, which statuses allow failing or releasing, how server messages and owed tips are
 * worded, and how to read a 404 after an uncertain request.
 */
package ru.galmevex.station.core

import java.math.BigDecimal

/**
 * Правила действий курьера. Экранная форма только рисует то, что решено здесь.
 */
object CourierActions {

    /**
     * Сумма к сдаче: ничего, если остаток [left] не положителен; иначе остаток плюс [pending],
     * когда тот положителен.
     */
    fun handoverAmount(pending: BigDecimal, left: BigDecimal): BigDecimal? =
        when {
            // E.g. left 0 gives null whatever pending is.
            left.signum() <= 0 -> null
            // E.g. pending 50 and left 100 give 150; pending -20 and left 100 give 100.
            pending.signum() > 0 -> pending + left
            else -> left
        }

    /**
     * Причина неудачи = выбранный пресет + собственный текст через «: », обрезанные до [REASON_MAX].
     */
    const val REASON_MAX = 200
    /**
     * E.g. preset "Неверный адрес" and free text " дом 5 " give "Неверный адрес: дом 5"; blank
     * parts are dropped, so two blank parts give "". Trimming after take also removes a space left
     * at the cut.
     */
    fun reason(preset: String?, free: String): String =
        listOfNotNull(preset?.trim()?.takeIf { it.isNotEmpty() }, free.trim().takeIf { it.isNotEmpty() })
            .joinToString(": ").take(REASON_MAX).trim()

    /** Готовые причины неудачи доставки. */
    val PRESET_REASONS = listOf(
        "Клиент не открыл",
        "Не отвечает телефон",
        "Неверный адрес",
    )

    /** Надпись «заказ снят с курьера». */
    const val GONE_TEXT = "Готово — заказ снят с вас"

    /**
     * Only these two statuses allow marking a delivery as failed; null gives false.
     */
    fun canFail(status: String?): Boolean = status == "ready" || status == "in_delivery"

    /** Вернуть заказ можно только из «готово» и пока он не выдан. */
    fun canRelease(status: String?, issued: Boolean): Boolean =
        status == "ready" && !issued

    /**
     * Заголовок с причиной от сервера; пустые и технические сообщения не добавляются.
     */
    fun withServerReason(title: String, serverMessage: String?): String {
        val msg = serverMessage?.trim().orEmpty()
        // Same technical-message test as in AccessLogic.forbiddenText, but here such messages
        // leave the title bare.
        return if (msg.isNotEmpty() && !msg.startsWith("Ошибка ")
            && msg != "Сервер ответил неразборчиво" && msg != "Пустой ответ сервера")
            "$title: $msg" else title
    }

    /**
     * Строка о чаевых, которые заведение должно курьеру; при нуле или отсутствии суммы — null.
     */
    fun tipsOwedLine(owed: BigDecimal?, format: (BigDecimal) -> String): String? =
        if (owed != null && owed.signum() > 0)
            "Заведение должно вам чаевые: ${format(owed)}"
        else null

    /**
     * Долг чаевых по заведениям, своё заведение [ownShop] — первым. [shops] == null — фолбэк на общую
     * сумму [owed]; заведения с нулевым долгом не показываются, а если их не осталось — null.
     */
    fun tipsOwedByShopLine(
        shops: List<Pair<String?, BigDecimal>>?,
        owed: BigDecimal?,
        ownShop: String?,
        format: (BigDecimal) -> String,
    ): String? {
        // A null list and an empty list differ: null falls back to the total owed, while an empty
        // list yields null.
        if (shops == null) return tipsOwedLine(owed, format)
        val live = shops.filter { it.second.signum() > 0 }
        if (live.isEmpty()) return null
        val ownName = ownShop?.trim().orEmpty()
        // Matching ignores case and surrounding spaces, and takes the first matching shop.
        val myEntry = if (ownName.isNotEmpty()) live.firstOrNull { it.first?.trim().equals(ownName, true) } else null
        if (myEntry != null) {
            // Removes only the first pair equal to the matched one.
            val rest = live - myEntry
            val head = "«${shopName(myEntry)}» должно вам чаевые: ${format(myEntry.second)}"
            // E.g. live [("Кафе",100),("Пекарня",50)] with ownShop "кафе" and a plain-number
            // format gives "«Кафе» должно вам чаевые: 100. Ещё: Пекарня — 50".
            return if (rest.isEmpty()) head
            else "$head. Ещё: " + rest.joinToString(", ") { "${shopName(it)} — ${format(it.second)}" }
        }
        // Своё заведение не найдено: одно — по имени, несколько — списком.
        if (live.size == 1) return "«${shopName(live[0])}» должно вам чаевые: ${format(live[0].second)}"
        return "Чаевые вам должны: " + live.joinToString(", ") { "${shopName(it)} — ${format(it.second)}" }
    }

    /** Имя заведения для строки; пустое или отсутствующее заменяется общим словом. */
    private fun shopName(e: Pair<String?, BigDecimal>) = e.first?.takeIf { it.isNotBlank() } ?: "заведение"

    /**
     * Исход запроса неизвестен: нет ответа (0), таймаут (408) или ошибка сервера (5xx).
     */
    fun unknownOutcome(code: Int): Boolean = code == 0 || code == 408 || code >= 500

    /**
     * Заказ считается закрытым после неизвестного исхода: сервер ответил 404, исход прошлого запроса
     * был неизвестен и заказ больше не числится за курьером.
     */
    fun settledAfterUnknown(code: Int, hadUnknown: Boolean, stillMine: Boolean?): Boolean =
        code == 404 && hadUnknown && stillMine == false
}
