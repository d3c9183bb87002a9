/*
 * Generic Gson wrapper; callers check ok before reading data or the error fields.
 */
package ru.galmevex.station.net

/**
 * Конверт ответа станции: { ok:true, data:<T> } либо { ok:false, error, errors }.
 */
class StationEnvelope<T> {
    var ok: Boolean = false
    var data: T? = null
    var error: String? = null
    var errors: Map<String, Any?>? = null
}
