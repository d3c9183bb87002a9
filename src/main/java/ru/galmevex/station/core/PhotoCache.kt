/*
 * Deletes delivery photos from the app cache's photos folder, either every matching file (wipe) or
 * only expired ones (sweep), using the same deliver_*.jpg name filter.
 */
package ru.galmevex.station.core

import android.content.Context
import java.io.File

/**
 * Фото сдачи (deliver_*.jpg) в cacheDir/photos: файл живёт не дольше суток
 * с момента последнего изменения; истекшие убирает sweep, все сразу — wipe.
 */
object PhotoCache {
    /**
     * A file is stale once it is more than a day old: at 86_400_001 ms it is removed, at exactly
     * 86_400_000 ms it is kept.
     */
    const val MAX_AGE_MS = 86_400_000L // 24 часа

    /** Срок годности по имени и возрасту. lastModified=0 → возраст неизвестен, не трогаем. */
    fun isStale(name: String, lastModified: Long, now: Long): Boolean =
        name.startsWith("deliver_") && name.endsWith(".jpg") &&
            lastModified > 0 && now - lastModified > MAX_AGE_MS

    /** Вытираем все фото deliver_*.jpg независимо от возраста. */
    fun wipe(ctx: Context) {
        try {
            // listFiles() returns null when the folder is missing or unreadable, so ?. turns that
            // case into a no-op.
            File(ctx.cacheDir, "photos").listFiles()?.forEach {
                // Files that don't match the name filter are left alone, as in isStale.
                if (!it.name.startsWith("deliver_") || !it.name.endsWith(".jpg")) return@forEach
                // ошибка удаления одного файла не прерывает обход
                runCatching { it.delete() }
            }
        } catch (e: Throwable) {
            // очистка кэша не должна ронять вызывающего
        }
    }

    /** Убираем только истекшие. now — локальные часы устройства. */
    fun sweep(ctx: Context) {
        try {
            // The time is read once, so every file in one sweep is compared against the same
            // instant.
            val now = System.currentTimeMillis()
            File(ctx.cacheDir, "photos").listFiles()?.forEach { f ->
                if (isStale(f.name, f.lastModified(), now)) runCatching { f.delete() }
            }
        } catch (e: Throwable) {
            // очистка кэша не должна ронять вызывающего
        }
    }
}
