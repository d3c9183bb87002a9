/*
 * Checks the update server for a build newer than version code 16, downloads and verifies its APK
 * into the app cache, and hands it to SelfUpdate for installation. check() fills `available` from
 * Api.appVersion() and may mark an APK already on disk as `ready`. download() runs
 * downloadBlocking() on the IO dispatcher, which streams into a .part file, checks size, SHA-256,
 * ZIP header and package identity, then renames the file and sets `ready`. install() passes the
 * ready file to SelfUpdate. init() must run first: `dir` and `appCtx` stay null until then, and
 * downloadBlocking returns null without `dir`.
 */
package ru.galmevex.station.core

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.URI
import java.security.MessageDigest
import java.util.Calendar
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import ru.galmevex.station.R
import ru.galmevex.station.net.Api
import ru.galmevex.station.net.ApiResult

/**
 * In-app self-update. We ask the server for the latest APK; if it's newer
 * than the installed build, we download it and hand it to Android's
 * package installer.
 */
object Updater {

    /**
     * The newest version as check() normalises it: a blank versionName becomes the version code,
     * sha256 goes through normSha, and null notes become empty.
     */
    class Info(
        val versionCode: Int,
        val versionName: String,
        val url: String,
        val size: Long,
        val sha256: String,
        val notes: String,
        val mandatory: Boolean,
    )

    val available = mutableStateOf<Info?>(null)   // newest server version, if any
    /**
     * Cleared when it names a different version than `available`, when its file has vanished from
     * disk, or when SelfUpdate rejects that version.
     */
    val ready = mutableStateOf<File?>(null)       // downloaded APK ready to install
    /**
     * Set to 0 when a download starts; every exit path of downloadBlocking, success or failure,
     * sets it back to null.
     */
    val progress = mutableStateOf<Int?>(null)     // 0..100 download %, null = idle
    val lastError = mutableStateOf<String?>(null) // last failure (download/verify/install)

    /**
     * Set by init(); downloadBlocking returns null while it is null.
     */
    private var dir: File? = null
    /**
     * Application context kept by init(); while it is null, adoptReady does nothing and
     * relaunchGuaranteed() without an argument returns false.
     */
    private var appCtx: Context? = null

    /**
     * Monotonic time of the last touch() or init(); safeToRestart() measures the time since then.
     */
    @Volatile private var lastTouchAt: Long = 0L

    @Volatile var idle: Boolean = true

    /**
     * Origin of update files: APK links must be https on its host. The system property
     * station.updates points it at another server (the stand-in of stubs/).
     */
    private val ORIGIN = System.getProperty("station.updates") ?: "https://updates.example"

    /**
     * The long read timeout leaves room for a slow APK body; connection setup still fails after 15
     * seconds.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        // No automatic redirects: a Location header could lead away from
        // the host that isTrustedUrl() checked.
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    /**
     * elapsedRealtime is used so that wall-clock changes don't shift the measured time since the
     * last activity.
     */
    fun touch() {
        lastTouchAt = SystemClock.elapsedRealtime()
    }

    fun safeToRestart(): Boolean {
        // The hour is taken in the zone from Fmt.shopZone(), not the device default.
        val hour = Calendar.getInstance(Fmt.shopZone()).get(Calendar.HOUR_OF_DAY)
        // Both the time-window rule and the relaunch guarantee must hold; init() passes the
        // negation of this to SelfUpdate as suppressSilent.
        return UpdateWindow.mayRestart(idle, hour, SystemClock.elapsedRealtime() - lastTouchAt) &&
            relaunchGuaranteed()
    }

    /** True before Android 10; from 10 on only if this app is the home app
     *  or may draw overlays. */
    internal fun relaunchGuaranteed(context: Context? = null): Boolean {
        if (Build.VERSION.SDK_INT < 29) return true
        // An explicit context wins over the stored one; with neither, the answer is false.
        val ctx = context?.applicationContext ?: appCtx ?: return false
        return runCatching {
            val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            // Finds which package answers the HOME intent; if it is this app, the system will
            // bring it back after an update.
            val launcher = ctx.packageManager
                .resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.packageName
            launcher == ctx.packageName || Settings.canDrawOverlays(ctx)
        }.getOrDefault(false)
    }

