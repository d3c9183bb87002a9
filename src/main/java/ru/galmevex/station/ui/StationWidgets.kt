/*
 * Widgets that every station screen shares: the top bar, the offline, stale and update bars, the
 * big button, empty and loading views, the staff gate, station info and logout dialogs, and the
 * role recheck after a 403.
 */
package ru.galmevex.station.ui

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import ru.galmevex.station.core.Crash
import ru.galmevex.station.core.Fmt
import ru.galmevex.station.core.Outbox
import ru.galmevex.station.core.Prefs
import ru.galmevex.station.core.Updater
import ru.galmevex.station.net.Api
import ru.galmevex.station.net.ApiResult

/** Крупная кнопка станции: высота в dp, цвета фона и текста. */
@Composable
fun BigButton(
    text: String,
    modifier: Modifier = Modifier,
    bg: Color = YM.accent,
    fg: Color = YM.accentInk,
    enabled: Boolean = true,
    height: Int = 60,
    onClick: () -> Unit,
) {
    // The height comes in as a plain Int and is turned into dp here. When the button is disabled,
    // it always uses the border and muted colours, whatever bg and fg were passed.
    Button(
        onClick, modifier.height(height.dp), enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = bg, contentColor = fg,
            disabledContainerColor = YM.border, disabledContentColor = YM.muted,
        ),
    ) { Text(text, fontSize = 18.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center) }
}

/** Карточка станции: фон surface, скругление и рамка заданного цвета и толщины (dp). */
@Composable
fun Card(modifier: Modifier, borderColor: Color, borderWidth: Int, content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    // Background and border share one shape, so the border of the given width follows the 16 dp
    // corners.
    Column(modifier.background(YM.surface, shape).border(borderWidth.dp, borderColor, shape), content = content)
}

/** Шапка станции: заголовок, подзаголовок (тап — служебная карточка) и кнопки справа. */
@Composable
fun StationTopBar(
    title: String,
    subtitle: String,
    onInfo: () -> Unit = StationTopBarEmptyAction,
    actions: @Composable () -> Unit = {},
) {
    Row(
        Modifier.fillMaxWidth().background(YM.surface).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title column takes weight 1f, which pushes the info button and the caller's actions
        // against the right edge.
        Column(Modifier.weight(1f)) {
            Text(title, color = YM.text, fontSize = 24.sp, fontWeight = FontWeight.Black)
            Text(subtitle, color = YM.muted, fontSize = 15.sp)
        }
        // The info button is drawn in every case; a caller that passes no onInfo still gets it,
        // wired to the default action.
        TextButton(onInfo) { Text("ⓘ", color = YM.muted, fontSize = 22.sp) }
        actions()
    }
}

/** Полоса «нет связи» с последней ошибкой, пока offline. */
@Composable
fun OfflineBar(offline: Boolean, err: String?) {
    // Nothing is drawn while online. Otherwise err is added after a dash only when it is non-null,
    // so a null err leaves just "Нет связи с сервером".
    if (!offline) return
    Text(
        listOfNotNull("Нет связи с сервером", err).joinToString(" — "),
        Modifier.fillMaxWidth().background(YM.danger).padding(horizontal = 16.dp, vertical = 8.dp),
        color = YM.text, fontSize = 16.sp, fontWeight = FontWeight.Bold,
    )
}

/** Полоса устаревших данных: с какого времени показан старый список и сколько действий ждут отправки. */
@Composable
fun StaleBar(staleAt: Long?, pending: Int) {
    // The bar is hidden when there is no stale time and no pending action. Parts that are present
    // are joined with " · ". For example, a staleAt with pending 3 gives "Данные на HH:MM · не
    // отправлено действий: 3", and pending 0 leaves only the time part.
    if (staleAt == null && pending <= 0) return
    val parts = listOfNotNull(
        staleAt?.let { "Данные на ${Fmt.hhmmOf(it)}" },
        if (pending > 0) "не отправлено действий: $pending" else null,
    )
    Text(
        parts.joinToString(" · "),
        Modifier.fillMaxWidth().background(YM.warn).padding(horizontal = 16.dp, vertical = 6.dp),
        color = YM.accentInk, fontSize = 15.sp,
    )
}

