/*
 * Shows a login screen that switches between a station form and a courier form, each sending
 * credentials to the server and storing the session it gets back before calling its callback.
 * LoginScreen holds a saveable mode flag, toggled by the bottom button, and composes exactly one
 * of StationLogin or CourierLogin. Each form checks for blank fields locally, then launches a
 * coroutine on the composition scope that calls Api. On success it writes the token into Api and
 * Prefs and invokes onIn. Failures become text through loginFailText and offlineText, while a busy
 * flag blocks repeat submits and a touched flag drives the field error highlight.
 */
package ru.galmevex.station.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import java.util.Locale
import ru.galmevex.station.core.Outbox
import ru.galmevex.station.core.Prefs
import ru.galmevex.station.core.SessionNotice
import ru.galmevex.station.core.fixPhoneInput
import ru.galmevex.station.net.Api
import ru.galmevex.station.net.ApiResult

/**
 * Entry composable; the two callbacks are passed through untouched to the form matching the
 * current mode.
 */
@Composable
fun LoginScreen(onStationIn: () -> Unit, onCourierIn: () -> Unit) {
    // Режим входа запоминается.
    val courierMode = rememberSaveable { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(24.dp))
        Text("Galmevex", color = YM.text, fontSize = 40.sp, fontWeight = FontWeight.Black)
        Text(
            if (courierMode.value) "КУРЬЕР" else "СТАНЦИЯ",
            color = YM.accent, fontSize = 26.sp, fontWeight = FontWeight.Black,
        )
        Spacer(Modifier.height(28.dp))
        Box(Modifier.widthIn(max = 460.dp)) {
            // Only one form is in composition at a time, so toggling discards the other form's
            // password, error and busy state, and its login or phone field restarts from the value
            // held in Prefs.
            if (courierMode.value) CourierLogin(onCourierIn) else StationLogin(onStationIn)
        }
        Spacer(Modifier.height(24.dp))
        // Label names the mode the user would switch to, not the current one.
        BigButton(
            if (courierMode.value) "Я станция (кухня, бар, киоск…)" else "Я курьер",
            Modifier.widthIn(max = 460.dp).fillMaxWidth(),
            bg = YM.surface2,
            fg = YM.text,
            height = 56,
            onClick = { courierMode.value = !courierMode.value },
        )
        Spacer(Modifier.height(24.dp))
    }
}

/** Логин+пароль станции. Роль (kitchen/bar/…) приходит с сервера; станции
 *  с другой ролью в приложение не пускаются. */
