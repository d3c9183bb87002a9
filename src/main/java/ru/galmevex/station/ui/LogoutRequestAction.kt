/*
 * A callback that only raises the ask-logout flag to true; it performs no logout itself.
 */
package ru.galmevex.station.ui

import androidx.compose.runtime.MutableState

internal class LogoutRequestAction(
    private val askLogoutState: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        askLogoutState.value = true
    }
}
