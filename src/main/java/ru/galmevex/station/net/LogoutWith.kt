/*
 * Sends a DELETE with no body to the station logout path, then closes the response without reading
 * it.
 */
package ru.galmevex.station.net

// отозвать переданный токен (не текущий); ошибки игнорируются
suspend fun logoutWith(token: String?) {
    if (!token.isNullOrBlank()) try {
        Api.http.newCall(Api.build("DELETE", "/api/v1/station/logout", null, token)).execute().close()
    } catch (e: Exception) {
    }
}
