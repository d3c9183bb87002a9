/*
 * Reads notification and relaunch state from Android, lets WorkHintsLogic decide which warnings
 * apply, and shows them as rows with a button that opens the matching system settings screen.
 * rememberWorkResumeTick counts ON_RESUME events, and WorkStationHints reads that count so its
 * state is checked again when the user comes back from settings. Each settings action goes through
 * openFirst, which tries intents in order and stops at the first one that starts, so the app
 * details screen acts as the last fallback.
 */
package ru.galmevex.station.ui

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import ru.galmevex.station.core.Updater
import ru.galmevex.station.ui.WorkHintsLogic.Notif

// Подсказки, без которых станция работает, но ненадёжно. Решение считает
// WorkHintsLogic; здесь — только Android-чтения состояния, строки подсказок,
// открытие системных настроек с фолбэками и пересчёт по ON_RESUME.

@Composable
fun rememberWorkResumeTick(): Int {
    val owner = LocalLifecycleOwner.current
    // Kept across recompositions; each increment is a state change that recomposes every caller
    // reading the returned value.
    var tick by remember { mutableStateOf(0) }
    // Keyed on the owner, so a new lifecycle owner gets a fresh observer, and onDispose removes
    // the old one so it does not outlive the composition.
    DisposableEffect(owner) {
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) tick++
        }
        owner.lifecycle.addObserver(obs)
        onDispose { owner.lifecycle.removeObserver(obs) }
    }
    return tick
}

@SuppressLint("InlinedApi")
fun notifState(ctx: Context): Notif {
    // If the check throws, notifications count as enabled, so a failed read never shows a hint.
    val enabled = runCatching { NotificationManagerCompat.from(ctx).areNotificationsEnabled() }
        .getOrDefault(true)
    var fullscreen = true
    // canUseFullScreenIntent exists only from API 34; on older versions fullscreen stays true.
    if (Build.VERSION.SDK_INT >= 34) {
        fullscreen = runCatching {
            // A missing manager yields false, while an exception yields true via getOrDefault.
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            nm != null && nm.canUseFullScreenIntent()
        }.getOrDefault(true)
    }
    return WorkHintsLogic.notif(enabled, Build.VERSION.SDK_INT, fullscreen)
}

/**
 * True or false comes from WorkHintsLogic, given the SDK level and whether Updater reports a
 * guaranteed relaunch.
 */
fun autostartOff(ctx: Context): Boolean =
    WorkHintsLogic.autostartOff(Build.VERSION.SDK_INT, Updater.relaunchGuaranteed(ctx))

private fun openFirst(ctx: Context, vararg tries: Intent) {
    for (t in tries) {
        // NEW_TASK lets a non-Activity context start the screen; startActivity throws when nothing
        // handles the intent, which counts as a failure so the next intent is tried. If every
        // intent fails, nothing opens.
        val ok = runCatching { ctx.startActivity(t.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.isSuccess
        if (ok) return
    }
}

/**
 * The package URI targets this app's own details page, used as the final fallback everywhere.
 */
private fun appDetails(ctx: Context) =
    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${ctx.packageName}"))

fun openNotifSettings(ctx: Context, n: Notif) {
    val app = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
    // On API 34 with NO_FULLSCREEN the order is the full-screen permission page, then the app
    // notification page, then app details; otherwise the first step is skipped.
    if (n == Notif.NO_FULLSCREEN && Build.VERSION.SDK_INT >= 34) {
        // Полноэкранные уведомления — отдельное разрешение, а не тумблер
        // в настройках уведомлений приложения.
        openFirst(ctx, Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
            Uri.parse("package:${ctx.packageName}")), app, appDetails(ctx))
    } else openFirst(ctx, app, appDetails(ctx))
}

fun openAutostartSettings(ctx: Context) {
    // Универсального экрана «автозапуск» у Android нет; открываем разрешение
    // на показ поверх других окон, затем сведения о приложении.
    openFirst(ctx, Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
        Uri.parse("package:${ctx.packageName}")), appDetails(ctx))
}

fun openHomeSettings(ctx: Context) {
    // Opens the default home app screen, falling back to app details.
    openFirst(ctx, Intent("android.settings.HOME_SETTINGS"), appDetails(ctx))
}

@Composable
private fun HintRow(text: String, action: String, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(YM.surface2)
            .padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        HintText(text)
        BigButton(action, Modifier, YM.warn, YM.accentInk, true, 48, onClick)
    }
}

@Composable
private fun RowScope.HintText(text: String) {
    // weight(1f) gives the text the width left beside the button, so long text wraps instead of
    // pushing the button out.
    Text("⚠ $text", Modifier.weight(1f),
        color = YM.warn, fontSize = 14.sp, fontWeight = FontWeight.Bold)
}

// Только то, чего приложение само починить не может, и только пока
// оно действительно ломает дело.
@Composable
fun WorkStationHints() {
    val ctx = LocalContext.current
    val tick = rememberWorkResumeTick()
    // Чтение tick заставляет заново проверить состояние после каждого ON_RESUME.
    val notif = if (tick >= 0) notifState(ctx) else Notif.OK
    val autostart = tick >= 0 && autostartOff(ctx)

    Column {
        // notifText returns null when no notification hint is needed, and then no row is drawn.
        WorkHintsLogic.notifText(notif)?.let { HintRow(it, "Включить") { openNotifSettings(ctx, notif) } }
        if (autostart) HintRow(
            WorkHintsLogic.AUTOSTART_TEXT,
            "Включить") { openAutostartSettings(ctx) }
    }
}
