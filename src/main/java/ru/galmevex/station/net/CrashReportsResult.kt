/*
 * Gson payload listing the ids of crash reports the server accepted; null if absent.
 */
package ru.galmevex.station.net

/** Data payload: ids of the accepted reports. */
class CrashReportsResult {
    var accepted: List<String>? = null
}
