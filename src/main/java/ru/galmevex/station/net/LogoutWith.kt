/*
 * Sends a DELETE with no body to the station logout path on the IO dispatcher, then closes the
 * response without reading it.
 */
package ru.galmevex.station.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// отозвать переданный токен (не текущий); ошибки игнорируются
suspend fun logoutWith(token: String?) {
    if (!token.isNullOrBlank()) try {
        withContext(Dispatchers.IO) { Api.http.newCall(Api.build("DELETE", "/api/v1/station/logout", null, token)).execute().close() }
    } catch (e: Exception) {
    }
}
