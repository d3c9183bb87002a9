/*
 * Gson model of a status change reply: the order and its new status.
 */
package ru.galmevex.station.net

class StatusResult {
    var id: Int = 0
    var status: String? = null
}
