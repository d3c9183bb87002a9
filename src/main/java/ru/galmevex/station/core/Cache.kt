/*
 * Keeps one JSON file per key under filesDir/cache, writes it atomically through a temp file and
 * rename, and reads it back with the file's mtime as the snapshot time. init must run first; until
 * then every call does nothing or returns null.
 */
package ru.galmevex.station.core

import android.content.Context
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Последние успешные ответы сервера на диске, файл на ключ.
 */
object Cache {
    private var dir: File? = null

    fun init(ctx: Context) {
        File(ctx.filesDir, "cache").apply { mkdirs() }.also { dir = it }
    }

    // Файл на ключ; время снимка — в mtime файла.
    private fun f(key: String) = dir?.let { File(it, "$key.json") }

    /**
     * Снести всё, чего нет в [keep] (сравнивается имя файла без расширения).
     */
    fun clearAll(keep: Set<String> = emptySet()) {
        try {
            dir?.listFiles()?.forEach { if (it.nameWithoutExtension !in keep) it.delete() }
        } catch (_: Throwable) {}
    }

    /**
     * Записать снимок. [sync]=true дожидается сброса данных на диск.
     */
    fun put(key: String, json: String, sync: Boolean = false) {
        val file = f(key) ?: return
        // Один ключ — один монитор: записи одного файла не пересекаются.
        synchronized(locks.getOrPut(key) { Any() }) {
            try {
                // Пишем во временный рядом и переименовываем: убийство посреди записи оставит
                // старый файл или новый, а не полуфразу.
                val tmp = File(file.parentFile, file.name + ".tmp")
                tmp.outputStream().use {
                    it.write(json.toByteArray())
                    // fd.sync blocks until the data reaches the device; a failed sync is ignored
                    // and the write still proceeds.
                    if (sync) runCatching { it.fd.sync() }
                }
                // When the rename fails, the old file is deleted and the rename is tried once
                // more.
                if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
            } catch (_: Throwable) {}
        }
    }

    /**
     * One lock object per key, created on first put and never removed.
     */
    private val locks = ConcurrentHashMap<String, Any>()

    /** Снимок и время его записи (mtime файла); null, если снимка нет или он не прочитался. */
    fun get(key: String): Pair<String, Long>? = try {
        // The time is File.lastModified, in milliseconds since the epoch; read errors give null.
        f(key)?.takeIf { it.exists() }?.let { it.readText() to it.lastModified() }
    } catch (_: Throwable) { null }

    fun remove(key: String) { try { f(key)?.delete() } catch (_: Throwable) {} }

    /** Снести весь снимок. */
    fun clear() { try { dir?.listFiles()?.forEach { it.delete() } } catch (_: Throwable) {} }
}
