/*
 * Holds Compose-observable fields for one screen and updates them from a single API result, so
 * composables reading them recompose when they change.
 */
package ru.galmevex.station.core

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import ru.galmevex.station.net.Api
import ru.galmevex.station.net.ApiResult

/** Универсальное отображение состояния экрана: данные / оффлайн / ошибка. */
class ScreenState<T> {
    var data by mutableStateOf<T?>(null)
    var offline by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    /**
     * Starts as true and becomes false after the first apply(), whatever the result.
     */
    var loading by mutableStateOf(true)

    fun apply(r: ApiResult<T>) {
        loading = false
        // Offline keeps the last data and error. Fail keeps the last data but replaces the error.
        // Only Ok clears both flags.
        when (r) {
            is ApiResult.Ok -> { data = r.data; offline = false; error = null }
            is ApiResult.Offline -> { offline = true }
            is ApiResult.Fail -> { error = Api.userText(r); offline = false }
        }
    }
}
