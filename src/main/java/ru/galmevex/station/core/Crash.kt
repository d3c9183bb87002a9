/*
 * Keeps a bounded, newest-first crash.log in the app's files directory and forwards errors to
 * CrashReport. install must run first: it sets the directory and chains a global handler that logs
 * the error, records it, schedules a relaunch and then hands it to the previous handler. note logs
 * caught errors at most once a minute, while lastSummary and clear read and remove the same file.
 */
package ru.galmevex.station.core

import android.content.Context

import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.launch
import ru.galmevex.station.net.Api
import ru.galmevex.station.net.ApiResult

/**
 * Пишет необработанные и перехваченные ошибки в crash.log и передаёт их в CrashReport.
 */
object Crash {
    private const val FILE = "crash.log"
    private const val MAX = 64 * 1024
    /**
     * Null until install runs; before that, write does nothing and lastSummary returns null.
     */
    private var dir: File? = null

    fun install(ctx: Context) {
        dir = ctx.filesDir
        // The applicationContext is needed only inside the handler; captured in a local val.
        val appCtx = ctx.applicationContext
        CrashReport.init(appCtx)
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try { write(t.name, e) } catch (_: Throwable) {}
            CrashReport.record("fatal", e); CrashReport.scheduleRelaunch(appCtx)
            // Передаём в стандартный обработчик, ошибку не глотаем.
            prev?.uncaughtException(t, e)
        }
    }

    private fun file(): File? = dir?.let { File(it, FILE) }

    /** Записывает перехваченную ошибку; не чаще раза в минуту. */
    @Volatile private var lastNoteAt = 0L

    fun note(e: Throwable) {
        try {
            val now = android.os.SystemClock.elapsedRealtime()
            // A stamp of 0 means nothing has been noted yet; elapsedRealtime is monotonic, so
            // wall-clock changes do not affect the one-minute window.
            if (lastNoteAt != 0L && now - lastNoteAt < 60_000L) return
            lastNoteAt = now
            write(Thread.currentThread().name + " (перехвачено)", e)
            CrashReport.record("ui_unhandled", e)
        } catch (_: Throwable) {}
    }

    private fun write(threadName: String, e: Throwable) {
        val f = file() ?: return
        val sw = StringWriter(); e.printStackTrace(PrintWriter(sw))
        val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale("ru", "RU")).format(Date())
        val raw = sw.toString()
        val entry = "=== $stamp · поток $threadName\n${LogScrub.scrub(raw)}\n"
        // Prepend latest; keep bounded. Reading the previous log is best-effort.
        val old = runCatching { if (f.exists()) f.readText() else "" }.getOrDefault("")
        // take counts characters, not bytes, so the oldest entries at the end are cut once the
        // text exceeds 64 * 1024 characters.
        val merged = (entry + old).take(MAX)
        f.writeText(merged)
    }

    /** First lines of the latest crash (null — nothing to show). */
    fun lastSummary(): String? {
        val f = file() ?: return null
        if (!f.exists()) return null
        return runCatching {
            // An existing but empty file yields one empty line, so the result is an empty string,
            // not null.
            f.readText().lineSequence().take(4).toList()
                .takeIf { it.isNotEmpty() }?.joinToString("\n")?.trim()?.take(400)
        }.getOrNull()
    }

    /** Deletes the crash log. */
    fun clear() { runCatching { file()?.delete() } }
}

/**
 * Леджер крашей для сервера: файл crash_reports.json в filesDir, группировка по правилам
 * [CrashLogic]; отправка пакетами через [Api.crashReports] при следующем старте.
 */
object CrashReport {
    private const val FILE = "crash_reports.json"
    private const val LAST_CRASH = "crash_relaunch"
    private var dir: File? = null
    private val lock = Any()
    private val type = object : com.google.gson.reflect.TypeToken<List<CrashRecord>>() {}.type

