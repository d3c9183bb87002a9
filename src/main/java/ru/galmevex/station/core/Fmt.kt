/*
 * Turns money, quantities and timestamps into Russian display strings. All date parsing and
 * printing goes through LocFmt, which keeps one SimpleDateFormat per thread and rebuilds it when
 * the resolved zone id changes. Server strings parse in Moscow time. Preorder strings parse in the
 * shop zone set by setShopZone, or in the system zone when none is set. The minute counters and
 * labels build on these two parsers, while the clock and stamp outputs print in the system zone.
 */
package ru.galmevex.station.core

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Форматирование ₽ с разрядкой NBSP; копейки двумя знаками, если они не нулевые.
 */
object Fmt {
    fun money(v: BigDecimal?): String {
        // Null counts as zero, and rounding happens before splitting, so 1.005 becomes 1.01.
        val d = (v ?: BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP)
        // The sign is taken after rounding, so -0.001 rounds to 0.00 and gets no minus sign.
        val sign = if (d.signum() < 0) "\u2212" else ""
        val abs = d.abs()
        val whole = abs.toBigInteger().toString()
        // The digits are reversed, cut into threes, joined with NBSP and reversed back, so
        // "1234567" becomes "1 234 567".
        val grouped = whole.reversed().chunked(3).joinToString("\u00A0").reversed()
        // The fraction is scaled to kopecks. 12.50 gives 50 and prints ",50 ₽", while 12.00 gives
        // 0 and the kopecks are left out.
        val kop = abs.remainder(BigDecimal.ONE).movePointRight(2).toInt()
        return if (kop == 0) "$sign$grouped\u00A0₽"
        else "$sign$grouped,${"%02d".format(kop)}\u00A0₽"
    }

    /** Количество: целое без дробной части, иначе до 3 знаков. */
    fun qty(v: Double): String {
        // A value that survives the Long round trip unchanged is whole, so 2.0 prints as "2".
        if (v == v.toLong().toDouble()) return v.toLong().toString()
        // The ru locale gives a comma, and trailing zeros and then a bare separator are stripped.
        // 0.43 becomes "0,430" and then "0,43". 1.0004 becomes "1,000" and then "1".
        return "%.3f".format(RU, v).trimEnd('0').trimEnd('.', ',')
    }

    /**
     * Количество + единица (шт / кг / г / л ...). Для «шт» единицу не
     * дублируем; для остальных — пишем короткой меткой.
     * «3», «0,43 кг», «0,5 л».
     */
    fun qtyUnit(v: Double, unit: String?): String {
        val u = unit?.trim().orEmpty()
        val lc = u.lowercase()
        // A blank unit, or шт / шт. in any case, gives the bare number.
        if (u.isEmpty() || lc == "шт" || lc == "шт.") return qty(v)
        return "${qty(v)}\u00A0$u"
    }

    /** yyyy-MM-dd HH:mm:ss (secs) or yyyy-MM-dd HH:mm (no secs) → Date. null when empty/bad/"0000-..". */
    fun parseServer(s: String?): Date? {
        if (s.isNullOrBlank() || s.startsWith("0000")) return null
        // A 16-character value has no seconds, so ":00" is appended to fit the seconds pattern.
        val v = if (s.length == 16) "$s:00" else s
        // Parse exceptions become null.
        return runCatching { FMT_SERVER.get()?.parse(v) }.getOrNull()
    }

    // ── Форматтер на поток; зона — фиксированная, иначе из поставщика,
    //    иначе системная. При смене зоны форматтер пересоздаётся.
    private class LocFmt(private val pattern: String, private val fixedTz: String? = null,
                         private val tz: (() -> String?)? = null) {
        /**
         * One instance per thread, because SimpleDateFormat is not thread-safe.
         */
        private val tl = ThreadLocal<SimpleDateFormat>()
        fun get(): SimpleDateFormat {
            val id = fixedTz ?: tz?.invoke() ?: TimeZone.getDefault().id
            val cached = tl.get()
            // Rebuilding on an id mismatch means a later setShopZone takes effect on each thread's
            // next get.
            if (cached == null || cached.timeZone.id != id) {
                tl.set(SimpleDateFormat(pattern, RU).apply { timeZone = TimeZone.getTimeZone(id) })
            }
            return tl.get()!!
        }
    }
    /**
     * These three have no zone source, so they follow the current system default.
     */
    private val HHMM = LocFmt("HH:mm")
    private val DDMM_HHMM = LocFmt("dd.MM HH:mm")
    private val DAY = LocFmt("yyyyMMdd")
    /** Серверное время — МСК. */
    private val FMT_SERVER = LocFmt("yyyy-MM-dd HH:mm:ss", "Europe/Moscow")
    /** Время предзаказа — в зоне предприятия. */
    private val FMT_WALL = LocFmt("yyyy-MM-dd HH:mm:ss", null) { shopZoneId }

    /** Зона предприятия для отображения; null = системная. */
    @Volatile private var shopZoneId: String? = null

    fun setShopZone(id: String?) {
        val v = id?.trim().orEmpty()
        // TimeZone.getTimeZone returns GMT for unknown ids. An unrecognised id therefore becomes
        // null, meaning the system zone, unless "GMT" was asked for literally.
        shopZoneId = if (v.isEmpty()) null else TimeZone.getTimeZone(v).id.takeIf { it != "GMT" || v == "GMT" }
    }