@Composable
private fun StationLogin(onIn: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Saveable, so the typed login survives a configuration change, while the password below uses
    // plain remember and is lost.
    val login    = rememberSaveable { mutableStateOf(Prefs.stationLogin ?: "") }
    val password = remember { mutableStateOf("") }
    val busy     = remember { mutableStateOf(false) }
    // Сообщение о сброшенной сессии, если оно ждёт в SessionNotice.
    val error    = remember { mutableStateOf<String?>(SessionNotice.take()) }
    val touched  = remember { mutableStateOf(false) }   // показывать ли «обязательное поле»
    val focus    = LocalFocusManager.current

    // Shared by the button and the keyboard Done action on the password field.
    fun submit() {
        // The button is disabled while busy, but the keyboard Done action is not, so this guard
        // stops a second request from starting.
        if (busy.value) return
        focus.clearFocus()
        // Example: login "  " with password "x" gives "Введите логин станции", and only the login
        // field turns red because each field's isError checks its own blankness.
        if (login.value.isBlank() || password.value.isBlank()) {
            touched.value = true
            error.value = when {
                login.value.isBlank() && password.value.isBlank() -> "Введите логин и пароль станции"
                login.value.isBlank() -> "Введите логин станции"
                else -> "Введите пароль"
            }
            return
        }
        touched.value = false
        busy.value = true; error.value = null
        scope.launch {
            // The login is trimmed but the password is sent exactly as typed.
            when (val r = Api.login(login.value.trim(), password.value)) {
                is ApiResult.Ok -> {
                    val d = r.data
                    val token = d.token
                    // Nothing is stored on this path; the user stays on the form with a message.
                    if (token.isNullOrBlank()) { error.value = "Сервер не выдал токен"; busy.value = false; return@launch }
                    // Normalizes before the check, so " Kitchen " becomes "kitchen". A null type
                    // stays null and falls into the rejection branch.
                    val type = d.stationType?.trim()?.lowercase(Locale.ROOT)
                    // Only these five roles are accepted by the app.
                    if (type !in setOf("kitchen", "bar", "kiosk", "picker", "queue")) {
                        // Роль не поддерживается — выданный токен сразу гасим.
                        Api.logoutWith(token)
                        // If no readable name comes back, the message falls back to the raw server
                        // value, or "—" when the type is null.
                        val typeName = stationTypeName(d.stationType)
                        error.value = (if (typeName != null) "Станция типа «$typeName»"
                            else "Роль этой станции (${d.stationType ?: "—"})") +
                            " в приложении не поддерживается — откройте её в браузере"
                        busy.value = false; return@launch
                    }
                    // From here on the login is accepted. Prefs.stationType below keeps the
                    // server's original spelling, not the lowercased value used for the check.
                    Api.stationToken = d.token
                    // Runs with the new trimmed login before Prefs.stationLogin is overwritten
                    // with it on the next line.
                    Outbox.dropForeign(login.value.trim())
                    Prefs.stationLogin = login.value.trim(); Prefs.stationToken = d.token
                    Prefs.stationType = d.stationType; Prefs.stationName = d.stationName
                    Prefs.shopName = d.shopName
                    // Stored as one comma-joined string. For example, ["orders","menu"] becomes
                    // "orders,menu", and null becomes "".
                    Prefs.permissions = (d.permissions ?: emptyList()).joinToString(",")
                    // Настройки заведения, пришедшие с входом.
                    Prefs.applyCafeSettings(d.cafeSettings)
                    // Часовой пояс заведения: прежний сбрасываем, пришедший применяем.
                    Prefs.clearShopTimezone()
                    Prefs.applyTimezone(d.timezone)
                    // Busy is reset before navigating, so the form is usable again if it stays on
                    // screen.
                    busy.value = false; onIn()
                }
                is ApiResult.Fail -> { error.value = loginFailText(r); busy.value = false }
                is ApiResult.Offline -> { error.value = offlineText(r); busy.value = false }
            }
        }
    }

    Column(Modifier.fillMaxWidth()) {
        Field(login.value, {
            // The first edit after a blank-field error clears both the highlight and the message.
            // Server errors leave touched false, so they survive typing.
            login.value = it
            if (touched.value) { touched.value = false; error.value = null }
        }, "Логин станции", KeyboardType.Text,
            isError = touched.value && login.value.isBlank())
        Spacer(Modifier.height(12.dp))
        Field(password.value, {
            password.value = it
            if (touched.value) { touched.value = false; error.value = null }
        }, "Пароль", KeyboardType.Password, password = true, onDone = { submit() },
            isError = touched.value && password.value.isBlank())
        if (error.value != null) {
            Spacer(Modifier.height(12.dp))
            // The non-null assertion holds because the value is read in the same composition right
            // after the null check.
            Text(error.value!!, Modifier.fillMaxWidth(), color = YM.danger, fontSize = 16.sp, textAlign = TextAlign.Center)
        }
        Spacer(Modifier.height(20.dp))
        // Disabled while a request runs; the label switches to show progress.
        BigButton(if (busy.value) "Входим…" else "Войти", Modifier.fillMaxWidth(), enabled = !busy.value, onClick = { submit() })
        Spacer(Modifier.height(12.dp))
        Text("Логин и пароль станции создаются в кабинете продавца: Настройки → Станции. Роль (кухня, бар, киоск, сборщик, экран очереди) приложение определит само.",
            color = YM.muted, fontSize = 14.sp)
    }
}

/** Курьер — вход по телефону + паролю, которые задаёт продавец в разделе
 *  «Курьеры». */
