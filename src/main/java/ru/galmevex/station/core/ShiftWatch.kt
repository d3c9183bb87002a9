/*
 * Holds the process-wide state and helpers behind the "on shift" foreground service. It decides
 * from the stored tokens and station type whether the service may run, then starts or stops
 * ShiftWatchService. It builds the ongoing notification and the station or courier alerts, and
 * fetches a per-role queue snapshot that maps order id to a reminder flag. Two concurrent id sets
 * act as hand-off buffers: the mark functions add ids and the take functions drain them. Channels
 * are recreated before each notification is built. Both alert kinds share one notification id, so
 * a new alert replaces the previous one.
 */
package ru.galmevex.station.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.ConcurrentHashMap
import ru.galmevex.station.MainActivity
import ru.galmevex.station.R
import ru.galmevex.station.net.Api

/** Фоновый сигнал «на смене»: foreground-сервис с постоянным уведомлением в шторке и оповещения
 *  о новых заказах (для станции) или о готовых заказах (для курьера). */
object ShiftWatch {
    const val EXTRA_WAKE = "ru.galmevex.station.WAKE"
    const val NOTIF_ONGOING = 7401
    private const val NOTIF_ALERT = 7402
    private const val CH_SHIFT = "station_shift"
    private const val CH_ALERT = "station_order_alert"
    private const val CH_COURIER = "station_courier_alert"
    /**
     * The sets are concurrent so ids can be added on one thread and drained on another without
     * extra locking.
     */
    private val ringed = ConcurrentHashMap.newKeySet<Int>()
    private val courierRinged = ConcurrentHashMap.newKeySet<Int>()
    /**
     * If more than 500 ids are already pending, the set is cleared before adding, so undrained ids
     * are dropped. For example, 501 pending plus 3 new leaves only the 3.
     */
    fun markRinged(ids: Set<Int>) { if (ringed.size > 500) ringed.clear(); ringed.addAll(ids) }
    fun markCourierRinged(ids: Set<Int>) { if (courierRinged.size > 500) courierRinged.clear(); courierRinged.addAll(ids) }
    /**
     * Only the copied ids are removed, so an id added after the copy and not in it stays for the
     * next take.
     */
    fun takeCourierRinged(): Set<Int> = if (courierRinged.isEmpty()) emptySet()
        else courierRinged.toSet().also { courierRinged.removeAll(it) }
    fun takeRinged(): Set<Int> = if (ringed.isEmpty()) emptySet() else ringed.toSet().also { ringed.removeAll(it) }

    /** Виден ли сейчас экран станции. */
    @Volatile var screenVisible: Boolean = false
    // Фоновый сигнал запускают только рабочие роли станции (кухня/бар/пикер) и курьер.
    fun enabledRole(): Boolean = workMode() || courierMode()
    /** Есть станционный токен и тип станции — рабочая роль (кухня/бар/пикер). */
    private fun workMode(): Boolean {
        // Both conditions are needed: a blank station token disables the station side even for a
        // work role. isWorkRole trims and lowercases, so " Kitchen " still counts.
        return !Prefs.stationToken.isNullOrBlank() &&
            ShiftWatchLogic.isWorkRole(Prefs.stationType)
    }

    /** Тип FGS specialUse на Android 14+. */
    fun specialType() = if (Build.VERSION.SDK_INT >= 34) android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE else 0
    /** Тип FGS location для курьера, если есть доступ к геопозиции (Android 10+). */
    fun locationType(ctx: Context) = if (Build.VERSION.SDK_INT >= 29 && courierMode() && CourierGeo.hasAny(ctx)) android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0
    /** Режим курьера: есть курьерский токен и нет станционного. Приоритет у станционного:
     *  если оба есть — работает станционная часть. */
    fun courierMode(): Boolean = Prefs.stationToken.isNullOrBlank() && !Prefs.courierToken.isNullOrBlank()
    /**
     * Does nothing unless a station work role or courier mode is active. Any exception from
     * starting the service is swallowed, so the call then simply has no effect.
     */
    fun start(ctx: Context) { if (!enabledRole()) return; try { ContextCompat.startForegroundService(ctx, Intent(ctx, ShiftWatchService::class.java)) } catch (_: Throwable) {} }
    /**
     * cancelAlert runs outside the try, so the alert notification is cleared even if stopService
     * throws.
     */
    fun stop(ctx: Context) { try { ctx.stopService(Intent(ctx, ShiftWatchService::class.java)) } catch (_: Throwable) {}; cancelAlert(ctx) }

    /** Снимок очереди под роль станции: id → «нужно напоминание»; null — роль не подходит
     *  или запрос не удался. Курьер сюда не относится. */
    suspend fun snapshot(): Map<Int, Boolean>? {
        // Device time shifted by the server offset, so the reminder checks compare against server
        // time.
        val now = System.currentTimeMillis() + Api.serverOffsetMs
        // The type is normalised the same way as in isWorkRole. Any other type, including a
        // courier-only setup, yields null. A failed request makes okOrNull null, so the whole
        // result is null rather than an empty map.
        return when (Prefs.stationType?.trim()?.lowercase()) {
            "kitchen" -> Api.kitchenOrders().okOrNull?.associate { it.id to KdsLogic.needsReminder(it, now) }
            "bar" -> Api.barOrders().okOrNull?.associate { it.id to KdsLogic.needsReminder(it, now) }
            "picker" -> Api.pickerOrders().okOrNull?.associate { it.id to KdsLogic.pickerNeedsReminder(it, false, now) }
            else -> null
        }
    }

