/*
 * Keeps station settings and tokens as strings in one SharedPreferences store. The store is opened
 * as EncryptedSharedPreferences when possible and as a plain file otherwise. init() must run
 * first: until then sp is null, reads return null and writes are dropped. On the encrypted path,
 * leftover plain values are copied over once and the plain file is deleted. On the fallback path
 * the plain file is the store itself, so the courier token lives only in process memory. Typed
 * properties encode numbers and flags as strings. The clear methods remove groups of keys and
 * reset the shop time zone in Fmt.
 */
package ru.galmevex.station.core

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import ru.galmevex.station.net.CafeSettings

/** Хранилище настроек станции: шифрованное, при недоступной криптографии — обычные prefs. */
object Prefs {
    private const val FILE = "galmevex_station"
    private var sp: SharedPreferences? = null
    private var appCtx: Context? = null
    /**
     * Set only when encryption setup throws. It switches courierToken to memory and stops
     * wipePlain() from deleting the live store.
     */
    @Volatile private var fallback = false
    // при фолбэке токен курьера держим только в памяти процесса, не в plain prefs
    @Volatile private var memCourierToken: String? = null

    /**
     * Any Throwable while building the master key or opening the encrypted file leads to the
     * fallback branch.
     */
    fun init(ctx: Context) {
        appCtx = ctx.applicationContext
        sp = try {
            val key = MasterKey.Builder(ctx).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
            EncryptedSharedPreferences.create(ctx, FILE, key,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
                // однократный импорт старого plain FILE_PLAIN
                .also { migratePlain(ctx, it) }
        } catch (_: Throwable) {
            // Криптография недоступна: работаем на plain prefs, но прежний courier_token из них стираем
            fallback = true
            // The old courier_token is removed so no courier token stays on disk in plaintext.
            ctx.getSharedPreferences(FILE_PLAIN, Context.MODE_PRIVATE).also { plain ->
                try {
                    if (plain.contains("courier_token")) plain.edit().remove("courier_token").apply()
                } catch (_: Throwable) { }
            }
        }
        // кэш таймзоны заведения из prefs
        Fmt.setShopZone(str("shop_tz"))
    }

    private const val FILE_PLAIN = "galmevex_station_plain"

    // чистая логика миграции: что из plain переносим в encrypted
    internal fun plainToMigrate(plain: Map<String, Any?>, encrypted: Map<String, Any?>): Map<String, String> =
        plain.filterValues { it is String }.filterKeys { it !in encrypted }.mapValues { it.value as String }

    private fun migratePlain(ctx: Context, enc: SharedPreferences) {
        try {
            val plain = ctx.getSharedPreferences(FILE_PLAIN, Context.MODE_PRIVATE)
            val all = plain.all
            // plainToMigrate keeps only String values whose keys the encrypted store lacks. For
            // example, plain {a="1", b=5, c="x"} with encrypted {c="y"} gives {a="1"}, and b is
            // lost when the plain file is cleared.
            val toMove = if (all.isNotEmpty()) plainToMigrate(all, enc.all) else emptyMap()
            // plain стираем, только если переносить нечего или запись в encrypted удалась
            if (toMove.isEmpty() || enc.edit().apply { toMove.forEach { (k, v) -> putString(k, v) } }.commit()) {
                // commit() is synchronous, so the file is already empty when
                // deleteSharedPreferences removes it.
                plain.edit().clear().commit()
                ctx.deleteSharedPreferences(FILE_PLAIN)
            }
        } catch (_: Throwable) { /* миграция не критична */ }
    }

    /** Стирает остатки plain-хранилища; при фолбэке оно основное и не трогается. */
    private fun wipePlain() {
        if (fallback) return
        // Without a prior init() there is no context, so nothing is wiped.
        val ctx = appCtx ?: return
        try {
            ctx.getSharedPreferences(FILE_PLAIN, Context.MODE_PRIVATE).edit().clear().commit()
            ctx.deleteSharedPreferences(FILE_PLAIN)
        } catch (_: Throwable) { }
    }

    /**
     * Any read failure, such as a decryption error, is reported as a missing value.
     */
    private fun str(k: String) = try { sp?.getString(k, null) } catch (_: Throwable) { null }
    private fun put(k: String, v: String?) {
        // A null value removes the key, so getters fall back to their defaults. apply() writes
        // asynchronously.
        try { sp?.edit()?.apply { if (v == null) remove(k) else putString(k, v) }?.apply() } catch (_: Throwable) {
            // непишущий prefs — данные просто не сохранятся, это допустимо
        }
    }

    var stationToken: String?
        get() = str("station_token"); set(v) = put("station_token", v)
    var stationLogin: String?
        get() = str("station_login"); set(v) = put("station_login", v)
    var stationType: String?
        get() = str("station_type"); set(v) = put("station_type", v)
    var stationName: String?
        get() = str("station_name"); set(v) = put("station_name", v)
    var shopName: String?
        get() = str("shop_name"); set(v) = put("shop_name", v)
    var permissions: String?
        get() = str("permissions"); set(v) = put("permissions", v)

    // При фолбэке (криптография недоступна) НЕ пишем в plaintext FILE_PLAIN — в память.
    var courierToken: String?
        get() = if (fallback) memCourierToken else str("courier_token")
        set(v) { if (fallback) memCourierToken = v else put("courier_token", v) }
    fun clearCourier() {
        // очищаем в памяти и на диске, затем остатки plain-хранилища
        courierToken = null; courierSeenRejected = null
        // In fallback mode the setter above touched only memory, so this line also removes any
        // courier_token from the plain store that sp points to.
        put("courier_token", null)
        wipePlain()
    }

    /** Телефон последнего вошедшего курьера — подставляется в форму входа. */
    var courierPhone: String
        get() = str("courier_phone") ?: ""; set(v) = put("courier_phone", v)
    var courierSeenRejected: String?
        get() = str("courier_seen_rejected"); set(v) = put("courier_seen_rejected", v)

    // пороги KDS в минутах; по умолчанию 10 и 20
    var kdsWarnMinutes: Int
        get() = str("kds_warn")?.toIntOrNull() ?: 10
        set(v) = put("kds_warn", v.toString())
    var kdsLateMinutes: Int
        get() = str("kds_late")?.toIntOrNull() ?: 20
        set(v) = put("kds_late", v.toString())
    /**
     * Any value other than "0", including a missing key, means sound is on.
     */
    var soundEnabled: Boolean
        get() = str("sound") != "0"
        set(v) = put("sound", if (v) "1" else "0")

    /** до какого момента (ms, currentTimeMillis) звук заглушён; 0 = не заглушён */
    var soundMuteUntil: Long
        get() = str("sound_mute_until")?.toLongOrNull() ?: 0L
        set(v) = put("sound_mute_until", if (v > 0) v.toString() else null)
    /**
     * Compares the stored moment with wall-clock time rather than elapsed realtime, so the stored
     * value keeps its meaning after a restart.
     */
    fun soundMutedNow(): Boolean = SoundMuteLogic.muted(soundMuteUntil, System.currentTimeMillis())

    /** до какого момента действует пауза после крашей; 0 = паузы нет */
    var crashPauseUntil: Long
        get() = str("crash_pause_until")?.toLongOrNull() ?: 0L
        set(v) = put("crash_pause_until", if (v > 0) v.toString() else null)

    /** было ли уже запрошено разрешение на уведомления */
    var notifAsked: Boolean
        get() = str("notif_asked") == "1"
        set(v) = put("notif_asked", if (v) "1" else null)

    fun clearStation() {
        // stationLogin, the courier fields, crashPauseUntil and notifAsked are left as they are.
        stationToken = null; stationType = null; stationName = null; shopName = null; permissions = null
        // Removing these keys restores the defaults: 10 and 20 minutes, sound on, no mute.
        put("kds_warn", null); put("kds_late", null); put("sound", null); put("sound_mute_until", null)
        clearShopTimezone()
        // остатки plain-хранилища тоже стираем
        wipePlain()
    }

    /** стираем таймзону заведения и сбрасываем её в Fmt */
    fun clearShopTimezone() {
        put("shop_tz", null)
        Fmt.setShopZone(null)
    }

    /** применить таймзону из /me и сразу обновить Fmt; пустое значение не затирает сохранённое */
    fun applyTimezone(id: String?) {
        if (id == null) return
        // A blank or whitespace-only id also returns early, so the stored zone and Fmt keep their
        // current value.
        val z = id.trim().ifEmpty { return }
        put("shop_tz", z)
        Fmt.setShopZone(z)
    }

    /** применить положительные пороги SLA из настроек витрины */
    fun applyCafeSettings(cs: CafeSettings?) {
        // Zero, negative or missing thresholds leave the stored ones unchanged, and each threshold
        // is applied on its own.
        cs?.kdsWarnMinutes?.takeIf { it > 0 }?.let { kdsWarnMinutes = it }
        cs?.kdsLateMinutes?.takeIf { it > 0 }?.let { kdsLateMinutes = it }
    }
}