    /** Зона показа предзаказа: настройка ресторана, иначе системная. */
    private fun prZone(): TimeZone =
        shopZoneId?.let { TimeZone.getTimeZone(it) } ?: TimeZone.getDefault()

    public fun shopZone(): TimeZone = prZone()

    /** Парсит время предзаказа в зоне предприятия. */
    fun parsePreorder(s: String?): Date? {
        if (s.isNullOrBlank() || s.startsWith("0000")) return null
        val v = if (s.length == 16) "$s:00" else s
        return runCatching { FMT_WALL.get()?.parse(v) }.getOrNull()
    }

    /** Минуты с момента предзаказа; -1 если время отсутствует. */
    fun minutesSincePreorder(storedTime: String?, nowMs: Long = System.currentTimeMillis()): Int {
        // Future times clamp to 0, and minutes are floored: 119999 ms gives 1.
        val ts = parsePreorder(storedTime)?.time ?: return -1
        val diff = nowMs - ts
        if (diff < 0) return 0
        return (diff / 60000L).toInt()
    }

    /** Минуты с момента хранения; -1 если время отсутствует. */
    fun minutesSince(storedTime: String?, nowMs: Long = System.currentTimeMillis()): Int {
        // Same as minutesSincePreorder, but the string is read as Moscow time.
        val ts = parseServer(storedTime)?.time ?: return -1
        val diff = nowMs - ts
        if (diff < 0) return 0
        return (diff / 60000L).toInt()
    }

    /** Серверное время строкой HH:mm в системной зоне. */
    fun hhmm(storedTime: String?): String {
        // The value is parsed as Moscow time but printed in the system zone.
        val date = parseServer(storedTime) ?: return ""
        return HHMM.get()?.format(date) ?: ""
    }

    /**
     * Подпись предзаказа для карточки/шейпа: «Ко времени: 00:15» если на сегодня,
     * «Ко времени: 11 июл, 16:00» если на другой день. Пусто если время не задано.
     */
    fun preorder(storedTime: String?, nowMs: Long = System.currentTimeMillis()): String {
        val d = parsePreorder(storedTime) ?: return ""
        val z = prZone()
        // Both calendars use the parsing zone, so "today" is judged in the shop zone.
        val cal = java.util.Calendar.getInstance(z).apply { time = d }
        val now = java.util.Calendar.getInstance(z).apply { timeInMillis = nowMs }
        val hm = String.format(java.util.Locale.US, "%02d:%02d",
            cal.get(java.util.Calendar.HOUR_OF_DAY), cal.get(java.util.Calendar.MINUTE))
        // A match on both year and day-of-year means the same date.
        val sameDay = cal.get(java.util.Calendar.YEAR) == now.get(java.util.Calendar.YEAR) &&
            cal.get(java.util.Calendar.DAY_OF_YEAR) == now.get(java.util.Calendar.DAY_OF_YEAR)
        val whenStr = if (sameDay) hm else {
            "${cal.get(java.util.Calendar.DAY_OF_MONTH)} ${MONTHS[cal.get(java.util.Calendar.MONTH)]}, $hm"
        }
        return "Ко времени: $whenStr"
    }

    /** Сколько минут до предзаказа (от now); ≤ 0 или нет времени → -1. */
    fun minutesUntil(storedTime: String?, nowMs: Long = System.currentTimeMillis()): Int {
        val ts = parsePreorder(storedTime)?.time ?: return -1
        val diff = ts - nowMs
        // A past or current time gives -1 rather than 0.
        if (diff <= 0) return -1
        // The result is rounded up, so 60001 ms left shows 2 minutes.
        return ((diff + 59999L) / 60000L).toInt()
    }

    /** Локальное HH:mm из epoch ms. */
    fun hhmmOf(ms: Long): String = HHMM.get()?.format(Date(ms)) ?: ""

    /**
     * Метка времени: «HH:mm» за сегодня, «dd.MM HH:mm» вчера/ранее.
     */
    fun stampOf(ms: Long, nowMs: Long = System.currentTimeMillis()): String {
        val d = Date(ms)
        // Day strings are compared in the system zone.
        val sameDay = DAY.get()!!.format(d) == DAY.get()!!.format(Date(nowMs))
        return if (sameDay) HHMM.get()!!.format(d) else DDMM_HHMM.get()!!.format(d)
    }

    /** «3 мин» / «1 ч 05 мин». */
    fun age(min: Int): String {
        // Negative input, such as the -1 from the minute functions, gives an empty string.
        if (min < 0) return ""
        if (min < 60) return "$min мин"
        val h = min / 60
        val m = min % 60
        // For example, 65 gives h=1 and m=5, which prints "1 ч 05 мин".
        return "$h ч ${"%02d".format(m)} мин"
    }

    /** Тип заказа для шапки талона. */
    fun orderType(t: String?): String = when (t) {
        "dine_in" -> "В зале"
        "pickup" -> "Самовывоз"
        "delivery" -> "Доставка"
        else -> ""
    }

    /**
     * RU is declared after the LocFmt fields, but it is only read inside methods, which run after
     * the object is fully set up.
     */
    private val RU: Locale = Locale.forLanguageTag("ru-RU")

    private val MONTHS = arrayOf(
        "янв", "фев", "мар", "апр", "мая", "июн", "июл", "авг", "сен", "окт", "ноя", "дек"
    )
}