/**
 * Полоса обновления: версия с сервера, ход загрузки, кнопка установки. showIdle сообщает Updater,
 * что экрану сейчас нечего делать, и тихая установка может идти.
 */
@Composable
fun UpdateBar(showIdle: Boolean) {
    // The effect is keyed on showIdle, so Updater.idle is written again each time the flag
    // changes, not only on first composition.
    DisposableEffect(showIdle) {
        Updater.idle = showIdle
        UpdateBarDisposable()
    }
    // This early return comes after the effect, so the idle flag is still passed to Updater when
    // no version is available and no bar is drawn.
    val info = Updater.available.value ?: return
    val ctx = LocalContext.current
    val progress = Updater.progress.value
    Row(
        Modifier.fillMaxWidth().background(YM.surface2).padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Download progress takes priority over the ready state. A last error, if there is one, is
        // added after a dash to whichever message is shown.
        Text(
            when {
                progress != null -> "Загружаем версию ${info.versionName}: $progress%"
                Updater.ready.value != null -> "Версия ${info.versionName} готова к установке"
                else -> "Доступна версия ${info.versionName}"
            } + (Updater.lastError.value?.let { " — $it" } ?: ""),
            Modifier.weight(1f), color = YM.text, fontSize = 15.sp,
        )
        // The install button appears only once Updater.ready holds a downloaded update.
        if (Updater.ready.value != null) BigButton(
            "Установить", height = 44, onClick = InstallUpdateAction(ctx),
        )
    }
}

/** Пока экран открыт: раз в час ищет обновление, скачивает его и пробует тихую установку. */
@Composable
fun UpdateWatch() {
    // LaunchedEffect(Unit) starts the loop once when UpdateWatch enters composition and cancels it
    // when it leaves. A found version is downloaded only if nothing is ready yet, so a finished
    // download is not fetched again. After a failed check the loop waits 5 minutes instead of 60.
    LaunchedEffect(Unit) {
        while (true) {
            Updater.check()?.let { if (Updater.ready.value == null) Updater.download(it) }
            Updater.tickSilentInstall()
            delay(if (Updater.lastCheckFailed) 5 * 60_000L else 60 * 60_000L)
        }
    }
}

/** Пустой экран: значок, заголовок, пояснение и, если дан onRetry, кнопка повтора. */
@Composable
fun EmptyState(icon: String, title: String, text: String, onRetry: (() -> Unit)? = null) {
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(icon, fontSize = 56.sp)
        Spacer(Modifier.height(12.dp))
        Text(title, color = YM.text, fontSize = 26.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Spacer(Modifier.height(8.dp))
        Text(text, color = YM.muted, fontSize = 18.sp, textAlign = TextAlign.Center)
        // The retry button and its spacer are added only when onRetry is given; without it the
        // view is purely informational.
        if (onRetry != null) {
            Spacer(Modifier.height(20.dp))
            BigButton("Повторить", bg = YM.surface2, fg = YM.text, onClick = onRetry)
        }
    }
}

/** Загрузка: индикатор и текст посередине. */
@Composable
fun Loading(text: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator(color = YM.accent)
            Spacer(Modifier.height(16.dp))
            Text(text, color = YM.muted, fontSize = 18.sp)
        }
    }
}

/** Логин и пароль сотрудника перед служебным действием; onUnlocked — после проверки сервером. */
@Composable
fun StaffGateDialog(title: String, onUnlocked: () -> Unit, onDismiss: () -> Unit) {
    // The fields, busy flag and error are kept with remember, so they survive recomposition but
    // start empty each time the dialog enters composition again.
    val scope = rememberCoroutineScope()
    val login = remember { mutableStateOf("") }
    val pass = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    // The submit handler is built on every composition from the same remembered holders, and the
    // confirm button uses it as its click action.
    val submit = StaffGateSubmit(scope, busy, err, onUnlocked, login, pass)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Войдите как сотрудник заведения", color = YM.muted)
                OutlinedTextField(login.value, StaffGateLoginChange(login), label = { Text("Логин") }, singleLine = true)
                OutlinedTextField(
                    pass.value, StaffGatePassChange(pass), label = { Text("Пароль") }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                )
                // The error line appears under the fields only while err holds text.
                err.value?.let { Text(it, color = YM.danger) }
            }
        },
        confirmButton = {
            TextButton(submit, enabled = !busy.value && login.value.isNotBlank() && pass.value.isNotEmpty()) {
                // The surrounding confirm button is enabled only when not busy, with a non-blank
                // login and a non-empty password. So a login of spaces keeps it disabled, but a
                // password of spaces enables it.
                with(StaffGateButtonText(busy)) { invoke() }
            }
        },
        dismissButton = { TextButton(onDismiss) { Text("Отмена") } },
    )
}