    /**
     * Asks SelfUpdate to try only when a verified file is ready.
     */
    fun tickSilentInstall() {
        if (ready.value != null) SelfUpdate.trySilentInstall()
    }

    fun init(ctx: Context) {
        appCtx = ctx.applicationContext
        lastTouchAt = SystemClock.elapsedRealtime()
        // Updates live in the cache directory, which the system may clear; install() handles a
        // file that has disappeared.
        val d = File(ctx.cacheDir, "update")
        d.mkdirs()
        dir = d
        // The version code 16 here is the same constant that check(), isOurApk and the cleanup
        // below compare against.
        SelfUpdate.init(ctx, SelfUpdate.Config(
            versionCode = 16,
            apiBaseUrl = ORIGIN,
            notificationIcon = R.drawable.ic_launcher_fg,
            blocked = { !safeToRestart() },
            // Its own folder: SelfUpdate's start-up cleanup deletes every name but "N.apk".
            dirName = "selfupdate",
        ))
        // Surface SelfUpdate errors and drop a ready APK the core rejected.
        SelfUpdate.listener = (object : SelfUpdate.Listener {
            override fun onError(text: String) { lastError.value = text }
            override fun onFileRejected(versionCode: Int) {
                // Clears `ready` only when it holds that exact version's file, so rejecting an
                // older code leaves a newer ready APK alone.
                if (ready.value?.name == apkName(versionCode)) ready.value = null
            }
        })
        // Drop unrecognised files and APKs/.parts of this or older versions.
        try {
            // listFiles() returns null on an I/O error, in which case nothing is deleted.
            d.listFiles()?.forEach { f ->
                val m = Regex("""station-(\d+)\.apk(\.part)?""").matchEntire(f.name)
                // Examples: "station-17.apk.part" gives 17 and is kept; "station-16.apk" gives 16
                // and is deleted; "notes.txt" does not match, so vc is null and it is deleted.
                val vc = m?.groupValues?.get(1)?.toIntOrNull()
                if (vc == null || vc <= 16) f.delete()
            }
        } catch (_: Throwable) {}
    }

    /**
     * Example: 17 gives "station-17.apk"; downloadBlocking appends ".part" for the staging file.
     */
    private fun apkName(c: Int) = "station-$c.apk"

    /**
     * Fixed display string; it is not read from the package manager.
     */
    fun currentVersion(): String = "2.5 (16)"

    // True when the last check() got no answer from the server: offline or a 5xx.
    @Volatile var lastCheckFailed: Boolean = false
        private set

    /** Query the server; update `available` state. Safe to call whenever. */
    suspend fun check(): Info? {
        val r = Api.appVersion()
        // A 4xx Fail counts as an answer, so only Offline and 5xx mark the check as failed.
        lastCheckFailed = when {
            r is ApiResult.Ok -> false
            r is ApiResult.Offline -> true
            r is ApiResult.Fail && r.code >= 500 -> true
            else -> false
        }
        // On any non-Ok result the method returns without touching `available`, `ready` or
        // `lastError`, so the earlier state stays.
        val av = when (r) {
            is ApiResult.Ok -> r.data
            else -> return null
        }
        // The server has nothing newer than the installed build, so all offer and error state is
        // cleared.
        if (av.versionCode <= 16) {
            available.value = null
            ready.value = null
            lastError.value = null
            return null
        }
        // Reject an untrusted url up front and drop both `available` and `ready`.
        val rawUrl = av.url ?: ""
        if (!isTrustedUrl(rawUrl)) {
            lastError.value = "Обновление отклонено: недоверенный адрес файла"
            available.value = null
            ready.value = null
            return null
        }
        val i = Info(
            versionCode = av.versionCode,
            versionName = (av.versionName ?: "").trim().ifEmpty { av.versionCode.toString() },
            url = rawUrl,
            size = av.size,
            sha256 = normSha(av.sha256),
            notes = av.notes ?: "",
            mandatory = av.mandatory,
        )
        available.value = i
        // Keep a downloaded APK only if it's for THIS version.
        if (ready.value?.name != apkName(i.versionCode)) ready.value = null
        // If an APK for this version is already on disk, mark it ready again.
        dir?.let { d ->
            val f = File(d, apkName(i.versionCode))
            // Size is compared only when the server gave one (> 0); the file must also pass the PK
            // header check.
            if (f.exists() && looksLikeApk(f) &&
                (i.size <= 0L || f.length() == i.size)
            ) {
                ready.value = f
                adoptReady(i, f)
            } else if (ready.value != null) {
                ready.value = null
            }
        }
        return i
    }

