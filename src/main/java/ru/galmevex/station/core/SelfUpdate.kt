/*
 * Runs one process-wide update pipeline for the app's own APK. offer checks an advertised version,
 * downloads it into a cache folder and verifies its size, SHA-256, package, versionCode and
 * signing certificates before publishing Ready through the state flow. Installation goes through a
 * PackageInstaller session, started by the host through installNow or in the background when the
 * user leaves the app with the screen on. The outcome arrives later through a broadcast and is
 * handled by onPendingUserAction and onInstallResult. A single AtomicBoolean lets only one
 * download or install worker run at a time, and init must be called before the other entry points
 * do anything.
 */
package ru.galmevex.station.core

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import java.io.File
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Самообновление APK вне магазина.
 *
 * Скачивает APK в кэш, проверяет и ставит ТИХО через PackageInstaller
 * (setRequireUserAction=NOT_REQUIRED). Если установщик всё же вернёт
 * PENDING_USER_ACTION, открывает системное окно подтверждения или
 * показывает уведомление.
 *
 * Личность хоста передаётся коротким [Config], а решения живут в
 * [SelfUpdateLogic].
 */
object SelfUpdate {

    /**
     * The usual path is Idle → Downloading → Ready → Installing. NeedPermission and NeedConfirm
     * are detours that fall back to Ready. Every state except Idle and Downloading carries the
     * Apk, which codeOf reads to tell which version the pipeline holds.
     */
    sealed interface State {
        object Idle : State
        object Downloading : State
        class Ready(val apk: SelfUpdateLogic.Apk) : State
        class Installing(val apk: SelfUpdateLogic.Apk) : State {
            /**
             * Taken once when the object is built, so each new Installing instance restarts the
             * clock that installNow compares with INSTALL_STUCK_MS.
             */
            val since: Long = SystemClock.elapsedRealtime()
        }
        class NeedPermission(val apk: SelfUpdateLogic.Apk) : State
        class NeedConfirm(val apk: SelfUpdateLogic.Apk) : State
    }

    /**
     * Настройки конкретного хоста. Иконка нужна для уведомления о готовом
     * обновлении.
     */
    class Config(
        val versionCode: Int,
        val apiBaseUrl: String,
        val notificationIcon: Int,
        val blocked: () -> Boolean = { false },
        val dirName: String = "update",
    )

    /** События не меняют lifecycle автообновления и нужны только хосту для понятного сообщения. */
    interface Listener {
        /** Скачанный файл этой версии не прошёл проверку и удалён. */
        fun onFileRejected(versionCode: Int) {}

        /** Текст ошибки для показа пользователю. */
        fun onError(text: String) {}
    }

    /**
     * Both are set by init; until then offer, trySilentInstall, startInstall and notifyReady
     * return without doing anything.
     */
    private var cfg: Config? = null
    private var app: Context? = null
    /**
     * Read at the moment of each callback, so replacing it affects only later errors. The
     * callbacks run on the install coroutine's IO thread and are wrapped in runCatching.
     */
    @Volatile var listener: Listener? = null

    /**
     * Written both from IO coroutines and from main-thread callbacks; MutableStateFlow makes each
     * write visible to every collector of state.
     */
    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * Счётчик действий хоста. Пока он ненулевой, фоновая установка не
     * запускается.
     */
    private val inflight = AtomicInteger(0)
    /**
     * Calls are expected in begin/end pairs around a host action; busy() then makes
     * trySilentInstall skip while any such action is open.
     */
    fun actionBegin() {
        inflight.incrementAndGet()
    }

    fun actionEnd() {
        // An extra end would push the counter below zero and cancel out a later begin. Clamping
        // keeps the count usable: begin once and end twice gives 0 instead of −1, so the next
        // begin still makes busy() true.
        if (inflight.decrementAndGet() < 0) inflight.set(0)
    }

    fun busy(): Boolean = inflight.get() > 0

    /** Id нашей текущей сессии установки; -1, если её нет. */
    @Volatile private var currentSession: Int = -1

    /**
     * SupervisorJob keeps one failed download or install coroutine from cancelling the scope for
     * later ones; all file and network work runs on Dispatchers.IO.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Used to post trySilentInstall back to the main thread after a background download finishes.
     */
    private val main by lazy { Handler(Looper.getMainLooper()) }