@Composable
private fun CourierLogin(onIn: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Prefilled from Prefs; a successful login writes the trimmed phone back.
    val phone    = rememberSaveable { mutableStateOf(Prefs.courierPhone) }
    val password = remember { mutableStateOf("") }
    val busy  = remember { mutableStateOf(false) }
    // Starts empty, unlike the station form, which can open with a session notice.
    val error = remember { mutableStateOf<String?>(null) }
    val touched = remember { mutableStateOf(false) }   // показывать ли «обязательное поле»
    val focus = LocalFocusManager.current

    fun submit() {
        if (busy.value) return
        focus.clearFocus()
        // Same blank rules as the station form, with phone-specific messages.
        if (phone.value.isBlank() || password.value.isBlank()) {
            touched.value = true
            error.value = when {
                phone.value.isBlank() && password.value.isBlank() -> "Введите телефон и пароль"
                phone.value.isBlank() -> "Введите телефон"
                else -> "Введите пароль"
            }
            return
        }
        touched.value = false
        busy.value = true; error.value = null
        scope.launch {
            // The phone is trimmed and the password is sent raw.
            when (val r = Api.courierLogin(phone.value.trim(), password.value)) {
                is ApiResult.Ok -> {
                    val courierToken = r.data.token
                    if (courierToken.isNullOrBlank()) { error.value = "Сервер не выдал токен"; busy.value = false; return@launch }
                    // Страховка: пробуем дашборд ЭТИМ токеном — вдруг не-курьерский.
                    Api.courierToken = courierToken
                    val probe = Api.courierDashboard()
                    // Only a 403 rejects the login. Any other failure, or an Offline probe, falls
                    // through and the token is saved.
                    if (probe is ApiResult.Fail && probe.code == 403) {
                        // Revokes the token on the server and clears it from Api, so a rejected
                        // login leaves no active courier session.
                        Api.courierLogoutWith(courierToken); Api.courierToken = null
                        error.value = "Этот аккаунт не курьер. Доступ курьеру открывает продавец в разделе «Курьеры»."
                        busy.value = false; return@launch
                    }
                    // Persisted only after the probe passes.
                    Prefs.courierToken = courierToken; Prefs.courierPhone = phone.value.trim()
                    busy.value = false; onIn()
                }
                is ApiResult.Fail -> {
                    error.value = loginFailText(r)
                    busy.value = false
                }
                is ApiResult.Offline -> {
                    error.value = offlineText(r)
                    busy.value = false
                }
            }
        }
    }

    Column(Modifier.fillMaxWidth()) {
        Field(phone.value, {
            // Every keystroke goes through fixPhoneInput, so the blank check and the request both
            // see the adjusted value.
            phone.value = fixPhoneInput(it)
            if (touched.value) { touched.value = false; error.value = null }
        }, "Телефон", KeyboardType.Phone,
            isError = touched.value && phone.value.isBlank())
        Spacer(Modifier.height(12.dp))
        Field(password.value, {
            password.value = it
            if (touched.value) { touched.value = false; error.value = null }
        }, "Пароль", KeyboardType.Password, password = true, onDone = { submit() },
            isError = touched.value && password.value.isBlank())
        if (error.value != null) {
            Spacer(Modifier.height(12.dp))
            // Unlike the station form, the message is not centred or stretched to full width.
            Text(error.value!!, color = YM.danger, fontSize = 16.sp)
        }
        Spacer(Modifier.height(20.dp))
        BigButton(if (busy.value) "Входим…" else "Войти", Modifier.fillMaxWidth(), enabled = !busy.value, onClick = { submit() })
        Spacer(Modifier.height(12.dp))
        Text("Телефон и пароль курьера задаёт продавец в кабинете: раздел «Курьеры».",
            color = YM.muted, fontSize = 14.sp)
    }
}

// 429 — текст сервера, если пришёл, иначе свой; остальное — читаемый текст ошибки.
private fun loginFailText(r: ApiResult.Fail): String =
    if (r.code == 429) r.serverLoginText()
        ?: "Слишком много попыток входа — подождите минуту и попробуйте снова"
    else Api.userText(r)

// Ошибка проверки сертификата показывается как есть, остальное — «нет связи».
private fun offlineText(r: ApiResult.Offline): String =
    if (r.message == Api.CLOCK_HINT) r.message
    else "Нет связи с сервером"

/**
 * Single-line outlined field used by both forms. Passing onDone switches the keyboard action to
 * Done and wires it up; without it the action is Next, which uses Compose's default focus move
 * because no onNext handler is given.
 */
@Composable
private fun Field(
    value: String, onChange: (String) -> Unit, label: String, type: KeyboardType,
    password: Boolean = false, onDone: (() -> Unit)? = null,
    isError: Boolean = false,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label, color = YM.muted) },
        singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(autoCorrect = false, keyboardType = type,
            imeAction = if (onDone != null) ImeAction.Done else ImeAction.Next),
        keyboardActions = KeyboardActions(onDone = { onDone?.invoke() }),
        isError = isError,
        // heightIn(min = 68.dp) — минимальная высота поля.
        modifier = Modifier.fillMaxWidth().heightIn(min = 68.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = YM.accent, unfocusedBorderColor = YM.border,
            errorBorderColor = YM.danger,
            cursorColor = YM.accent,
            focusedContainerColor = YM.surface, unfocusedContainerColor = YM.surface,
        ),
        // Крупный шрифт ввода.
        textStyle = TextStyle(fontSize = 20.sp, color = YM.text),
    )
}

/** Фраза сервера об отказе входа; null — сервер не прислал ничего читаемого. */
internal fun ApiResult.Fail.serverLoginText(): String? = message.trim().takeUnless {
    it.isEmpty() || it == "Сервер ответил неразборчиво" || it == "Пустой ответ сервера" || it.startsWith("Ошибка ")
}

/** Название типа станции для человека; null — тип неизвестен. */
internal fun stationTypeName(type: String?): String? = when (type?.trim()?.lowercase(Locale.ROOT)) {
    "kitchen" -> "Кухня"
    "bar" -> "Бар"
    "kiosk" -> "Киоск"
    "picker" -> "Сборщик"
    "queue" -> "Табло очереди"
    else -> null
}