    /**
     * Builds the tap action shared by all notifications; wake decides whether EXTRA_WAKE is
     * attached.
     */
    private fun openIntent(ctx: Context, wake: Boolean): PendingIntent {
        // SINGLE_TOP+NEW_TASK: при запущенном приложении intent приходит в уже существующую
        // MainActivity, а не создаёт вторую в стеке.
        val i = Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        if (wake) i.putExtra(EXTRA_WAKE, true)
        // Intent matching ignores extras, so the two request codes keep the wake and plain
        // PendingIntents separate. With one code, FLAG_UPDATE_CURRENT would overwrite one with the
        // other.
        return PendingIntent.getActivity(ctx, if (wake) 7412 else 7411, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    private fun channels(ctx: Context) {
        // Channels exist only from API 26, and below that the channel id passed to the builder is
        // ignored.
        if (Build.VERSION.SDK_INT < 26) return
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        // Creating a channel that already exists does not reset the importance or sound the user
        // has changed, so calling this before every notification is cheap.
        nm.createNotificationChannel(NotificationChannel(CH_SHIFT, "Станция на смене", NotificationManager.IMPORTANCE_LOW).apply {
            description = "Постоянное уведомление: станция следит за заказами, даже когда экран погас"
            setShowBadge(false)
        })
        // Курьерский канал: только запись в шторке; звук и вибрацию даёт само приложение,
        // поэтому канал IMPORTANCE_DEFAULT, но без звука и вибрации.
        nm.createNotificationChannel(NotificationChannel(CH_COURIER, "Заказы курьера", NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = "Готовый заказ: только запись в шторке, без включения экрана (звук и вибрацию играет приложение)"
            // A null sound and disabled vibration keep the system silent for this channel.
            setSound(null, null); enableVibration(false)
        })
        // Silenced like the courier channel; only the higher importance differs.
        nm.createNotificationChannel(NotificationChannel(CH_ALERT, "Новые заказы", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Новый заказ, пока экран станции не виден"
            setSound(null, null); enableVibration(false)
        })
    }

    /** Постоянное уведомление на весь режим «на смене»; тап открывает станцию. */
    fun ongoing(ctx: Context): Notification {
        // The channel must exist before the notification is posted on API 26+, so channels are
        // created first.
        channels(ctx)
        // Station mode wins when both tokens are set, because courierMode requires a blank station
        // token.
        val courier = courierMode()
        return NotificationCompat.Builder(ctx, CH_SHIFT)
            .setSmallIcon(R.drawable.ic_launcher_fg)
            .setContentTitle(if (courier) "Курьер на смене" else "Станция на смене")
            .setContentText(
                if (courier) "Сигнал о готовых заказах и геопозиция работают, даже когда экран погас"
                else "Сигнал о новых заказах работает, даже когда экран погас",
            )
            .setContentIntent(openIntent(ctx, wake = false)).setOngoing(true).setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE).build()
    }

    private fun canNotify(ctx: Context): Boolean {
        // From API 33 posting needs the runtime permission; earlier versions only check the
        // app-level switch.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false
        return NotificationManagerCompat.from(ctx).areNotificationsEnabled()
    }

    /** Показать оповещение «новый заказ» с full-screen intent, если система его разрешает. */
    fun showAlert(ctx: Context, count: Int, title: String? = null, text: String = "Откройте станцию") {
        try {
            // Returns silently when notifications are blocked, so nothing is posted.
            if (!canNotify(ctx)) return
            channels(ctx)
            val pi = openIntent(ctx, wake = true)
            val b = NotificationCompat.Builder(ctx, CH_ALERT).setSmallIcon(R.drawable.ic_launcher_fg)
                .setContentTitle(title ?: if (count <= 1) "Новый заказ" else "Новые заказы: $count")
                .setContentText(text).setContentIntent(pi).setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX).setCategory(NotificationCompat.CATEGORY_ALARM)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            // На Android 14+ full-screen intent ставим только если canUseFullScreenIntent() это разрешает.
            if (Build.VERSION.SDK_INT >= 34) {
                val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                // If the check fails, the alert is still posted, only without the full-screen
                // intent.
                if (nm != null && nm.canUseFullScreenIntent()) b.setFullScreenIntent(pi, true)
            } else {
                b.setFullScreenIntent(pi, true)
            }
            // Uses the same id as the courier alert, so it replaces any alert still shown.
            NotificationManagerCompat.from(ctx).notify(NOTIF_ALERT, b.build())
        } catch (_: Throwable) {}   // сбой оповещения не должен ронять приложение
    }

    /** Тихое оповещение курьеру в канале CH_COURIER. */
    fun showCourierAlert(ctx: Context, text: String) {
        try {
            if (!canNotify(ctx)) return
            channels(ctx)
            // The plain intent is used here, so a tap opens the app without EXTRA_WAKE.
            val pi = openIntent(ctx, wake = false)
            val b = NotificationCompat.Builder(ctx, CH_COURIER).setSmallIcon(R.drawable.ic_launcher_fg)
                .setContentTitle(text).setContentText("Откройте приложение курьера")
                .setContentIntent(pi).setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT).setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            // Shares NOTIF_ALERT with showAlert, so cancelAlert clears either kind.
            NotificationManagerCompat.from(ctx).notify(NOTIF_ALERT, b.build())
        } catch (_: Throwable) {}   // сбой оповещения не должен ронять приложение
    }

    fun cancelAlert(ctx: Context) { try { NotificationManagerCompat.from(ctx).cancel(NOTIF_ALERT) } catch (_: Throwable) {} }
}
