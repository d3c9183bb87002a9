/*
 * Runs one station HTTP request on the IO dispatcher and turns the reply into an ApiResult. The
 * payload becomes a JSON body, and the token falls back to Api.stationToken. Every response that
 * arrives first updates the shared Api clock state. Only then do the 304 shortcut, body read,
 * envelope parse and success check run, in that order.
 */
package ru.galmevex.station.net

import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import ru.galmevex.station.core.LogScrub

/**
 * Вызов станции с разбором конверта:
 *   — 304 и notModified вернул значение            -> Ok(значение)
 *   — пустое тело                                  -> Fail (при ошибке HTTP — с retryAfterSec)
 *   — envelope == null                             -> Fail(HTTP code, "...неразборчиво...", retryAfterSec)
 *   — envelope.ok && envelope.data != null        -> onOk(resp, data), затем Ok(data)
 *   — иное                                         -> Fail(HTTP code, error ?: "Ошибка <code>")
 * Исключение при запросе превращается в [Api.offline].
 */
suspend fun <T> station(
    method: String,
    path: String,
    payload: Any? = null,
    token: String? = null,
    extraHeaders: Map<String, String>? = null,
    notModified: (() -> T?)? = null,
    type: TypeToken<StationEnvelope<T>>,
    onOk: ((Response, T) -> Unit)? = null,
): ApiResult<T> = withContext(Dispatchers.IO) {
    // A null payload sends no body at all, not the JSON text null.
    val body = payload?.let { Api.gson.toJson(it).toRequestBody(Api.JSON) }
    // Any exception in this block, including one thrown by onOk, becomes Api.offline(e).
    try {
        // execute() blocks, which is why the call runs on Dispatchers.IO. use closes the response
        // even on the early returns below.
        Api.http.newCall(Api.build(method, path, body, token ?: Api.stationToken, extraHeaders ?: emptyMap())).execute().use { resp ->
            Api.clockSuspect = false
            // This runs before any status check, so 304 and error replies also refresh the server
            // time.
            Api.rememberServerTime(resp.header("Date"))
            // 304: данные берутся у вызывающего, если они у него есть.
            if (resp.code == 304 && notModified != null) notModified()?.let {
                // If notModified returns null, control falls through to the body. A 304 with an
                // empty body then gives Fail(304, "Ошибка сервера 304"), because OkHttp counts
                // only 2xx as successful.
                return@withContext ApiResult.Ok(it)
            }
            val str = resp.body?.string() ?: ""
            // Retry-After is honoured only for 429 and 503. A 500 always gets retry 0.
            val retry = if (resp.code == 429 || resp.code == 503) LogScrub.retryAfterSec(resp.header("Retry-After")) else 0
            if (str.isBlank())
                return@withContext if (resp.isSuccessful) ApiResult.Fail(resp.code, "Пустой ответ сервера")
                    else ApiResult.Fail(resp.code, "Ошибка сервера ${resp.code}", retryAfterSec = retry)
            val env: StationEnvelope<T>? = try {
                // The TypeToken supplies the full generic type that the erased T cannot. A parse
                // exception is treated like a JSON null.
                Api.gson.fromJson<StationEnvelope<T>>(str, type.type)
            } catch (e: Exception) {
                null
            }
            if (env == null) {
                // Only a 429 tries to pull readable text out of an unparsable body.
                val msg = if (resp.code == 429) Api.foreignErrorText(str) else null
                return@withContext ApiResult.Fail(resp.code, msg ?: "Сервер ответил неразборчиво", retryAfterSec = retry)
            }
            val data = env.data
            // ok=true with missing data still fails. For example, {"ok":true} on a 200 reply gives
            // Fail(200, "Ошибка 200").
            if (env.ok && data != null) {
                // onOk runs while the response is still open, so its headers can be read.
                onOk?.invoke(resp, data)
                ApiResult.Ok(data)
            }
            else ApiResult.Fail(resp.code, env.error?.takeIf { it.isNotBlank() } ?: "Ошибка ${resp.code}", env.errors, retry)
        }
    } catch (e: Exception) { Api.offline(e) }
}
