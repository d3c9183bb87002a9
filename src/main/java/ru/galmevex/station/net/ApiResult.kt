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

    /** Как у Result: [f] получает данные только для Ok; возвращает этот же результат. */
    inline fun onSuccess(f: (T) -> Unit): ApiResult<T> { if (this is Ok) f(data); return this }

    /** Как у Result: для Fail и Offline [f] получает исключение с их message. */
    inline fun onFailure(f: (Exception) -> Unit): ApiResult<T> {
        ((this as? Fail)?.message ?: (this as? Offline)?.message)?.let { f(Exception(it)) }
        return this
    }
}