    /** Hand a validated APK to SelfUpdate. */
    private fun adoptReady(info: Info, f: File) {
        // Without init() there is no package name to build the record, so nothing is adopted.
        val ctx = appCtx ?: return
        // The hash is passed only if SelfUpdateLogic accepts it as SHA-256, since normSha can
        // return arbitrary text when no 64-hex run is found.
        val a = SelfUpdateLogic.Apk(info.versionName, info.versionCode, info.url,
            f.length(),
            if (SelfUpdateLogic.isSha256(info.sha256)) info.sha256 else "",
            "", ctx.packageName)
        SelfUpdate.adopt(a, f)
    }

    /** Validate a server-supplied URL before downloading from it:
     *   • https only
     *   • no userinfo (`https://host@other/` trick)
     *   • host equal to the server origin's host
     */
    fun isTrustedUrl(url: String): Boolean = runCatching {
        // A URI parse error is caught by runCatching and yields false.
        val u = URI(url)
        if (!"https".equals(u.scheme, ignoreCase = true)) return false
        if (u.userInfo != null) return false
        val origin = URI(ORIGIN)
        // A URL without an authority, such as an opaque URI, has no host and is rejected.
        val host = u.host ?: return false
        val originHost = origin.host ?: return false
        // Only the host is compared, case-insensitively; port and path are not checked.
        host.lowercase() == originHost.lowercase()
    }.getOrDefault(false)

    /** Trimmed, lowercased; the first standalone 64-hex-digit run if there is one. */
    fun normSha(raw: String?): String {
        val s = (raw ?: "").trim().lowercase()
        // Example: "SHA256: ABC…" with 64 hex digits returns just those digits in lowercase. A
        // longer unbroken hex run has no match, because every 64-digit window touches another hex
        // digit, so the whole trimmed string comes back; null gives "".
        return Regex("(?<![0-9a-f])[0-9a-f]{64}(?![0-9a-f])").find(s)?.value ?: s
    }

    /** A valid APK is a ZIP, which starts with the bytes "PK". Cheap check that
     *  rejects e.g. an HTML page saved as station-N.apk. */
    private fun looksLikeApk(f: File): Boolean = runCatching {
        // Files under 1 KiB are rejected before any read.
        if (f.length() < 1024) return@runCatching false
        FileInputStream(f).use { s ->
            val m = ByteArray(2)
            // A short read, as with a file truncated to under two bytes, counts as not an APK.
            if (s.read(m) != 2) return@runCatching false
            m[0].toInt() == 0x50 && m[1].toInt() == 0x4B   // "PK"
        }
    }.getOrDefault(false)

    // Guards against concurrent downloads.
    private val downloading = AtomicBoolean(false)

    /**
     * Download the APK for [info] on the IO dispatcher. Returns the ready
     * file, or null on failure or while another download is running.
     */
    suspend fun download(info: Info): File? = withContext(Dispatchers.IO) {
        // A second caller while a download runs gets null at once; the finally block clears the
        // flag even when downloadBlocking throws.
        if (!downloading.compareAndSet(false, true)) return@withContext null
        try { downloadBlocking(info) } finally { downloading.set(false) }
    }

    private fun isOurApk(f: File, expectCode: Int): Boolean {
        val ctx = appCtx ?: return true
        return runCatching {
            // getPackageArchiveInfo returns null for an unparsable archive, and that counts as not
            // ours.
            val pi = ctx.packageManager.getPackageArchiveInfo(f.absolutePath, 0)
                ?: return false
            val vc = if (Build.VERSION.SDK_INT >= 28)
                // On API 28+ the long version code is truncated to Int before it is compared.
                pi.longVersionCode.toInt() else @Suppress("DEPRECATION") pi.versionCode
            pi.packageName == ctx.packageName &&
                vc >= expectCode &&            // never install a downgrade
                vc > 16 &&                     // must be newer than the installed build
                SelfUpdate.signatureOk(f)
        }.getOrDefault(false)
    }

