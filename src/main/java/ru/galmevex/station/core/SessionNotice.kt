/*
 * Holds a Compose-observable login-screen message that expired() sets and take() clears after
 * reading it once.
 */
package ru.galmevex.station.core

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Holds a one-shot notice explaining why the user was sent back to the login screen. */
object SessionNotice {
    const val EXPIRED = "Сессия станции закончилась или станция отключена в кабинете. " +
        "Войдите снова; если вход не получается — обратитесь к владельцу."

    /**
     * Null means no notice is pending.
     */
    val text = mutableStateOf<String?>(null)

    fun expired() {
        text.value = EXPIRED
    }

    /** Read-and-clear so the notice shows once. */
    fun take(): String? { val t = text.value; text.value = null; return t }
}
