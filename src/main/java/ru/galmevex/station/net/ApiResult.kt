/*
 * Carries an API call's outcome as one of three cases: Ok with data, Fail with the HTTP code and
 * server details, or Offline.
 */
package ru.galmevex.station.net

/**
 * Результат вызова API. Сетевой сбой/таймаут приходит как [Offline], а не
 * исключением. Ошибочный HTTP-ответ — как [Fail].
 */
sealed class ApiResult<out T> {
    data class Ok<T>(val data: T) : ApiResult<T>()
    data class Fail(
        val code: Int, val message: String,
        val errors: Map<String, Any?>? = null,
        /** Секунды из Retry-After при ответе 429/503. */
        val retryAfterSec: Int = 0,
    ) : ApiResult<Nothing>()
    /** timedOut=true — вызов оборван таймаутом. */
    data class Offline(val message: String, val timedOut: Boolean = false) : ApiResult<Nothing>()

    /**
     * Yields data only for Ok. Fail and Offline both give null.
     */
    val okOrNull: T? get() = (this as? Ok)?.data
}
