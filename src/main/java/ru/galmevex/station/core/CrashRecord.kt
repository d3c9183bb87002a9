/*
 * Mutable sample of one crash group; `CrashLogic.add` updates `count`, `at` and `savedAt` in
 * place.
 */
package ru.galmevex.station.core

/** Один образец группы крашей. [id] проверяется через [CrashLogic.validId];
 *  [savedAt] — время сохранения для [CrashLogic.prune], в элемент отправки не идёт. */
class CrashRecord {
    var id: String = ""
    var at: String = ""
    var kind: String = "fatal"
    var message: String = ""
    var stack: String = ""
    var count: Int = 1
    var appVersion: String = ""
    var os: String = ""
    /**
     * Zero means unset, and `prune` keeps such records.
     */
    var savedAt: Long = 0L
}
