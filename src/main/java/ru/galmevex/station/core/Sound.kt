/*
 * Plays short feedback tones through ToneGenerator and a double vibration, and reports whether the
 * device would swallow a sound. Two generators are cached in the object: one on the notification
 * stream and one on the alarm stream. Each is created on first use and dropped after a failed
 * start, so the next call builds it again. newOrder, ok and error each check Prefs before playing.
 * newOrder switches to the alarm generator only for a loud signal when notifMuted says a normal
 * notification would be inaudible. deviceSilent reads the stream volumes and leaves the decision
 * to SoundLogic.silent.
 */
package ru.galmevex.station.core

import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

import androidx.core.content.ContextCompat

/**
 * Короткие системные звуки. Используем штатный [ToneGenerator] — без asset-файлов.
 * Если генератор не создаётся или не звучит — тихо промолчим, без краша.
 */
object Sound {

    /**
     * Cached notification-stream generator; null until first use, after a failed creation, or
     * after play releases it on a failed start.
     */
    private var gen: ToneGenerator? = null
    private var alarmGen: ToneGenerator? = null
    /** Один ленивый генератор на обычные звуки (поток уведомлений). */
    private fun tone(): ToneGenerator? {
        // Volume 100 is the top of ToneGenerator's range. If construction throws, gen stays null
        // and the next call tries again.
        if (gen == null) gen = runCatching { ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100) }.getOrNull()
        return gen
    }
    /** Отдельный генератор на громкий сигнал — в потоке будильника. */
    private fun alarmTone(): ToneGenerator? {
        if (alarmGen == null) alarmGen =
            runCatching { ToneGenerator(AudioManager.STREAM_ALARM, 100) }.getOrNull()
        return alarmGen
    }

    /**
     * Не прозвучит ли обычное уведомление: режим звонка не «Звук», громкость
     * уведомлений на нуле или включён «Не беспокоить». Любой сбой — false.
     */
    private fun notifMuted(ctx: Context): Boolean = runCatching {
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        // Every interruption filter above INTERRUPTION_FILTER_ALL is a Do Not Disturb mode, so any
        // of them counts as muted. The unknown filter (0) does not.
        val dnd = nm != null && nm.currentInterruptionFilter > NotificationManager.INTERRUPTION_FILTER_ALL
        // Muted unless all three hold: ringer mode normal, a non-zero notification volume and no
        // Do Not Disturb. A missing AudioManager gives false.
        am != null && !(am.ringerMode == AudioManager.RINGER_MODE_NORMAL &&
            am.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0 && !dnd)
    }.getOrDefault(false)

    /**
     * Телефон проглушен — звук до нас не дойдёт. Чистое ядро — [SoundLogic.silent];
     * здесь чтение громкостей уведомлений и будильника. Любой сбой — «не в беззвучке».
     */
    fun deviceSilent(ctx: Context, loud: Boolean = false): Boolean = runCatching {
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        // Example: loud with notifications muted and an alarm volume of 3 gives false, because the
        // alarm stream can still be heard.
        am != null && SoundLogic.silent(
            loud,
            notifMuted(ctx),
            am.getStreamVolume(AudioManager.STREAM_NOTIFICATION),
            am.getStreamVolume(AudioManager.STREAM_ALARM),
        )
    }.getOrDefault(false)

    /**
     * Короткий писк. Если генератор вернул неуспех — пересоздаём и пробуем ещё раз;
     * если генератора нет совсем — тихо промолчим.
     * @param alarm громкий сигнал: на отдельном генераторе в потоке будильника.
     */
    private fun play(type: Int, ms: Int, alarm: Boolean = false) {
        // Two attempts at most. A failed start releases and forgets the cached generator, so the
        // second pass builds a fresh one. If that also fails, it is released too and the method
        // returns without sound.
        repeat(2) {
            val g = (if (alarm) alarmTone() else tone()) ?: return
            // A false result from startTone and an exception both count as failure.
            if (runCatching { g.startTone(type, ms) }.getOrDefault(false)) return
            runCatching { g.release() }
            if (alarm) alarmGen = null else gen = null
        }
    }

    /**
     * Пришёл заказ. [loud] — важный сигнал: если обычное уведомление не прозвучит,
     * играем через генератор будильника; иначе — обычный писк.
     */
    fun newOrder(ctx: Context, loud: Boolean = false) {
        // Because && short-circuits, notifMuted is evaluated only for loud signals. The alarm
        // stream is used only when a normal notification would go unheard.
        if (Prefs.soundEnabled && !Prefs.soundMutedNow()) play(ToneGenerator.TONE_PROP_BEEP2, 400, loud && notifMuted(ctx))
    }

    /**
     * Двойная вибрация. Без права на вибрацию или без вибромотора — молчим;
     * любые ошибки глушим, не крашимся.
     */
    fun buzz(ctx: Context) {
        runCatching {
            if (ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.VIBRATE)
                != PackageManager.PERMISSION_GRANTED) return
            val vib = (ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator) ?: return
            if (!vib.hasVibrator()) return
            // No initial delay, then 350 ms on, 200 ms off and 350 ms on. The -1 below means the
            // pattern plays once and does not repeat.
            val pattern = longArrayOf(0, 350, 200, 350)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vib.vibrate(VibrationEffect.createWaveform(pattern, -1))
            } else {
                @Suppress("DEPRECATION")
                vib.vibrate(pattern, -1)
            }
        }
    }

    /** Действие подтвердилось. */
    fun ok() {
        if (Prefs.soundEnabled && !Prefs.soundMutedNow()) play(ToneGenerator.TONE_PROP_ACK, 150)
    }

    /** Ошибка/отказ. */
    fun error() {
        if (Prefs.soundEnabled && !Prefs.soundMutedNow()) play(ToneGenerator.TONE_PROP_NACK, 250)
    }
}
