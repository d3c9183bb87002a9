/*
 * Sends the courier's position to the server while a shift is open, at most once per minimum gap.
 * send checks the shift flag, the permission and the gap, then picks the newest recent last-known
 * fix that passes the accuracy rule. Only when none qualifies does requestOneFix subscribe to GPS
 * and network for one live fix, falling back after 30 s to the most accurate rejected one. Every
 * path ends in push, which stamps lastSentAt and uploads off the caller's thread, so shiftOpen and
 * lastSentAt are the state shared across calls.
 */
package ru.galmevex.station.core

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import androidx.core.content.ContextCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import ru.galmevex.station.net.Api

/**
 * Live-точка курьера на сервер, пока открыта смена.
 *
 * Фикс берём системным LocationManager (GPS + network). С разрешением на точную
 * геолокацию принимаем только фиксы с достаточной точностью; без него берём и грубый.
 */
object CourierGeo {

    /**
     * SupervisorJob keeps one failed upload from cancelling the scope for later ones, and the IO
     * dispatcher keeps the network call off the caller's thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile var shiftOpen = false
    /**
     * Milliseconds of elapsedRealtime at the last push; 0 means nothing has been sent yet, which
     * CourierGeoLogic.due treats as due.
     */
    @Volatile private var lastSentAt = 0L

    /** Есть ли разрешение на точную геолокацию. */
    fun hasFine(ctx: Context) =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Fine permission implies coarse, so it is checked first.
     */
    fun hasAny(ctx: Context) = hasFine(ctx) ||
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    private fun push(lat: Double, lng: Double, accuracy: Float? = null) {
        if (!shiftOpen) return                       // не в смене: точку не пишем
        // The gap is stamped before the upload, so a failed upload, swallowed by runCatching,
        // still holds off the next send for the full gap.
        lastSentAt = SystemClock.elapsedRealtime()
        scope.launch { runCatching { Api.courierLocation(lat, lng, accuracy) } }
    }

    /**
     * Берём самый свежий подходящий последний известный фикс и шлём на сервер.
     * Если такого нет, запрашиваем один свежий фикс.
     */
    @Suppress("MissingPermission")          // гард hasAny(ctx) стоит выше, линт его не видит
    fun send(ctx: Context) {
        if (!shiftOpen || !hasAny(ctx)) return
        // The gap check comes before any location work: with MIN_GAP_MS at 45 000, a call at 140
        // 000 after a send at 100 000 returns here.
        if (!CourierGeoLogic.due(lastSentAt, SystemClock.elapsedRealtime())) return
        runCatching {
            // The lambda is inline, so this return leaves send itself when the service is missing.
            val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
            // Есть ли точное разрешение или только грубое.
            val fine = hasFine(ctx)
            val providers = lm.getProviders(true)       // true = только включённые провайдеры
            // A provider that throws SecurityException is skipped, and each remaining fix must be
            // younger than 70 s and pass the accuracy rule.
            val fresh = providers.mapNotNull { p ->
                try { lm.getLastKnownLocation(p) } catch (_: SecurityException) { null }
            }
                .filter { l ->
                    ageMs(l) < CourierGeoLogic.MAX_AGE_MS && CourierGeoLogic.acceptable(
                        fine, l.hasAccuracy(), l.accuracy,
                    )
                }
            val pick = fresh.maxByOrNull { it.time }    // самый свежий из живых провайдеров
            if (pick != null) {
                // Точность передаём только когда она есть.
                push(pick.latitude, pick.longitude, if (pick.hasAccuracy()) pick.accuracy else null)
            } else requestOneFix(lm, fine)              // совсем ничего нет: один свежий фикс
        }
    }

    /**
     * Prefers the fix's monotonic nanosecond clock; when the fix carries none, it falls back to
     * wall-clock time, which a clock change can skew.
     */
    private fun ageMs(loc: Location): Long =
        if (loc.elapsedRealtimeNanos > 0)
            (SystemClock.elapsedRealtimeNanos() - loc.elapsedRealtimeNanos) / 1_000_000L
        else System.currentTimeMillis() - loc.time

    /**
     * Подходящей последней точки нет: подписываемся на включённые GPS и network и ждём
     * одного подходящего фикса. Через 30 с отдаём лучший из увиденных.
     */
    private fun requestOneFix(lm: LocationManager, fine: Boolean) {
        val candidates = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { runCatching { lm.isProviderEnabled(it) }.getOrDefault(false) }
        // With no enabled provider there is no subscription and no push, so this send produces
        // nothing.
        if (candidates.isEmpty()) return
        val main = Looper.getMainLooper()
        val listener = object : LocationListener {
            // Лучший из неподходящих фиксов; отдаётся по дедлайну, если подходящий не пришёл.
            private var best: Location? = null
            // Updates and the deadline both run on the main looper, so done and best are touched
            // from one thread, and done keeps a later callback or the deadline from sending twice.
            var done = false

            /** GPS не ждём вечно: по дедлайну отдаём самый точный из сохранённых. */
            fun flushBest() {
                if (done) return
                // If nothing was seen by the deadline, nothing is sent.
                val b = best ?: return
                done = true
                runCatching { lm.removeUpdates(this) }
                push(b.latitude, b.longitude, if (b.hasAccuracy()) b.accuracy else null)
            }

            override fun onLocationChanged(l: Location) {
                if (done) return
                // С точным разрешением принимаем только фикс с достаточной точностью.
                if (CourierGeoLogic.acceptable(fine, l.hasAccuracy(), l.accuracy)) {
                    done = true
                    runCatching { lm.removeUpdates(this) }
                    push(l.latitude, l.longitude, if (l.hasAccuracy()) l.accuracy else null)
                } else {
                    // неподходящий: запоминаем самый точный, листенер не снимаем, ждём подходящий.
                    if (CourierGeoLogic.better(
                            best?.takeIf { it.hasAccuracy() }?.accuracy,
                            if (l.hasAccuracy()) l.accuracy else null,
                        ) ||
                        best == null
                    ) best = l
                }
            }
            @Deprecated("API < 29")
            override fun onStatusChanged(p: String?, s: Int, e: Bundle?) {}
            override fun onProviderEnabled(p: String) {}
            override fun onProviderDisabled(p: String) {}
        }
        var launched = 0      // реально подписались хотя бы на один провайдер; только тогда ставим дедлайн
        for (provider in candidates) {
            try {
                // Zero interval and zero distance ask for updates as soon as possible; a provider
                // that refuses the request is skipped.
                lm.requestLocationUpdates(provider, 0L, 0f, listener, main)
                launched++
            } catch (_: Exception) {
            }
        }
        if (launched > 0) {
            // Removing updates first stops further callbacks; flushBest then does nothing if a fix
            // was already accepted.
            Handler(main).postDelayed({
                runCatching { lm.removeUpdates(listener) }   // дедлайн: GPS не ждём вечно
                listener.flushBest()
            }, 30_000L)
        }
    }
}