    private fun downloadBlocking(info: Info): File? {
        // Returns null silently, without setting `lastError`, when init() has not run or the URL
        // fails the trust check.
        val d = dir ?: return null
        // Re-check the URL at the point of use, not just at check() time.
        if (!isTrustedUrl(info.url)) return null
        val out = File(d, apkName(info.versionCode))
        val part = File(d, apkName(info.versionCode) + ".part")
        d.mkdirs()
        // Disk-space preflight: don't start a download we can't finish.
        if (info.size > 0 && d.usableSpace < info.size * 2 + SelfUpdateLogic.SPACE_RESERVE) {
            lastError.value = "Мало свободной памяти на планшете — освободите место для обновления"
            return null
        }
        progress.value = 0
        lastError.value = null
        try {
            // Resume a staged .part when SelfUpdateLogic allows it.
            var resumeAt = if (part.exists()) part.length() else 0L
            // SelfUpdateLogic decides whether the existing .part length is a usable offset; if
            // not, staging restarts from 0.
            if (!SelfUpdateLogic.canResume(resumeAt, info.size)) {
                part.delete(); resumeAt = 0L
            }
            val b = Request.Builder().url(info.url)
            if (resumeAt > 0) {
                // Example: 1,000,000 staged bytes request "bytes=1000000-".
                b.header("Range", "bytes=$resumeAt-")
                // Keep a proxy from transforming the resumed bytes.
                b.header("Accept-Encoding", "identity")
            }
            http.newCall(b.build()).execute().use { resp ->
                // A Range offset past EOF gives 416; drop the .part so the
                // next attempt starts from 0.
                if (resp.code == 416) {
                    part.delete()
                    lastError.value = "Сервер не принял докачку - повторим с начала"
                    progress.value = null
                    return null
                }
                if (!resp.isSuccessful) {
                    lastError.value = "Сервер обновлений ответил ошибкой (код ${resp.code})"
                    progress.value = null
                    return null
                }
                val body = resp.body ?: run { lastError.value = "Пустой ответ"; progress.value = null; return null }
                // Only append if the server honoured the Range (206); a 206 with a
                // wrong Content-Range drops the .part. Otherwise rewrite from byte 0.
                val append = if (resumeAt > 0 && resp.code == 206) {
                    if (!SelfUpdateLogic.contentRangeOk(
                            resp.header("Content-Range"), resumeAt, info.size)) {
                        part.delete()
                        lastError.value = "Сервер вернул не тот кусок файла - повторим с начала"
                        progress.value = null
                        return null
                    }
                    true
                } else { resumeAt = 0L; false }
                // Example with unknown size: resuming at 300 with a Content-Length of 700 gives a
                // total of 1000. If Content-Length is -1 and there is no append, the total stays ≤
                // 0 and progress is not updated.
                val total = if (info.size > 0) info.size else (if (append) resumeAt else 0L) + body.contentLength()
                var written = resumeAt
                body.byteStream().use { input ->
                    val buf = ByteArray(64 * 1024)
                    FileOutputStream(part, append).use { os ->
                        while (true) {
                            val n = input.read(buf); if (n <= 0) break
                            os.write(buf, 0, n)
                            written += n
                            // Stop once past the advertised size; the size
                            // check below handles the result.
                            if (info.size > 0 && written > info.size) break
                            // Example: 250 of 1000 bytes gives 25; coerceIn keeps it within
                            // 0..100.
                            if (total > 0) progress.value = ((written * 100) / total).toInt().coerceIn(0, 100)
                        }
                    }
                }
                // Integrity: size AND sha256 must match.
                if (info.size > 0 && part.length() != info.size) {
                    // An oversize file is dropped; a short prefix is kept
                    // for Range resume.
                    if (part.length() > info.size) part.delete()
                    lastError.value = "Файл скачан не полностью - докачаем позже"
                    progress.value = null
                    return null
                }
                if (info.sha256.isNotBlank()) {
                    // The hash covers the whole .part, the resumed prefix as well as the new
                    // bytes.
                    val md = MessageDigest.getInstance("SHA-256")
                    part.inputStream().use { s ->
                        val b = ByteArray(64 * 1024)
                        while (true) { val n = s.read(b); if (n < 0) break; md.update(b, 0, n) }
                    }
                    // Lowercase hex, so it is comparable with the lowercased value from normSha.
                    val hex = md.digest().joinToString("") { "%02x".format(it) }
                    if (hex != info.sha256) {
                        part.delete()
                        lastError.value = "Не сошлась контрольная сумма"
                        progress.value = null
                        return null
                    }
                }
                // Checked after the hash, so a file that matched an unexpected hash still has to
                // start with PK.
                if (!looksLikeApk(part)) {
                    part.delete()
                    lastError.value = "Скачан не APK"
                    progress.value = null
                    return null
                }
                // Identity check before rename.
                if (!isOurApk(part, info.versionCode)) {
                    part.delete()
                    lastError.value = "Файл обновления не от этого приложения"
                    progress.value = null
                    return null
                }
                // An old file with the same name is removed first so that renameTo can replace it.
                if (out.exists()) out.delete()
                if (!part.renameTo(out)) {
                    part.delete()
                    lastError.value = "Не удалось сохранить файл обновления"
                    progress.value = null
                    return null
                }
                progress.value = null
                // `ready` is set only if check() still offers this version; the file is returned
                // either way.
                if (available.value?.versionCode == info.versionCode) {
                    ready.value = out
                    adoptReady(info, out)
                }
                return out
            }
        } catch (e: Throwable) {
            // Keep the resumable .part on IOExceptions (dropped link, read timeout).
            if (e !is IOException)
                runCatching { part.delete() }
            // A low-space message is chosen by the exception text first, even for an IOException.
            lastError.value = when {
                (e.message ?: "").lowercase().let { "enospc" in it || "no space" in it } ->
                    "Мало свободной памяти на планшете — освободите место для обновления"
                e is IOException -> "Связь оборвалась — загрузка обновления повторится позже"
                else -> "Не удалось скачать обновление"
            }
            progress.value = null
            return null
        }
    }

