/*
 * Drives the app's background parts against the stub server: crash scrubbing and delivery, the
 * offline outbox, update checking, verification, download and install, relaunch after a package
 * update, sound muting, the shift-watch service and the manifest's permissions. The Updater values
 * are process-wide, so up() clears them after every test, while StubTest resets the server's data.
 * until() is the shared wait: it polls a condition while draining the main looper, so broadcasts
 * and posted callbacks run between checks.
 */
package ru.galmevex.station.core

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningDetails
import android.content.pm.SigningInfo
import android.content.pm.parsing.result.ParseTypeImpl
import android.media.ToneGenerator
import android.os.Looper
import android.os.Vibrator
import android.util.apk.ApkSignatureVerifier
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.shadows.ShadowToneGenerator
import ru.galmevex.station.MainActivity
import ru.galmevex.station.Stub
import ru.galmevex.station.StubTest
import ru.galmevex.station.stubs.StubServer
import ru.galmevex.station.ui.InstallUpdateAction
import ru.galmevex.station.ui.StationPingJob

@RunWith(RobolectricTestRunner::class)
class BackgroundTest : StubTest() {
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * available, ready and lastError outlive a single test, so clearing them keeps one test's
     * offer, file or error from appearing in the next.
     */
    @After fun up() {
        Updater.available.value = null; Updater.ready.value = null; Updater.lastError.value = null
    }