    /**
     * versionCode, которые больше не ставим в фоне: пользователь отказался
     * или установщик их не принял.
     */
    private val givenUp = Collections.synchronizedSet(HashSet<Int>())

    /** Как стартовалась текущая сессия — отсюда и решение про окно. */
    @Volatile private var sessionTrigger: SelfUpdateLogic.Trigger = SelfUpdateLogic.Trigger.USER_TAP

    /** Приложение сейчас на переднем плане. */
    @Volatile private var foreground = false

    /** Пользователь ушёл из приложения при включённом экране. */
    @Volatile private var userLeft = false

    /** Ключ: пользователя уже отправляли в настройки разрешения на установку. */
    private const val K_PERM_ASKED = "perm_asked"
    /**
     * Appended to the package name to form the SharedPreferences file that stores K_PERM_ASKED.
     */
    private const val PREFS_SUFFIX = "_selfupdate"

    /** Наблюдатель lifecycle ставим один раз на процесс. */
    private var observing = false

    /** Хост ждёт результата внешнего экрана; пока true, фоновая установка не запускается. */
    @Volatile private var awaitingResult = false

    fun awaitingExternalResult() {
        // The host sets this before opening an external screen, so the onStop that follows is not
        // taken as the user leaving and no background install starts.
        awaitingResult = true
    }

    fun activityResumed() {
        // Clears the flag when the host's activity comes back, so later stops count as leaving
        // again.
        awaitingResult = false
    }

    /** Результат пришёл не от нашей текущей сессии. */
    internal fun isStaleSession(sessionId: Int): Boolean =
        currentSession != -1 && sessionId != -1 && sessionId != currentSession

