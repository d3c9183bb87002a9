/*
 * Masks secrets in log text by chaining four regex replacements, applied in this order: bearer
 * tokens, JWT-shaped strings, key-value secrets, then long digit runs. Each step sees the output
 * of the previous one. retryAfterSec separately turns a Retry-After header into a bounded pause.
 */
package ru.galmevex.station.core

/**
 * Маскировка секретов в тексте для загрузки лога на сервер.
 *
 * В тексте могут оказаться фрагменты заголовков (Bearer <токен>), JWT-токены,
 * пароли и коды, а также телефоны — их маскируем.
 */
object LogScrub {
    private val BEARER = Regex("(?i)bearer\\s+[A-Za-z0-9._~+/=-]+")
    private val JWT = Regex("eyJ[A-Za-z0-9_-]{5,}\\.[A-Za-z0-9_-]{5,}\\.[A-Za-z0-9_-]*")
    // Группа 1 — ключ с разделителем (сохраняем), остальное — значение (маскируем).
    private val SECRET_KV = Regex(
        "(?i)((?<![A-Za-z0-9_])\"?(?:token|password|passwd|pass|pwd|code|otp|secret)\"?\\s*[:=]\\s*)\"?[^\\s\",}&]+",
    )
    // Последовательности от 7 цифр (с возможными разделителями); оставляем только 4 последние цифры.
    private val LONG_DIGITS = Regex("\\+?\\d(?:[\\s().-]?\\d){6,}")

    /** Заменяет найденные секреты маской; у длинных цифровых последовательностей оставляет 4 последние цифры. */
    fun scrub(text: String): String {
        if (text.isEmpty()) return text
        // The digit step runs last and also catches numbers left outside keyed values. For
        // example, "8-912-345-67-89" has 11 digits joined by single separators and becomes
        // "***6789".
        return LONG_DIGITS.replace(
            SECRET_KV.replace(
                JWT.replace(
                    BEARER.replace(text, "Bearer ***"),
                    "***",
                ),
            ) { "${it.groupValues[1]}***" },
        ) { "***" + it.value.filter { c -> c in '0'..'9' }.takeLast(4) }
    }

    /** Парсит заголовок Retry-After (секунды) в паузу, сек; не больше 300, иначе 0. */
    fun retryAfterSec(header: String?): Int {
        // A null, blank or non-integer header gives 0. "120" gives 120, "900" is capped to 300,
        // and "-5" gives 0.
        val n = header?.trim()?.toLongOrNull() ?: return 0
        return if (n > 0) minOf(n, 300).toInt() else 0
    }
}
