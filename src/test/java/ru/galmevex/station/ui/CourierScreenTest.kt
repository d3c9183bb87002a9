/*
 * Runs the courier screens in MainActivity against the stub server, which holds one courier order
 * (501). Each test sets server state through stub{} before launching the activity, taps by visible
 * text, and waits for the server's recorded state or for on-screen text to change. Flows covered
 * are starting and ending a shift with location, accepting, picking up and delivering with a
 * photo, failing with a preset or typed reason, returning an order, handing over cash and seeing
 * it refused, and opening maps and logging out.
 */
package ru.galmevex.station.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.galmevex.station.MainActivity
import ru.galmevex.station.StubTest
import ru.galmevex.station.core.Prefs
import ru.galmevex.station.net.Api
import ru.galmevex.station.net.ApiResult
import ru.galmevex.station.stubs.StubServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1000dp")
class CourierScreenTest : StubTest() {
    /**
     * The rule is empty because each test launches MainActivity itself, after it has changed the
     * server state.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val phone = "+79990000001"
    private lateinit var order: StubServer.CourierOrder

    /**
     * The server is given only order 501, worth 900 with a fee of 150 and a tip of 100, an open
     * shift and no cash taken. The courier token is then stored in both Api and Prefs, so the app
     * starts already logged in as a courier.
     */
    @Before fun courierIn() {
        stub {
            order = StubServer.CourierOrder(501, 7, "ул. Тестовая, 1", 900, fee = 150, tip = 100)
            courierOrders.clear(); courierOrders += order
            shiftOpen = true; cashTaken = 0
        }
        val token = (runBlocking { Api.courierLogin(phone, "courier1") } as ApiResult.Ok).data.token
        Api.courierToken = token; Prefs.courierToken = token
    }

    /**
     * Waits up to 10 s for any node whose text contains the given text.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * inDialog limits the match to nodes inside a dialog, so a button with the same text behind
     * the dialog is not chosen; "Вернуть" at 448 and 449 depends on this.
     */
    private fun click(text: String, inDialog: Boolean = false) {
        val node = (hasText(text, substring = true) and hasClickAction()).let { if (inDialog) it and hasAnyAncestor(isDialog()) else it }
        compose.waitUntil(10_000) { compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(node).performClick()
    }
    /**
     * Runs the check under the server's lock through stub(), polling up to 10 s.
     */
    private fun until(check: StubServer.() -> Boolean) = compose.waitUntil(10_000) { stub(check) }
    /**
     * Assigns the order to this courier with the given status before the screen loads it.
     */
    private fun mine(status: String) = stub { order.courier = phone; order.status = status }

    @Test fun shiftStartSendsLocation() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The last known GPS location carries current wall-clock and elapsed-realtime stamps, with
        // coordinates the server must later report.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 55.75; longitude = 37.61; accuracy = 10f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // With the shift closed, the screen offers to start one.
        stub { shiftOpen = false }
        ActivityScenario.launch(MainActivity::class.java)
        click("Начать смену")
        waitFor("Закончить смену")
        until { shiftOpen && locations.lastOrNull() == (55.75 to 37.61) }
        click("Закончить смену")
        until { !shiftOpen }
    }

    @Test fun acceptPickAndDeliverWithPhotoThenEarningsAndTips() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        click("Взять заказ")
        until { order.courier == phone }
        click("Забрал")
        until { order.status == "in_delivery" }
        click("Доставлен")
        click("Сделать фото")
        // Plays the camera's part: it writes 64 bytes to the file the capture intent points at,
        // mapping its /cache/ path onto cacheDir, and then returns RESULT_OK.
        scenario.onActivity { a ->
            val shot = shadowOf(a).nextStartedActivityForResult
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.action)
            val uri = shot.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            File(a.cacheDir, uri.path!!.removePrefix("/cache/")).writeBytes(ByteArray(64) { it.toByte() })
            shadowOf(a).receiveResult(shot.intent, Activity.RESULT_OK, Intent())
        }
        waitFor("Фото готово")
        click("Да, доставлен", inDialog = true)
        until { delivered[501] == true && order.status == "delivered" }
        // The delivered order's fee and tip count on the shift; the tip is owed by the shop.
        waitFor("заказов 1 · 250")
        waitFor("должно вам чаевые: 100")
    }

    @Test fun failWithPresetReason() {
        mine("in_delivery")
        ActivityScenario.launch(MainActivity::class.java)
        click("Мои")
        click("Не доставлен")
        click("Клиент не открыл", inDialog = true)
        click("Вернуть заказ", inDialog = true)
        // The server must store exactly the preset reason that was tapped.
        until { order.status == "failed" && failReasons[501] == "Клиент не открыл" }
        waitFor("снят с вас")
    }

    @Test fun failNeedsReasonAndSendsTypedOne() {
        mine("in_delivery")
        ActivityScenario.launch(MainActivity::class.java)
        click("Мои")
        click("Не доставлен")
        val submit = hasText("Вернуть заказ") and hasAnyAncestor(isDialog())
        // The submit button stays disabled until a reason is typed.
        compose.onNode(submit).assertIsNotEnabled()
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("Шлагбаум закрыт")
        compose.onNode(submit).assertIsEnabled().performClick()
        until { order.status == "failed" && failReasons[501] == "Шлагбаум закрыт" }
    }

    @Test fun releaseReturnsOrderToShop() {
        mine("ready")
        ActivityScenario.launch(MainActivity::class.java)
        click("Мои")
        click("Вернуть")
        click("Вернуть", inDialog = true)
        until { order.courier == null }
    }

    /**
     * Starts with 900 in cash. After handover, the server shows 0 held and 900 pending. The server
     * then rejects it with a note, and reopening the cash screen must show the refusal, the note
     * and the 900 back in hand.
     */
    @Test fun cashIsHandedOverPerShopAndRefusalShows() {
        stub { cashTaken = 900 }
        ActivityScenario.launch(MainActivity::class.java)
        click("Касса")
        click("Сдал", inDialog = true)
        click("Передал", inDialog = true)
        until { cashHeld == 0 && cashPending == 900 }
        waitFor("ждёт подтверждения")
        // The rejection is made directly on the server's only handover, as the shop's answer.
        stub { handovers.single().run { status = "rejected"; note = "не хватает 100 ₽" } }
        click("Закрыть", inDialog = true)
        click("Касса")
        waitFor("Заведение не приняло выручку: Тестовое кафе — 900")
        waitFor("(не хватает 100 ₽)")
        waitFor("Сдал 900") // the refused cash is back in hand
    }

    @Test fun addressOpensMapsAndLogoutClearsSession() {
        ActivityScenario.launch(MainActivity::class.java)
        click("Куда:")
        // Tapping the address must start an activity whose data uses the geo scheme.
        val maps = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals("geo", maps.data?.scheme)
        click("Выход")
        click("Выйти", inDialog = true)
        waitFor("Я курьер")
        // Logging out must remove the stored courier token, not just change the screen.
        assertNull(Prefs.courierToken)
    }
}
