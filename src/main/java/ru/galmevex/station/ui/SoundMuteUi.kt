/*
 * Shows a square button that mutes order sounds until a chosen deadline and counts down the time
 * left. The deadline is kept in Prefs.soundMuteUntil as epoch milliseconds, with 0 meaning no
 * mute, and local states mirror it and the current time so the button recomposes. While the
 * lifecycle is at least STARTED, a loop refreshes both values every 5 seconds and clears a
 * deadline that has passed. Tapping while muted clears the deadline at once; tapping otherwise
 * opens a dialog whose choices set a new deadline through muteFor, which writes Prefs before local
 * state.
 */
package ru.galmevex.station.ui

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay
import ru.galmevex.station.core.Fmt
import ru.galmevex.station.core.Prefs
import ru.galmevex.station.core.Sound
import ru.galmevex.station.core.SoundMuteLogic

/** Кнопка «звук заказов» с обратным отсчётом: выключает звук на время и показывает, сколько осталось. */
@Composable
fun TimedSoundToggle(h: Int) {
    // Used for the toast and for the device volume check.
    val ctx = LocalContext.current
    val life = LocalLifecycleOwner.current

    // Seeded from Prefs once; after that it is changed only by the ticker, the click handler and
    // muteFor.
    val until = remember { mutableLongStateOf(Prefs.soundMuteUntil) }
    // Wall-clock time, advanced only every 5 seconds or on a tap, so the countdown label moves in
    // steps.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Drives the "!" badge and its spoken text.
    val silent = remember { mutableStateOf(false) }
    val ask = remember { mutableStateOf(false) }

    // Recomputed on every recomposition from the two states, so any write to until or now updates
    // the background, icon and label.
    val muted = SoundMuteLogic.muted(until.longValue, now.longValue)

    // Насовсем звук заказов не выключается — только на время, поэтому флаг всегда возвращаем.
    LaunchedEffect(Unit) {
        if (!Prefs.soundEnabled) Prefs.soundEnabled = true
    }

    // Пока экран запущен, раз в 5 секунд обновляем время, срок и признак выключенной громкости планшета.
    LaunchedEffect(life) {
        // The block is cancelled when the screen drops below STARTED and restarted on return, so
        // polling stops in the background.
        life.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (true) {
                now.longValue = System.currentTimeMillis()
                // Prefs is re-read on each tick, so every local change must also be written to
                // Prefs; a value set only in state would be overwritten here within 5 seconds.
                until.longValue = Prefs.soundMuteUntil
                // Срок вышел — пометку стираем.
                if (until.longValue != 0L && !SoundMuteLogic.muted(until.longValue, now.longValue)) {
                    Prefs.soundMuteUntil = 0L
                    until.longValue = 0L
                }
                // This runs after the expiry cleanup, so a mute that has just expired already
                // counts as sound on, and silent is always false while muted.
                silent.value = !SoundMuteLogic.muted(until.longValue, now.longValue) && Sound.deviceSilent(ctx, true)
                delay(5_000)
            }
        }
    }

    // h sets both sides in dp, so the button is square.
    Box(
        Modifier
            .height(h.dp).width(h.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(if (muted) YM.danger.copy(alpha = 0.25f) else YM.surface2)
            .semantics(mergeDescendants = true) {
                // The three texts exclude each other, because silent is never true while muted.
                contentDescription = if (muted)
                    "Звук заказов выключен, ${SoundMuteLogic.spoken(until.longValue, now.longValue)}. Нажмите, чтобы включить"
                else if (silent.value)
                    "Звук заказов включён, но громкость планшета выключена"
                else
                    "Звук заказов включён. Нажмите, чтобы выключить на время"
                role = Role.Button
            }
            .clickable {
                if (muted) {
                    // Prefs and state are cleared together, so the button flips at once instead of
                    // on the next tick.
                    Prefs.soundMuteUntil = 0L
                    until.longValue = 0L
                    // Refreshing now keeps muted and the label computed against the current time.
                    now.longValue = System.currentTimeMillis()
                    Sound.ok()
                    // Звук включили, но планшет молчит — предупреждаем.
                    if (Sound.deviceSilent(ctx, true)) Toast.makeText(
                        ctx, "Громкость планшета выключена — сигнал заказа не будет слышен", Toast.LENGTH_LONG
                    ).show()
                } else ask.value = true
            },
    ) {
        // When muted, the icon moves to the top to leave room for the remaining-time label below
        // it.
        val glyph = if (muted) "🔇" else "🔔"
        Text(
            glyph,
            Modifier.align(if (muted) Alignment.TopCenter else Alignment.Center)
                .padding(top = if (muted) 4.dp else 0.dp),
            fontSize = 22.sp,
        )
        if (muted) Text(
            SoundMuteLogic.label(until.longValue, now.longValue),
            Modifier.align(Alignment.BottomCenter).padding(bottom = 3.dp),
            color = YM.text, fontSize = 13.sp, fontWeight = FontWeight.Bold,
        ) else if (silent.value) Text(
            "!", Modifier.align(Alignment.TopEnd).padding(top = 2.dp, end = 6.dp),
            color = YM.danger, fontSize = 14.sp, fontWeight = FontWeight.Bold,
        )
    }

    // The confirm button and dismissing only close the dialog and leave the deadline as it was;
    // the actual choices are the buttons in the text slot.
    if (ask.value) AlertDialog(
        onDismissRequest = { ask.value = false },
        confirmButton = { TextButton({ ask.value = false }) { Text("Оставить как есть") } },
        title = { Text("Выключить звук заказов на время?") },
        text = { Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                "Потом звук включится сам. Включить раньше — кнопкой 🔇.",
                color = YM.muted, fontSize = 16.sp,
            )
            // 15 minutes from the moment of the tap.
            BigButton(
                "На 15 минут", Modifier.fillMaxWidth(),
                bg = YM.surface2, fg = YM.text,
                onClick = {
                    muteFor(until, now, ask, System.currentTimeMillis() + SoundMuteLogic.MIN15_MS)
                },
            )
            // One hour from the moment of the tap.
            BigButton(
                "На 1 час", Modifier.fillMaxWidth(),
                bg = YM.surface2, fg = YM.text,
                onClick = {
                    muteFor(until, now, ask, System.currentTimeMillis() + SoundMuteLogic.HOUR_MS)
                },
            )
            BigButton(
                "До конца смены (до 05:00)", Modifier.fillMaxWidth(),
                bg = YM.surface2, fg = YM.text,
                onClick = {
                    muteFor(
                        until, now, ask,
                        SoundMuteLogic.shiftEnd(System.currentTimeMillis(), Fmt.shopZone()),
                    )
                },
            )
        } },
        containerColor = YM.surface,
    )
}

/** Запомнить срок, обновить текущее время и закрыть диалог. */
private fun muteFor(until: MutableLongState, now: MutableLongState, ask: MutableState<Boolean>, deadline: Long) {
    // deadline is an absolute epoch time in milliseconds; Prefs is written first so the ticker's
    // next read matches local state.
    Prefs.soundMuteUntil = deadline
    until.longValue = deadline
    now.longValue = System.currentTimeMillis()
    ask.value = false
}

/** Кнопка звука в шапке станции: compact — под высоту кнопок шапки (52 dp), иначе квадрат h dp. */
@Composable
fun SoundToggle(h: Int = 56, compact: Boolean = false) = TimedSoundToggle(if (compact) 52 else h)
