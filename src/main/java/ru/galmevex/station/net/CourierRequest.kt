/*
 * Sends one courier API call and turns every outcome into an ApiResult. The body comes from the
 * multipart or the JSON payload, the call is built with the courier token, and the response is
 * decoded through the given type token. Transport or read exceptions become Api.offline, and blank
 * or unparsable bodies become Fail with a message based on the status. Only a successful envelope
 * with non-null data becomes Ok.
 */
package ru.galmevex.station.net

import com.google.gson.reflect.TypeToken
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun <T> courierRequest(
    multipart: MultipartBody?, payload: Any?, method: String, path: String, type: TypeToken<CourierEnvelope<T>>
): ApiResult<T> {
    // multipart важнее JSON-payload; без обоих запрос уходит без тела
    val body = when {
        multipart != null -> multipart
        payload != null -> Api.gson.toJson(payload).toRequestBody(Api.JSON)
        else -> null
    }
    // ошибка соединения — offline
    val res = try {
        // execute() blocks the calling coroutine's thread until the response or failure arrives.
        Api.http.newCall(Api.build(method, path, body, Api.courierToken)).execute()
    } catch (e: Exception) {
        return Api.offline(e)
    }
    // сбой при чтении тела тоже уходит в offline
    return try {
        res.use { r ->
            Api.clockSuspect = false
            val raw = r.body?.string().orEmpty()
            if (raw.isBlank()) return@use ApiResult.Fail(
                r.code,
                if (r.isSuccessful) "Пустой ответ сервера" else "Ошибка сервера ${r.code}"
            )
            // при 2xx и Map-типе данных пустой data:[] приводим к объекту
            val json = if (r.isSuccessful && type.type.toString().contains("java.util.Map")) Api.emptyDataAsObject(raw) else raw
            // null — тело не разобралось
            val env: CourierEnvelope<T>? = try {
                // The token's runtime type carries T, so Gson can build the generic envelope.
                Api.gson.fromJson<CourierEnvelope<T>>(json, type.type)
            } catch (e: Exception) {
                null
            }
            // For example, a 503 with a non-JSON body gives the "temporarily unavailable" text,
            // while a 400 gives "unparsable".
            env ?: return@use ApiResult.Fail(
                r.code,
                if (r.code >= 500) "Сервер временно недоступен (${r.code}) — повторите позже" else "Сервер ответил неразборчиво"
            )
            // Ok только при success и непустом data, иначе Fail с сообщением и деталями
            env.data?.takeIf { env.success }?.let { ApiResult.Ok(it) }
                ?: ApiResult.Fail(r.code, env.errorMessage ?: "Ошибка ${r.code}", env.errorDetails)
        }
    } catch (e: Exception) {
        Api.offline(e)
    }
}
