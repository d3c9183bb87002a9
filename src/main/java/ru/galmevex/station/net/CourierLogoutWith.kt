/*
 * Best-effort courier logout: a POST with an empty JSON object for the given token. Blank tokens
 * skip the call, and errors are swallowed.
 */
package ru.galmevex.station.net

import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun courierLogoutWith(token: String?) {
    if (!token.isNullOrBlank()) try {
        Api.http.newCall(Api.build("POST", "/api/v1/auth/logout", "{}".toRequestBody(Api.JSON), token)).execute().close()
    } catch (e: Exception) {
    }
}
