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