/** Служебная карточка станции: кто вошёл, версия, последняя синхронизация и проверка связи. */
@Composable
fun StationInfoDialog(lastSync: Long?, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val checking = remember { mutableStateOf(false) }
    val result = remember { mutableStateOf<String?>(null) }
    // The last crash summary is read once into a state holder. That holder is handed to
    // ClearCrashAction, so the crash line can disappear without reading Crash again.
    val crash = remember { mutableStateOf(Crash.lastSummary()) }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Служебная карточка") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The station name falls back to the station login, and then to a dash when both
                // are null.
                Text("Станция: ${Prefs.stationName ?: Prefs.stationLogin ?: "—"}")
                Prefs.shopName?.let { Text("Заведение: $it") }
                Text("Версия: ${Updater.currentVersion()}")
                Text("Синхронизация: ${lastSync?.let { Fmt.hhmmOf(it) } ?: "ещё не было"}")
                // The pending count is shown only when at least one action waits in Outbox.
                if (Outbox.pending.value > 0) Text("Не отправлено действий: ${Outbox.pending.value}")
                // The connection check result appears only after StationInfoCheckAction has put
                // text into result.
                result.value?.let { Text(it, fontWeight = FontWeight.Bold) }
                crash.value?.let {
                    Text("Последний сбой: $it", color = YM.danger)
                    TextButton(ClearCrashAction(crash)) { Text("Очистить") }
                }
            }
        },
        confirmButton = { TextButton(onClose) { Text("Закрыть") } },
        dismissButton = {
            TextButton(StationInfoCheckAction(scope, checking, result), enabled = !checking.value) {
                // While checking, the label changes and the button is disabled, so this dialog
                // runs at most one check at a time.
                Text(if (checking.value) "Проверяем…" else "Проверить связь")
            }
        },
    )
}

/** Предупреждение для окна выхода: неотправленные действия после выхода пропадут. */
fun stationLogoutHint(): String? = Outbox.pending.value.takeIf { it > 0 }
    ?.let { "Не отправлено действий: $it. После выхода они пропадут." }

/** Подтверждение выхода со станции; hint — предупреждение, если есть. */
@Composable
fun LogoutConfirmDialog(hint: String?, confirm: () -> Unit, dismiss: () -> Unit) {
    // With no hint, the dialog shows the general text about needing the station login and
    // password. With a hint from stationLogoutHint, it shows the lost-actions warning instead.
    AlertDialog(
        onDismissRequest = dismiss,
        title = { Text("Выйти со станции?") },
        text = { Text(hint ?: "Чтобы вернуться, понадобятся логин и пароль станции.") },
        confirmButton = { TextButton(confirm) { Text("Выйти", color = YM.danger) } },
        dismissButton = { TextButton(dismiss) { Text("Отмена") } },
    )
}

/**
 * 403 может значить, что станции сменили роль в кабинете: перечитываем её и, если она другая,
 * пересоздаём экран, чтобы открылся экран новой роли.
 */
suspend fun recheckRoleAfter403(ctx: Context) {
    // Any non-Ok result from Api.check, or a missing stationType, leaves the stored role and the
    // screen unchanged.
    val r = Api.check() as? ApiResult.Ok ?: return
    val type = r.data.stationType ?: return
    // Both sides are trimmed and lowercased before comparing, so " Picker" matches "picker" and
    // nothing is recreated. A null stored type never matches, so the new type is always saved in
    // that case.
    if (type.trim().lowercase() == Prefs.stationType?.trim()?.lowercase()) return
    // The type is stored before recreate, so it is already in Prefs when the Activity is rebuilt.
    // If the context is not an Activity, the type is only saved and the screen stays as it is.
    Prefs.stationType = type
    (ctx as? Activity)?.recreate()
}
