/*
 * Submits staff credentials by marking the gate busy and checking them with Api.verifyStaff in a
 * coroutine on the given scope. It then either calls onPass or clears busy and puts an error text
 * into err.
 */
package ru.galmevex.station.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.galmevex.station.net.Api
import ru.galmevex.station.net.ApiResult

internal class StaffGateSubmit(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val err: MutableState<String?>,
    private val onPass: () -> Unit,
    private val login: MutableState<String>,
    private val pass: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Clearing err before launching hides the previous attempt's message while the check runs.
        busy.value = true; err.value = null
        scope.launch {
            // The login is trimmed, but the password is sent exactly as typed.
            when (val r = Api.verifyStaff(login.value.trim(), pass.value)) {
                is ApiResult.Ok -> { busy.value = false; onPass() }
                is ApiResult.Fail -> {
                    busy.value = false
                    err.value = when (r.code) {
                        // For 401, 422 and 429 a login message from the server wins. Other codes
                        // fall back to Api.userText.
                        401, 422 -> r.serverLoginText()
                            ?: "Неверный логин или пароль"
                        429 -> r.serverLoginText()
                            ?: "Слишком много попыток — подождите минуту и повторите"
                        else -> Api.userText(r)
                    }
                }
                is ApiResult.Offline -> {
                    busy.value = false
                    // Only the certificate-check message is shown as is. Any other offline reason
                    // becomes a generic no-connection text.
                    err.value = (r.message.takeIf {
                        it == Api.CLOCK_HINT
                    } ?: "Нет связи с сервером — проверить пароль нельзя")
                }
            }
        }
    }
}