    /**
     * Install a downloaded APK. Returns false if the user has not granted
     * "install unknown apps" permission — in that case we pop the system
     * settings page and the caller should retry after they toggle it.
     */
    fun install(ctx: Context): Boolean {
        // Nothing is ready, so there is nothing to install.
        val f = ready.value ?: return false
        // A ready file the system removed can't be installed.
        if (!f.exists() || f.length() <= 0L) {
            ready.value = null
            lastError.value = "Файл обновления удалён системой — скачаем заново"
            return false
        }
        // From Android 8 each app needs its own install-unknown-apps grant; the settings screen
        // opens in a new task because ctx need not be an activity.
        if (Build.VERSION.SDK_INT >= 26 && !ctx.packageManager.canRequestPackageInstalls()) {
            // If the settings screen can't be opened, that failure is ignored and the method still
            // returns false.
            runCatching {
                ctx.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${ctx.packageName}")
                    ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                )
            }
            lastError.value = "Разрешите установку приложений из этого источника и нажмите ещё раз"
            return false
        }
        // Version code from the available record if it names this file,
        // else parsed from the file name.
        val a = available.value
        // Example: `available` is 18 but the ready file is station-17.apk, so 17 is parsed from
        // the name instead.
        val vCode = a?.versionCode?.takeIf { apkName(it) == f.name }
            ?: Regex("station-(\\d+)\\.apk").matchEntire(f.name)?.groupValues?.get(1)
                ?.toIntOrNull()
            ?: run {
                ready.value = null
                lastError.value = "Файл обновления не распознан - скачаем заново"
                return false
            }
        val av = a?.versionName ?: ""
        val aUrl = a?.url ?: ""
        // An invalid or missing hash is passed as an empty string, as in adoptReady.
        val aSha = a?.sha256?.let { if (SelfUpdateLogic.isSha256(it)) it else "" } ?: ""
        val ap = SelfUpdateLogic.Apk(av, vCode, aUrl, f.length(), aSha, "", ctx.packageName)
        SelfUpdate.adopt(ap, f)
        lastError.value = null
        // After adopt, an install already under way in SelfUpdate counts as success, and no second
        // session is started.
        if (SelfUpdate.state.value is SelfUpdate.State.Installing) return true
        // Without an `available` record the install is treated as not mandatory.
        val session = SelfUpdate.installNow(ctx, ap, a?.mandatory ?: false)
        if (!session) {
            lastError.value = "Установщик Android не открылся — установите обновление вручную"
        }
        return session
    }

}