    fun init(context: Context, config: Config) {
        // Only the application context is kept, so holding it in this object does not pin an
        // Activity.
        val a = context.applicationContext
        app = a
        cfg = config

        // Старые файлы обновлений убираем фоном и снимаем прежнее уведомление.
        scope.launch {
            // Passing null as the keep version lets shouldDeleteFile judge every file against the
            // installed versionCode alone. Failures are ignored, so init never throws from this
            // cleanup.
            runCatching { cleanup(updateDir(a, config), config.versionCode, null) }
            runCatching { NotificationManagerCompat.from(a).cancel(NOTIF_ID) }
        }

        // A second init updates cfg and app but adds no second observer; that observer keeps the
        // context from the first call.
        if (observing) return
        observing = true

        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                foreground = true
                userLeft = false
                // The app is visible again, so any pending "update ready" notification is no
                // longer needed.
                runCatching { NotificationManagerCompat.from(a).cancel(NOTIF_ID) }
            }
            override fun onStop(owner: LifecycleOwner) {
                foreground = false
                // Ушли сами при включённом экране, а не ради внешнего экрана хоста.
                userLeft = !awaitingResult && screenOn(a)

                // Only a stop with the screen on and no awaited external screen starts this.
                // trySilentInstall still checks Ready, givenUp, blocked() and busy before
                // installing.
                if (userLeft) trySilentInstall()
            }
        })
    }

    /** Экран включён; при ошибке считаем, что нет. */
    private fun screenOn(a: Context): Boolean = runCatching {
        (a.getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive
    }.getOrDefault(false)

    /**
     * Проверить присланную версию и, если она подходит, скачать и проверить
     * её в кэше.
     */
    fun offer(apk: SelfUpdateLogic.Apk?) {
        // Silently ignored before init or when no version is offered.
        val c = cfg ?: return
        val a = app ?: return
        if (apk == null) return

        // Any verdict other than OK only logs and returns; the reasons are decided entirely by
        // SelfUpdateLogic.verdict.
        when (val v = SelfUpdateLogic.verdict(apk, c.versionCode, a.packageName, c.apiBaseUrl)) {
            SelfUpdateLogic.Verdict.OK -> Unit
            else -> {
                Log.i(TAG, "не качаем: $v")
                return
            }
        }
        // Эту версию уже держим в Ready/Installing и повторно ничего не качаем.
        if (codeOf(_state.value) == apk.versionCode) return

        // Идёт установка или ждём подтверждения — новый файл не качаем.
        when (_state.value) {
            is State.Installing, is State.NeedConfirm -> return
            else -> Unit
        }

        // Один воркер на сессию - второй пуск менял бы файл под первым.
        if (!working.compareAndSet(false, true)) return

        // Runs on the IO scope; the worker flag taken above is released in finally, whatever
        // prepare does.
        scope.launch {
            try {
                prepare(a, c, apk)
            } catch (e: Throwable) {
                // Процесс не должен падать из-за загрузки.
                Log.w(TAG, "prepare: ${e.javaClass.simpleName}")
                // Any throw from prepare returns the flow to Idle, so a later offer can start
                // again.
                _state.value = State.Idle
            } finally {
                working.set(false)
            }
            // Скачали, пока пользователь вне приложения, — пробуем поставить тихо.
            if (!foreground && userLeft && _state.value is State.Ready) {
                // This check runs after finally has released the worker flag, which startInstall
                // needs to take. Example: the user left the app mid-download and the download
                // completes; the state is Ready and foreground is false, so the install is posted
                // to the main thread.
                main.post { trySilentInstall() }
            }
        }
    }

    /** versionCode обновления в состоянии; 0, если его нет. */
    private fun codeOf(s: State): Int = when (s) {
        is State.Ready -> s.apk.versionCode
        is State.Installing -> s.apk.versionCode
        is State.NeedConfirm -> s.apk.versionCode
        is State.NeedPermission -> s.apk.versionCode
        else -> 0
    }

    /** Не больше одного воркера (загрузка или установка) разом. */
    private val working = AtomicBoolean(false)

    /** Каталог обновлений в кэше приложения. */
    private fun updateDir(a: Context, c: Config): File =
        File(a.cacheDir, c.dirName).apply { mkdirs() }

    /** Файл версии: принятый через [adopt] или стандартный в [updateDir]. */
    private fun fileOf(a: Context, c: Config, apk: SelfUpdateLogic.Apk): File =
        files[apk.versionCode] ?: File(updateDir(a, c), SelfUpdateLogic.apkName(apk.versionCode))

    /** Принять уже готовый файл версии и перейти в Ready. */
    fun adopt(apk: SelfUpdateLogic.Apk, file: File) {
        // Later installs of this version read this file through fileOf instead of the default
        // cache name.
        files[apk.versionCode] = file
        // A state already holding the same version is left untouched. Otherwise the state jumps to
        // Ready, for example from Idle or from a different version.
        if (codeOf(_state.value) != apk.versionCode) _state.value = State.Ready(apk)
    }

    /** Тот же пакет и та же подпись, что у установленного приложения. */
    fun signatureOk(f: File): Boolean {
        val a = app ?: return true
        return runCatching {
            // A failure, a null archive info or a package-name mismatch gives false. Only then are
            // the signer hashes of the installed app and the file compared by
            // SelfUpdateLogic.sameSigners.
            val archive = a.packageManager.getPackageArchiveInfo(f.absolutePath, signFlag())
                ?: return@runCatching false
            if (archive.packageName != a.packageName) return@runCatching false
            SelfUpdateLogic.sameSigners(
                signerHashes(a.packageManager.getPackageInfo(a.packageName, signFlag())),
                signerHashes(archive),
            )
        }.getOrDefault(false)
    }

    /** Удалить файлы, которые [SelfUpdateLogic.shouldDeleteFile] считает лишними. */
    private fun cleanup(dir: File, currentCode: Int, keep: Int?) {
        // listFiles returns null when the directory cannot be read, and then nothing is deleted;
        // each delete is attempted on its own.
        dir.listFiles()?.forEach { f ->
            if (SelfUpdateLogic.shouldDeleteFile(f.name, currentCode, keep)) runCatching { f.delete() }
        }
    }

    /**
     * Runs on the IO worker with the working flag held. On normal return the state is Ready for a
     * verified file or Idle; thrown errors are turned into Idle by offer.
     */
    private fun prepare(a: Context, c: Config, apk: SelfUpdateLogic.Apk) {
        val dir = updateDir(a, c)
        // Passing the offered version as keep lets shouldDeleteFile spare it, so an earlier
        // download of the same version can be reused below.
        cleanup(dir, c.versionCode, apk.versionCode)
        val target = File(dir, SelfUpdateLogic.apkName(apk.versionCode))

        // Уже скачанный файл берём, только если он проходит проверку.
        if (target.exists()) {
            // A leftover file is reused without network access when it verifies; a failing one is
            // deleted and downloaded again.
            if (verify(a, c, target, apk)) {
                _state.value = State.Ready(apk)
                return
            }
            target.delete()
        }

        _state.value = State.Downloading
        // A failed download returns the state to Idle, so a later offer can retry from scratch.
        if (!download(dir, apk, target)) {
            _state.value = State.Idle
            return
        }
        // The renamed file is checked again in full, since download only compared the byte count.
        if (!verify(a, c, target, apk)) {
            target.delete()
            _state.value = State.Idle
            return
        }
        _state.value = State.Ready(apk)
    }

    /**
     * Качаем в `.part`, переименовываем и **следим за размером на лету**.
     */
    private fun download(dir: File, apk: SelfUpdateLogic.Apk, target: File): Boolean {
        // The partial name keeps an incomplete file apart from the target, so the target name
        // appears only through the rename below.
        val partial = File(dir, SelfUpdateLogic.apkName(apk.versionCode) + ".part")
        return try {
            dir.mkdirs()
            // Checked before any request, using the advertised size; what counts as enough is left
            // to SelfUpdateLogic.enoughSpace.
            if (!SelfUpdateLogic.enoughSpace(dir.usableSpace, apk.size)) {
                Log.w(TAG, "мало места для обновления")
                return false
            }
            // Removes any leftover partial file from an earlier run.
            partial.delete()

            // Redirects are disabled on the client, so a 3xx reply is not successful here and the
            // download fails instead of following it.
            http.newCall(Request.Builder().url(apk.url).build()).execute().use { resp ->
                if (!resp.isSuccessful) {
                    Log.w(TAG, "сервер ответил ${resp.code}")
                    return false
                }
                val source = resp.body ?: return false
                var written = 0L
                source.byteStream().use { input ->
                    partial.outputStream().use { out ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            // A zero-byte read is skipped and the loop reads again.
                            if (n == 0) continue
                            // The chunk is counted before it is written, so the size check sees it
                            // first. With a size of 100 000 and 65 536-byte chunks, the second
                            // chunk brings written to 131 072, which exceeds the size, so none of
                            // that chunk reaches the file.
                            written += n
                            // Больше заявленного размера не пишем.
                            if (written > apk.size) {
                                Log.w(TAG, "файл длиннее size")
                                partial.delete()
                                return false
                            }
                            out.write(buf, 0, n)
                        }
                        out.flush()
                    }
                }
                // A short body is also rejected, for example 90 000 of 100 000 bytes when the
                // stream ends.
                if (written != apk.size) {
                    Log.w(TAG, "файл скачан не полностью")
                    partial.delete()
                    return false
                }
            }
            // The old target is removed before the rename so the downloaded file can take its
            // name; a failed rename drops the partial and counts as a failed download.
            if (target.exists()) target.delete()
            if (!partial.renameTo(target)) {
                partial.delete()
                return false
            }
            true
        } catch (e: Throwable) {
            // Network, I/O and other errors log only the exception class and end in false with the
            // partial removed.
            Log.w(TAG, "загрузка: ${e.javaClass.simpleName}")
            runCatching { partial.delete() }
            false
        }
    }

    /**
     * Streams the file in 64 KiB chunks, so large APKs are hashed without loading them whole.
     * SelfUpdateLogic.hex turns the digest into the string that verify compares.
     */
    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { ins ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = ins.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        return SelfUpdateLogic.hex(md.digest())
    }

    /** Хэш(и) сертификат(ов) подписи пакета: APK и установленное сравним между собой. */
    private fun signerHashes(info: PackageInfo?): List<String> {
        if (info == null) return emptyList()
        // From API 28 the signers come from signingInfo. A missing signingInfo gives an empty list
        // rather than falling back to the deprecated signatures field.
        val certs = if (Build.VERSION.SDK_INT >= 28) {
            info.signingInfo?.apkContentsSigners ?: return emptyList()
        } else {
            @Suppress("DEPRECATION")
            info.signatures
        }
        // Each certificate is reduced to a hash by SelfUpdateLogic.certHash, so comparisons work
        // on strings rather than Signature objects.
        return certs?.map { SelfUpdateLogic.certHash(it.toByteArray()) } ?: emptyList()
    }

    /**
     * Must match the API branch in signerHashes, because the flag decides whether signingInfo or
     * signatures is filled in.
     */
    private fun signFlag(): Int =
        if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES
        else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES

    /**
     * Checks run cheapest first: length, SHA-256, archive parsing, package name, versionCode, then
     * signers. The first failure logs a short tag and returns false, and any exception also means
     * false.
     */
    private fun verify(a: Context, c: Config, f: File, apk: SelfUpdateLogic.Apk): Boolean {
        return try {
            // An advertised size of 0 or less skips the length test, and an empty sha256 skips the
            // hash test.
            if (!f.exists() || (apk.size > 0 && f.length() != apk.size)) {
                Log.w(TAG, "размер")
                return false
            }
            // The expected hash goes through normHex before it is compared with the computed hex
            // string.
            if (apk.sha256.isNotEmpty() && sha256(f) != SelfUpdateLogic.normHex(apk.sha256)) {
                Log.w(TAG, "sha256 не сошёлся")
                return false
            }
            val pm = a.packageManager
            val pi = pm.getPackageArchiveInfo(f.absolutePath, signFlag())
            if (pi == null) {
                Log.w(TAG, "не APK")
                return false
            }
            // Путь к самому архиву для сведений о приложении.
            pi.applicationInfo?.apply {
                sourceDir = f.absolutePath
                publicSourceDir = f.absolutePath
            }
            if (pi.packageName != a.packageName) {
                Log.w(TAG, "чужой пакет")
                return false
            }
            // Uses longVersionCode from API 28 and the int field before that.
            val code = if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
            // The file must carry exactly the offered version and be newer than the running one.
            // With running 41 and offered 42, a file with 42 passes, and a file with 41 fails both
            // tests.
            if (code != apk.versionCode.toLong() || code <= c.versionCode.toLong()) {
                Log.w(TAG, "versionCode")
                return false
            }
            // Подпись проверяется через PackageInstaller, но и заранее не мешает - отрежет битый файл до вывода в сессию.
            val incoming = signerHashes(pi)
            // Installed and incoming signer hashes are compared by sameSigners before the extra
            // expected-certificate check.
            val installed = signerHashes(pm.getPackageInfo(a.packageName, signFlag()))
            if (!SelfUpdateLogic.sameSigners(installed, incoming)) {
                Log.w(TAG, "сертификат не совпал с установленным")
                return false
            }
            // Второй ключ сверяем поверх подписи, а не вместо неё.
            if (!SelfUpdateLogic.certExpectedOk(apk.certSha256, incoming)) {
                Log.w(TAG, "cert_sha256 не совпал")
                return false
            }
            true
        } catch (e: Throwable) {
            Log.w(TAG, "проверка: ${e.javaClass.simpleName}")
            false
        }
    }

    // --- Установка ---------------------------------------------------------

    /** Тихая установка готовой версии в фоне, если это сейчас разрешено. */
    fun trySilentInstall() {
        // Every precondition returns quietly: no init, state not Ready, or a version given up
        // after a refused or failed install.
        val c = cfg ?: return
        val ready = _state.value as? State.Ready ?: return
        if (ready.apk.versionCode in givenUp) return

        // If the host's blocked() throws, installing counts as blocked.
        val blocked = runCatching { c.blocked() }.getOrDefault(true)
        // SelfUpdateLogic.mayInstall alone decides, from the background trigger, the blocked flag
        // and one busy value that combines open host actions with an awaited external screen.
        if (!SelfUpdateLogic.mayInstall(SelfUpdateLogic.Trigger.BACKGROUND, blocked, busy() || awaitingResult)) return

        startInstall(ready.apk, SelfUpdateLogic.Trigger.BACKGROUND)
    }

    /**
     * Установка по нажатию или с экрана принудительного обновления
     * ([mandatory]). `false` — ничего не сделано.
     */
    fun installNow(ctx: Context, apk: SelfUpdateLogic.Apk?, mandatory: Boolean = false): Boolean {
        // A forced-update screen and a normal tap differ only in this trigger, which reaches
        // openConfirmNow through sessionTrigger.
        val trigger = if (mandatory) SelfUpdateLogic.Trigger.FORCE_SCREEN else SelfUpdateLogic.Trigger.USER_TAP

        // A non-null apk must match the version held in the state; a different version returns
        // false without changing anything.
        when (val s = _state.value) {
            is State.NeedConfirm -> {
                if (apk != null && apk.versionCode != s.apk.versionCode) return false
                // The stored confirm intent is used only once. If it launches, the state goes to
                // Installing; if it is missing or fails to launch, a fresh session is started
                // instead.
                val i = confirmIntent
                confirmIntent = null
                if (i != null && launchConfirm(ctx, i)) _state.value = State.Installing(s.apk)
                else startInstall(s.apk, trigger)
                return true
            }
            is State.Ready -> {
                if (apk != null && apk.versionCode != s.apk.versionCode) return false
                startInstall(s.apk, trigger)
                return true
            }
            is State.Installing -> {
                if (apk == null || apk.versionCode == s.apk.versionCode) {
                    // Within 60 s of entering Installing, a repeated tap is reported as handled.
                    // After that the install counts as stuck and a new session is started. Another
                    // version falls through to false.
                    if (SystemClock.elapsedRealtime() - s.since < INSTALL_STUCK_MS) return true
                    startInstall(s.apk, trigger)
                    return true
                }
            }
            is State.NeedPermission -> {
                if (apk != null && apk.versionCode != s.apk.versionCode) return false
                // Marking the question as asked stops later background attempts from raising
                // NeedPermission again. The state returns to Ready, so a tap after granting the
                // permission starts the install.
                markPermAsked()
                _state.value = State.Ready(s.apk)
                openUnknownSourcesSettings(ctx)
                return true
            }
            else -> Unit
        }

        // Idle and Downloading have nothing to install.
        return false
    }

    /** Пользователь не стал давать разрешение на установку сейчас. */
    fun declinePermission() {
        // After this, a background attempt leaves Ready in place instead of raising NeedPermission
        // again, because startInstall sees the flag set.
        val s = _state.value as? State.NeedPermission ?: return
        markPermAsked()
        _state.value = State.Ready(s.apk)
    }

    /**
     * Gives up the version for background installs and drops the pending confirm intent.
     * installNow in Ready still starts a new session for it.
     */
    fun declineConfirm() {
        val s = _state.value as? State.NeedConfirm ?: return
        confirmIntent = null
        givenUp.add(s.apk.versionCode)
        _state.value = State.Ready(s.apk)
    }

    private fun prefs(a: Context) = a.getSharedPreferences(a.packageName + PREFS_SUFFIX, Context.MODE_PRIVATE)
    /**
     * A read failure or a missing context counts as not asked.
     */
    private fun permAsked(): Boolean =
        app?.let { runCatching { prefs(it).getBoolean(K_PERM_ASKED, false) }.getOrDefault(false) } ?: false

    private fun markPermAsked() {
        val a = app ?: return
        runCatching { prefs(a).edit().putBoolean(K_PERM_ASKED, true).apply() }
    }

    /**
     * Opens the per-app "install unknown apps" screen; NEW_TASK lets it start from the application
     * context that startInstall passes.
     */
    private fun openUnknownSourcesSettings(ctx: Context) {
        try {
            ctx.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Exception) {
            Log.w(TAG, "настройки источников не открылись: ${e.javaClass.simpleName}")
        }
    }

    private fun startInstall(apk: SelfUpdateLogic.Apk, trigger: SelfUpdateLogic.Trigger) {
        val a = app ?: return
        val c = cfg ?: return

        // From Android O the app needs the per-app install permission. Without it nothing is
        // installed, and only the way of asking differs by trigger.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !a.packageManager.canRequestPackageInstalls()) {
            if (trigger == SelfUpdateLogic.Trigger.BACKGROUND) {
                // A background run raises NeedPermission only until the user has been asked once;
                // after that it leaves the state as it is.
                if (!permAsked()) _state.value = State.NeedPermission(apk)
            } else {
                markPermAsked()
                openUnknownSourcesSettings(a)
            }
            return
        }

        // The worker flag is shared with downloads, so an install never starts while a download is
        // writing the file.
        if (!working.compareAndSet(false, true)) return

        // Saved for onPendingUserAction, which uses it to decide whether to open the confirm
        // window right away.
        sessionTrigger = trigger
        _state.value = State.Installing(apk)
        // Captured before the coroutine starts, so a foreground change during verification can be
        // detected below. For example, a background start with the app hidden is turned back to
        // Ready if the user returns while the file is verified.
        val enteredForeground = foreground
        scope.launch {
            try {
                // An adopted file wins over the default cache path. It is verified again right
                // before it is handed to the installer.
                val f = fileOf(a, c, apk)
                if (!verify(a, c, f, apk)) {
                    runCatching { f.delete() }
                    // A rejected file is removed from the adopted map, so the next attempt falls
                    // back to the default path.
                    files.remove(apk.versionCode)
                    _state.value = State.Idle
                    listener?.runCatching {
                        onError("Файл обновления не прошёл проверку")
                        onFileRejected(apk.versionCode)
                    }
                    return@launch
                }
                // Пользователь вернулся в приложение во время фоновой установки —
                // не ставим под ним, оставляем Ready.
                if (trigger == SelfUpdateLogic.Trigger.BACKGROUND && !enteredForeground && foreground) {
                    _state.value = State.Ready(apk)
                    return@launch
                }
                // commit only submits the session; Installing stays until onPendingUserAction or
                // onInstallResult changes it.
                commit(a, f)
            } catch (e: Throwable) {
                Log.w(TAG, "установка не началась: ${e.javaClass.simpleName}")
                // Throws from commit or file access end in Idle plus an error message for the
                // host.
                _state.value = State.Idle
                listener?.runCatching { onError("Установщик Android не принял файл обновления") }
            } finally {
                working.set(false)
            }
        }
    }

    /** Записать APK в сессию `PackageInstaller` и отправить на установку. */
    private fun commit(a: Context, f: File) {
        // The session parameters ask for a full install of this same package, with the file size
        // declared up front.
        val installer = a.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(a.packageName)
            setSize(f.length())
            // Android 12+: обновление от установившего приложения может пройти
            // без подтверждения пользователя.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // Android 14+: источник пакета — скачанный файл.
                setPackageSource(PackageInstaller.PACKAGE_SOURCE_DOWNLOADED_FILE)
            }
        }
        // The new id is recorded before other sessions are abandoned, so isStaleSession already
        // treats their results as stale.
        val id = installer.createSession(params)
        currentSession = id
        // Прочие наши сессии (например, от прошлого процесса) бросаем.
        for (old in installer.mySessions) {
            if (old.sessionId != id) runCatching { installer.abandonSession(old.sessionId) }
        }
        val session = installer.openSession(id)
        try {
            // The APK is streamed into the session under the name "package" and fsynced before
            // commit, so the installer reads all written bytes.
            f.inputStream().use { input ->
                session.openWrite("package", 0, f.length()).use { out ->
                    input.copyTo(out, 64 * 1024)
                    session.fsync(out)
                }
            }
            // The session id serves as the request code, so each session gets its own
            // PendingIntent. The explicit component and package keep the broadcast inside this
            // app.
            val cb = PendingIntent.getBroadcast(
                a, id,
                Intent(a, SelfUpdateReceiver::class.java)
                    .setAction("ru.galmevex.station.SELF_UPDATE_RESULT")
                    .setPackage(a.packageName),
                // MUTABLE обязан:
                // системе нужно подставить в него EXTRA_STATUS, а IMMUTABLE его
                // заморозит, и статус не дойдёт.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                else PendingIntent.FLAG_UPDATE_CURRENT,
            )
            // Returns at once; the status later arrives as a broadcast to SelfUpdateReceiver.
            session.commit(cb.intentSender)
        } catch (e: Throwable) {
            // A failed write abandons the session and clears currentSession, then rethrows so that
            // startInstall turns the error into Idle.
            runCatching { session.abandon() }
            currentSession = -1
            throw e
        } finally {
            runCatching { session.close() }
        }
    }

    // --- Результат ---------------------------------------------------------

    @Volatile private var confirmIntent: Intent? = null

    /** Установщик просит подтверждения пользователя (STATUS_PENDING_USER_ACTION). */
    internal fun onPendingUserAction(ctx: Context, confirm: Intent?) {
        // The affected version is taken from the state, with Ready accepted as well as Installing
        // and NeedConfirm.
        val cur = _state.value
        val apk = when (cur) {
            is State.Installing -> cur.apk
            is State.NeedConfirm -> cur.apk
            is State.Ready -> cur.apk
            else -> null
        }
        if (confirm == null || apk == null) {
            // Так скорее не бывает, но когда не знаешь обновление - не верти его вслепую.
            Log.w(TAG, "нет окна подтверждения")
            _state.value = State.Idle
            return
        }
        // Окно открываем сразу, только если так решает [SelfUpdateLogic.openConfirmNow];
        // иначе ждём пользователя и показываем уведомление.
        if (SelfUpdateLogic.openConfirmNow(sessionTrigger, foreground) && launchConfirm(ctx, confirm)) {
            _state.value = State.Installing(apk)
            return
        }
        // Otherwise the intent waits for installNow, the state shows NeedConfirm and a
        // notification invites the user back; onStart clears that notification again.
        confirmIntent = confirm
        _state.value = State.NeedConfirm(apk)
        notifyReady(ctx)
    }

    /** Уведомление «обновление готово», открывающее приложение. */
    private fun notifyReady(a: Context) {
        // Returns without posting when notifications are disabled or the app has no launch intent.
        val c = cfg ?: return
        try {
            val nm = NotificationManagerCompat.from(a)
            if (!nm.areNotificationsEnabled()) return

            // Channels exist from Android O, and the channel is created before each notify.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                (a.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)
                    ?.createNotificationChannel(
                        NotificationChannel(CHANNEL, "Обновление приложения", NotificationManager.IMPORTANCE_LOW)
                    )
            }

            val open = a.packageManager.getLaunchIntentForPackage(a.packageName) ?: return
            // FLAG_IMMUTABLE here, unlike the install callback, because nothing is filled into
            // this intent.
            val pi = PendingIntent.getActivity(
                a, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // Because the id is fixed, a newer notice replaces the old one, and init and onStart
            // cancel it by the same id.
            nm.notify(
                NOTIF_ID,
                NotificationCompat.Builder(a, CHANNEL)
                    .setSmallIcon(c.notificationIcon)
                    .setContentTitle("Обновление готово")
                    .setContentText("Откройте приложение и нажмите «Установить»")
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .build()
            )
        } catch (e: Exception) {
            // Без разрешения на уведомления возможен SecurityException — не падаем.
            Log.w(TAG, "уведомление: ${e.javaClass.simpleName}")
        }
    }

    /**
     * Handles the final status from the installer. Success ends in Idle; any other status returns
     * a held version to Ready and marks it as given up.
     */
    internal fun onInstallResult(status: Int, message: String?) {
        Log.i(TAG, "итог установки: $status ${message ?: ""}")
        val cur = _state.value
        if (status == PackageInstaller.STATUS_SUCCESS) {
            _state.value = State.Idle
            return
        }
        // Неудавшуюся версию в фоне больше не ставим - иначе вечная петля.
        // Руками её по-прежнему можно поставить.
        val apk = (cur as? State.Installing)?.apk ?: (cur as? State.NeedConfirm)?.apk
        if (apk != null) {
            givenUp.add(apk.versionCode)
            _state.value = State.Ready(apk)
        } else {
            // Without a version in Installing or NeedConfirm, for example when a result arrives
            // while the state is Ready or Idle, the flow goes to Idle.
            _state.value = State.Idle
        }
    }

    /**
     * NEW_TASK lets the window start from a non-Activity context. On failure this returns false,
     * and callers fall back to a notification or a new session.
     */
    private fun launchConfirm(ctx: Context, i: Intent): Boolean = try {
        ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (e: Exception) {
        // ActivityNotFoundException и т.п. не падаем - уведомление доведёт.
        Log.w(TAG, "окно установки не открылось: ${e.javaClass.simpleName}")
        false
    }

    // --- Константы ---------------------------------------------------------

    private const val TAG = "SelfUpdate"

    /** Файлы версий, принятые через [adopt]. */
    private val files = java.util.concurrent.ConcurrentHashMap<Int, File>()

    /**
     * The same id is shared by notifyReady, init and onStart so they all refer to one
     * notification.
     */
    private const val NOTIF_ID = 7101
    private const val CHANNEL = "yum_selfupdate"

    /** Дольше этого Installing считаем зависшим и даём запустить установку заново. */
    private const val INSTALL_STUCK_MS = 60_000L

    /** Клиент для закачки; с таймаутами оборвавшаяся закачка не висит вечно. */
    private val http by lazy {
        // Built on the first download. The 120 s read timeout limits each read on the stream, not
        // the whole download.
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            // Редиректы не допускаем: ходим только по проверенному адресу.
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
    }
}

/** Принимает итог сессии PackageInstaller и передаёт его в [SelfUpdate]. */
class SelfUpdateReceiver : android.content.BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "ru.galmevex.station.SELF_UPDATE_RESULT") return
        if (SelfUpdate.isStaleSession(intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1))) return
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            @Suppress("DEPRECATION")
            SelfUpdate.onPendingUserAction(context, intent.getParcelableExtra(Intent.EXTRA_INTENT))
        } else {
            SelfUpdate.onInstallResult(status, intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE))
        }
    }
}