    /** Запоминает каталог и через несколько секунд отправляет накопленное. */
    fun init(ctx: Context) {
        dir = ctx.filesDir
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
            kotlinx.coroutines.delay(CrashLogic.RELAUNCH_DELAY_MS)
            flush()
        }
    }

    private fun load(): List<CrashRecord> = runCatching {
        val f = File(dir ?: return emptyList(), FILE)
        if (!f.exists()) emptyList() else Api.gson.fromJson<List<CrashRecord>>(f.readText(), type) ?: emptyList()
    }.getOrDefault(emptyList())

    private fun save(list: List<CrashRecord>) {
        val d = dir ?: return
        runCatching { File(d, FILE).writeText(Api.gson.toJson(list)) }
    }

    /** Записывает ошибку [e] вида [kind] в леджер; синхронно, годится для обработчика падений. */
    fun record(kind: String, e: Throwable) {
        try {
            val sw = StringWriter(); e.printStackTrace(PrintWriter(sw))
            val stack = LogScrub.scrub(sw.toString())
            val now = System.currentTimeMillis()
            val rec = CrashRecord().apply {
                id = UUID.randomUUID().toString()
                at = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(Date(now))
                this.kind = kind
                message = LogScrub.scrub(e.message ?: CrashLogic.firstLine(stack))
                this.stack = stack
                appVersion = Api.appVersionHeader()
                os = "Android ${android.os.Build.VERSION.RELEASE} (SDK ${android.os.Build.VERSION.SDK_INT})"
                savedAt = now
            }
            synchronized(lock) { save(CrashLogic.add(load(), rec, inflight, now)) }
        } catch (_: Throwable) {}
    }

    /** id записей, уходящих сейчас на сервер. */
    private val inflight = java.util.Collections.synchronizedSet(HashSet<String>())

    /** Отправляет один пакет; принятые сервером записи удаляются, отказ ставит паузу. */
    suspend fun flush() {
        if (Api.stationToken.isNullOrBlank()) return
        if (CrashLogic.pauseActive(Prefs.crashPauseUntil, System.currentTimeMillis())) return
        val batch = synchronized(lock) { CrashLogic.batch(CrashLogic.prune(load(), System.currentTimeMillis())) }
        if (batch.isEmpty()) return
        inflight.addAll(batch.map { it.id })
        try {
            when (val r = Api.crashReports(batch.map { CrashLogic.toItem(it) })) {
                is ApiResult.Ok -> synchronized(lock) { save(CrashLogic.removeAccepted(load(), r.data.accepted ?: emptyList())) }
                is ApiResult.Fail -> Prefs.crashPauseUntil =
                    CrashLogic.pauseAfter(r.code, r.retryAfterSec).let { if (it > 0) System.currentTimeMillis() + it else 0L }
                is ApiResult.Offline -> {}
            }
        } finally {
            inflight.removeAll(batch.map { it.id }.toSet())
        }
    }

    /** Перезапуск MainActivity через [CrashLogic.RELAUNCH_DELAY_MS], если [CrashLogic.relaunchAllowed]. */
    fun scheduleRelaunch(ctx: Context) {
        try {
            val sp = ctx.getSharedPreferences(LAST_CRASH, Context.MODE_PRIVATE)
            val now = android.os.SystemClock.elapsedRealtime()
            val last = sp.getLong("last", 0L)
            sp.edit().putLong("last", now).commit()
            if (!CrashLogic.relaunchAllowed(Prefs.stationType, Prefs.stationToken != null, last, now)) return
            val pi = android.app.PendingIntent.getActivity(
                ctx, 0,
                android.content.Intent(ctx, ru.galmevex.station.MainActivity::class.java)
                    .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK),
                android.app.PendingIntent.FLAG_ONE_SHOT or android.app.PendingIntent.FLAG_IMMUTABLE
            )
            val am = ctx.getSystemService(Context.ALARM_SERVICE) as android.app.AlarmManager
            am.set(android.app.AlarmManager.ELAPSED_REALTIME, now + CrashLogic.RELAUNCH_DELAY_MS, pi)
        } catch (_: Throwable) {}
    }
}