    /**
     * Polls every 50 ms and fails with "timed out" once sec seconds pass, so the default waits up
     * to 10000 ms and until(30) up to 30000 ms.
     */
    private fun until(sec: Int = 10, check: () -> Boolean) {
        val end = System.currentTimeMillis() + sec * 1000L
        while (!check()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            // Idling first runs any queued main-thread work, such as receivers and handler posts;
            // the sleep gives background threads time between checks.
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50)
        }
    }
    private fun title(n: Notification) = n.extras.getString(Notification.EXTRA_TITLE)

    /**
     * The thrown text holds a token and an 11-digit number. The server must receive "token=***"
     * with only the last four digits "6789" kept, and the raw token value must never appear in any
     * report.
     */
    @Test fun crashIsScrubbedAndSentOnNextStart() {
        Stub.loginStation("kitchen")
        // The exception is uncaught on its own thread, and join waits for that thread's uncaught
        // handler to finish before the asserts run.
        Thread { throw IllegalStateException("token=abc123 звонить 89123456789") }.apply { start(); join() }
        assertTrue(Crash.lastSummary()!!.contains("token=***"))
        // This only checks that the crash path left some alarm scheduled with AlarmManager, not
        // what it does.
        assertNotNull(shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm())
        CrashReport.init(app)   // next start sends the ledger after a short delay
        until { stub { crashReports.any { it["message"] == "token=*** звонить ***6789" } } }
        assertFalse(stub { crashReports.toString() }.contains("abc123"))
        // After delivery, the on-disk ledger is rewritten as an empty JSON array.
        until { File(app.filesDir, "crash_reports.json").readText() == "[]" }
    }

    @Test fun offlineStepsSurviveRestartAndGoInOrder() {
        Stub.loginStation("kitchen")
        val o = StubServer.Order(901, 901, "kitchen", "new", listOf(StubServer.Item(9011, "Суп", 1.0)))
        stub { orders += o; down = true }
        Outbox.addStatus(901, "accepted"); Outbox.addStatus(901, "ready")
        // With the server down, the flush sends nothing and both steps stay queued, so pending
        // stays at 2.
        runBlocking { Outbox.flush() }
        assertEquals(2, Outbox.pending.value)
        Outbox.init()   // restart: the queue is read back from the cache
        stub { down = false }
        runBlocking { Outbox.flush() }
        assertEquals(0, Outbox.pending.value)
        // The order ends on the step queued last, which is what sending accepted before ready
        // gives.
        assertEquals("ready", o.status)
    }

    @Test fun apkFromAnotherHostIsRefused() {
        val otherHost = Stub.server.updatesUrl.replace("127.0.0.1", "localhost")
        stub { appVersion = mapOf("version_code" to 17, "url" to "$otherHost/station-17.apk", "size" to 4096) }
        assertNull(runBlocking { Updater.check() })
        assertNull(Updater.available.value)
        assertEquals("Обновление отклонено: недоверенный адрес файла", Updater.lastError.value)
    }

    /**
     * Builds a SigningInfo through Robolectric's shadow and sets the given signer list on it; null
     * is passed through as is.
     */
    private fun signedBy(signers: Array<out Signature>?) = Shadow.newInstanceOf(SigningInfo::class.java)
        .also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(signers) }

    /**
     * What Android reads from the APK the stand-in serves, for the paths the download writes it to:
     * package and version through the framework's parser, signers from the file's v2 signing block.
     * Robolectric's parser returns null when asked for signers: its full v2 check maps the file
     * through Android's DirectByteBuffer, its v1 check needs native zip code. The file's integrity
     * is the app's own sha256 check against the offer.
     */
    private fun readAsAndroidWould(apk: ByteArray, vararg at: File) {
        val f = File(app.cacheDir, "served.apk").apply { writeBytes(apk) }
        val pi = app.packageManager.getPackageArchiveInfo(f.path, 0)!!
        // The certificates are read from the file's v2 signing block without verifying its
        // digests, and become the signers Android would report.
        pi.signingInfo = signedBy(ApkSignatureVerifier.unsafeGetCertsWithoutVerification(ParseTypeImpl.forDefaultParsing().reset(),
            f.path, SigningDetails.SignatureSchemeVersion.SIGNING_BLOCK_V2).result.signatures)
        // Registering the same PackageInfo under each path makes both the .part file and the final
        // file read as the served APK.
        at.forEach { shadowOf(app.packageManager).setPackageArchiveInfo(it.path, pi) }
    }

    @Test fun downloadedApkSurvivesRestartAndGoesToInstaller() {
        val f = File(app.cacheDir, "update/station-17.apk")
        // offerUpdate publishes version 17 and serves its APK; single() also asserts that exactly
        // one file is served.
        val apk = stub { offerUpdate(17, "2.6"); files.values.single() }
        readAsAndroidWould(apk, File(f.path + ".part"), f)
        // The installed build is signed with the stand-in's key, as the app is with its release key.
        val pm = shadowOf(app.packageManager)
        pm.getInternalMutablePackageInfo(app.packageName).signingInfo = signedBy(arrayOf(Signature(Stub.server.cert.encoded)))
        // One run of the ping job is expected to find the offer, download it and leave the
        // finished file in Updater.ready.
        runBlocking { StationPingJob(mutableStateOf(null), mutableStateOf(true))() }
        assertEquals(f, Updater.ready.value)
        // Clearing ready and calling init again mimics a new process that must rediscover the file
        // on disk.
        Updater.ready.value = null
        Updater.init(app)   // a later start finds the downloaded file
        Thread.sleep(500)   // start-up cleanup runs in the background
        runBlocking { Updater.check() }
        assertEquals(f, Updater.ready.value)
        // Without this grant, the installer step would not proceed to a session.
        pm.setCanRequestPackageInstalls(true)
        val finished = mutableListOf<Int>()
        // Only onFinished matters here: it records each session id that completes, successful or
        // not.
        app.packageManager.packageInstaller.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(id: Int) {}
            override fun onBadgingChanged(id: Int) {}
            override fun onActiveChanged(id: Int, active: Boolean) {}
            override fun onProgressChanged(id: Int, progress: Float) {}
            override fun onFinished(id: Int, success: Boolean) { finished += id }
        })
        InstallUpdateAction(app).invoke()
        // The APK goes into an installer session; the installer's answer comes back through
        // SelfUpdateReceiver (Robolectric's carries no status: a failure, so the version is Ready again).
        until { finished.isNotEmpty() && SelfUpdate.state.value is SelfUpdate.State.Ready }
    }

    @Test fun apkUnlikeTheOfferIsRefused() {
        // Incrementing one byte in the middle keeps the file's size but changes its sha256, so it
        // no longer matches the offer.
        stub { offerUpdate(17, "2.6"); files.values.single().let { it[it.size / 2]++ } }
        // download runs only if check returns an offer; the result must be null either way.
        assertNull(runBlocking { Updater.check()?.let { Updater.download(it) } })
        assertEquals("Не сошлась контрольная сумма", Updater.lastError.value)
        assertNull(Updater.ready.value)
    }

    @Test fun packageReplacedRelaunchesApp() {
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        shadowOf(Looper.getMainLooper()).idle()
        // The relaunch is read as the next activity started on the application, which must be
        // MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
    }

    @Test fun newOrderSoundIsMutedUntilDeadlineAndBuzzes() {
        shadowOf(app).grantPermissions(Manifest.permission.VIBRATE)   // install-time grant
        // A deadline one hour ahead mutes newOrder; 0 is already past, so the next newOrder plays.
        Prefs.soundMuteUntil = System.currentTimeMillis() + SoundMuteLogic.HOUR_MS
        Sound.newOrder(app)
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty())
        Prefs.soundMuteUntil = 0L
        Sound.newOrder(app); Sound.buzz(app)
        // single() proves that only one tone was played across both newOrder calls, so the muted
        // call was silent. The vibration pattern is 0 ms wait, 350 ms on, 200 ms off and 350 ms
        // on.
        assertEquals(ToneGenerator.TONE_PROP_BEEP2, ShadowToneGenerator.getPlayedTones().single().type())
        assertArrayEquals(longArrayOf(0, 350, 200, 350), shadowOf(app.getSystemService(Vibrator::class.java)).pattern)
    }

    @Test fun shiftWatchAlertsNewOrderInItsChannel() {
        Stub.loginStation("kitchen")
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShiftWatch.screenVisible = false   // station screen in the background (an earlier test may leave it shown)
        // create() and one startCommand start the service the way the system would, making it post
        // its foreground notification.
        val svc = Robolectric.buildService(ShiftWatchService::class.java).create().startCommand(0, 1)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals(setOf("station_shift", "station_order_alert", "station_courier_alert"), nm.notificationChannels.map { it.id }.toSet())
        assertEquals("Станция на смене", title(shadowOf(svc.get()).lastForegroundNotification))
        Thread.sleep(6000)   // the first pass only takes the baseline; the next comes 15 s later
        // Adding order 902 only after the sleep keeps it out of the baseline, so the next pass
        // sees it as new.
        stub { orders += StubServer.Order(902, 902, "kitchen", "new", listOf(StubServer.Item(9021, "Чай", 1.0))) }
        // Thirty seconds covers the 15 s interval between passes, with room to spare.
        until(30) { nm.allNotifications.any { title(it) == "Новый заказ" && it.channelId == "station_order_alert" } }
        assertEquals(ToneGenerator.TONE_PROP_BEEP2, ShadowToneGenerator.getPlayedTones().last().type())
        // Destroying the service stops its periodic passes before later tests run in the same
        // process.
        svc.destroy()
    }

    @Test fun manifestDeclaresWhatTheCodeAsksFor() {
        // These are the permissions the manifest requests, read back through the package manager.
        val asked = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!.toSet()
        assertTrue(asked.containsAll(listOf(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.VIBRATE, Manifest.permission.WAKE_LOCK,
            Manifest.permission.REQUEST_INSTALL_PACKAGES, Manifest.permission.FOREGROUND_SERVICE)))
    }
}
