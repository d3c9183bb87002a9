/*
 * Holds the crash ledger policy as pure functions. `add` folds a new record into a bounded list
 * after `prune` removes bad ids and expired entries. `batch` and `toItem` build the upload
 * payload, and `removeAccepted` drops the ids the server accepted. `pauseAfter` and `pauseActive`
 * govern send backoff, and `relaunchAllowed` gates auto-restart. The caller passes the ids being
 * sent as inflight, and `add` never merges into or evicts those records.
 */
package ru.galmevex.station.core

/**
 * Чистая политика завязов станции — без Android/сети/часов/диска: группировка,
 * лимиты, пакет отправки и пауза после ответа сервера.
 */
object CrashLogic {

    /** Потолок хранимых образцов (один на группу, count сшивает повторы). */
    const val MAX_RECORDS = 50

    /** Размер одного пакета отправки. */
    const val MAX_BATCH = 20

    /** Обрезка стека и сообщения в элементе пакета. */
    const val MAX_STACK = 8000
    /**
     * Limit for the message in `toItem`.
     */
    const val MAX_MESSAGE = 500

    /** Запись старше — выбрасывается при [prune]. */
    const val MAX_AGE_MS = 30L * 24 * 60 * 60 * 1000

    /** Задержка перед перезапуском. */
    const val RELAUNCH_DELAY_MS = 3_000L

    /** Перезапуск только если прошлый краш был не раньше чем за это время. */
    const val RELAUNCH_GUARD_MS = 60_000L

    /** Потолок паузы отправки. */
    const val MAX_PAUSE_MS = 2L * 60 * 60 * 1000

    /**
     * Anchored, so the whole id must be 1–64 letters, digits, dots, underscores or hyphens.
     */
    private val ID_RX = Regex("^[A-Za-z0-9._-]{1,64}$")

    /** Роли, для которых разрешён авто-перезапуск. */
    private val WORK_ROLES = setOf("kitchen", "bar", "picker")

    /** Допустимый id записи — только этот набор символов. */
    fun validId(id: String): Boolean = ID_RX.matches(id)

    /** Первая непустая строка стека. */
    fun firstLine(stack: String): String =
        stack.lineSequence().firstOrNull { it.isNotBlank() }?.trim().orEmpty()

    /** Ключ группы: kind + message + вторая строка стека (первый фрейм). */
    private fun sameKey(r: CrashRecord): String =
        "${r.kind}\u0001${r.message}\u0001${(r.stack.lineSequence().drop(1).firstOrNull() ?: "").trim()}"

    /**
     * Учёт исключения в групповом леджере:
     * - новая группа добавляется образцом;
     * - повтор группы (не из inflight) прибавляет принесённый count к существующей записи;
     * - при превышении MAX_RECORDS вытесняются самые старые записи не из inflight;
     *   если все записи inflight — вытеснение прекращается.
     */
    fun add(
        list: List<CrashRecord>,
        rec: CrashRecord,
        inflight: Set<String>,
        nowMs: Long,
    ): List<CrashRecord> {
        // Pruning first keeps expired records from absorbing the new one or counting toward
        // MAX_RECORDS.
        val out = prune(list, nowMs).toMutableList()
        val k = sameKey(rec)
        // Inflight records are skipped so a record being sent is not altered; a repeat of its
        // group becomes a separate record instead.
        val idx = out.indexOfFirst { it.id !in inflight && sameKey(it) == k }
        if (idx >= 0) {
            val ex = out[idx]
            // счётчик ограничен сверху, чтобы не переполнялся
            ex.count = (ex.count + rec.count).coerceAtMost(1_000_000)
            // An empty `at` keeps the earlier timestamp, while `savedAt` is always renewed,
            // restarting the age window.
            if (rec.at.isNotEmpty()) ex.at = rec.at
            ex.savedAt = rec.savedAt
        } else {
            // New groups go to the end, so the front holds the earliest-inserted records.
            out.add(rec)
        }
        while (out.size > MAX_RECORDS) {
            // Evicts from the front, skipping inflight ids; if every record is inflight the list
            // may stay above MAX_RECORDS.
            val victim = out.indexOfFirst { it.id !in inflight }
            if (victim < 0) break
            out.removeAt(victim)
        }
        return out
    }

    /** Отбрасывает записи с недопустимым id и протухшие по `savedAt`. */
    fun prune(list: List<CrashRecord>, nowMs: Long): List<CrashRecord> =
        list.filter {
            // Keeps unset (≤0) or future `savedAt`, such as after a clock change; otherwise a
            // record is kept only within 30 days.
            validId(it.id) && (it.savedAt <= 0 || it.savedAt > nowMs || nowMs - it.savedAt <= MAX_AGE_MS)
        }

    /** Пакет не больше [MAX_BATCH] записей. */
    fun batch(list: List<CrashRecord>): List<CrashRecord> = list.take(MAX_BATCH)

    /** Убирает записи, принятые сервером. */
    fun removeAccepted(list: List<CrashRecord>, accepted: Collection<String>): List<CrashRecord> {
        // Returns the same list instance when nothing was accepted.
        if (accepted.isEmpty()) return list
        // A hash set gives constant-time lookups in the filter.
        val acc = accepted.toHashSet()
        return list.filter { it.id !in acc }
    }

    /** Один элемент пакета отправки с обрезанными полями. */
    fun toItem(r: CrashRecord): Map<String, Any> = mapOf(
        "id" to r.id,
        "at" to r.at,
        "app" to "station",
        "app_version" to r.appVersion.take(32),
        "arch" to "android",
        "os" to r.os.take(120),
        "kind" to r.kind,
        "message" to r.message.take(MAX_MESSAGE),
        "stack" to r.stack.take(MAX_STACK),
        "count" to r.count.coerceAtLeast(1),
    )

    /**
     * Пауза отправки по коду ответа:
     * 401 → без паузы; 403/503 → 30 мин; 429 → Retry-After, но не меньше 1ч и не больше
     * [MAX_PAUSE_MS]; остальное → 5 мин.
     */
    fun pauseAfter(code: Int, retryAfterSec: Int): Long = when (code) {
        401 -> 0L
        // Example: 120 s is raised to 3600 s, giving 3_600_000 ms; 9000 s gives 9_000_000 ms,
        // capped to 7_200_000.
        429 -> (retryAfterSec.toLong().coerceAtLeast(3600L) * 1000L).coerceAtMost(MAX_PAUSE_MS)
        403, 503 -> 30L * 60 * 1000
        else -> 5L * 60 * 1000
    }

    /**
     * Авто-перезапуск разрешён только залогиненной станции с рабочей ролью и только если
     * прошлый краш был не позже чем [RELAUNCH_GUARD_MS] назад.
     */
    fun relaunchAllowed(role: String?, loggedIn: Boolean, lastCrashElapsed: Long, nowElapsed: Long): Boolean {
        if (!loggedIn) return false
        // A null role fails the check; the role is trimmed and lowercased, so " Bar " passes.
        if (role?.trim()?.lowercase() !in WORK_ROLES) return false
        // Zero means no earlier crash; a timestamp ahead of now is allowed; otherwise at least 60
        // s must have passed.
        return lastCrashElapsed <= 0L || lastCrashElapsed > nowElapsed ||
            nowElapsed - lastCrashElapsed >= RELAUNCH_GUARD_MS
    }

    /** Пауза активна и не длиннее [MAX_PAUSE_MS]. */
    fun pauseActive(untilMs: Long, nowMs: Long): Boolean =
        untilMs > nowMs && untilMs - nowMs <= MAX_PAUSE_MS
}
