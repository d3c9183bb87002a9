/*
 * Robolectric tests of the kiosk: the menu and its categories, photo caching and ETag reuse, cart
 * tiers and modifiers, checkout with an idempotent retry, and the idle reset. Each test starts
 * from open, which logs in as kiosk and waits for the menu, and close ends that activity. openAs
 * swaps the kiosk for another station's screen to see the order there. Totals are read from screen
 * text and compared with the server's own sum, and the orders the server received are checked
 * through stub.
 */
package ru.galmevex.station.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertHeightIsAtLeast
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import coil.imageLoader
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import ru.galmevex.station.MainActivity
import ru.galmevex.station.Stub
import ru.galmevex.station.StubTest
import ru.galmevex.station.net.Api
import ru.galmevex.station.net.ApiResult

/** Kiosk on a landscape tablet; the default Robolectric screen is too small for menu and cart side by side. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class KioskScreenTest : StubTest() {
    @get:Rule val compose = createEmptyComposeRule()

    private lateinit var kiosk: ActivityScenario<MainActivity>

    /**
     * Waiting for Маргарита means every test begins with the menu already loaded from the server.
     */
    @Before fun open() {
        Stub.loginStation("kiosk")
        kiosk = ActivityScenario.launch(MainActivity::class.java)
        waitFor("Маргарита")
    }

    /** Its screen closes with the test, so nothing it still runs carries into the next one. */
    @After fun close() = kiosk.close()

    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** The product tile comes first in the tree; a cart line with the same name comes after it. */
    private fun tile(name: String) = compose.onAllNodesWithText(name).onFirst().performClick()

    private fun text(start: String) = compose.onAllNodesWithText(start, substring = true).onFirst().fetchSemanticsNode()
        .config[SemanticsProperties.Text].joinToString()
    private fun total() = text("Итого:")

    /** "Итого: 1 110 ₽" and "Сумма: 1110.00" both give 1110. */
    private fun amount(s: String) = s.substringAfter(": ").filter { it.isDigit() || it == ',' || it == '.' }.replace(',', '.').toBigDecimal().setScale(2)

    /** Closes the kiosk and runs [check] on the app opened as station [login]; that screen closes after it. */
    private fun openAs(login: String, check: () -> Unit) {
        kiosk.close()
        Stub.loginStation(login)
        // use closes this scenario even when check fails.
        ActivityScenario.launch(MainActivity::class.java).use { check() }
    }

    private fun send() {
        compose.onNodeWithText("Оформить заказ").performClick()
        compose.onNodeWithText("Отправить заказ").performClick()
    }

    @Test fun menuByCategoryWithPlaceholderPhotoAndEtagReuse() {
        compose.onNodeWithText("Тестовое кафе").assertExists()
        // Маргарита has no photo in the seeded menu, so this checks that its tile still gets a
        // full-size picture area. The unmerged tree is needed to reach the image node's
        // description.
        compose.onNode(hasContentDescription("Маргарита"), useUnmergedTree = true).assertHeightIsAtLeast(100.dp)
        compose.onNodeWithText("Напитки").performClick()
        waitFor("Морс")
        compose.onNodeWithText("Маргарита").assertDoesNotExist()
        // The tile's photo, fetched from the stand-in and decoded, lands in coil's memory cache.
        val photo = Api.imageUrl(stub { products.first { it.name == "Морс" }.photo })
        val coil = ApplicationProvider.getApplicationContext<android.app.Application>().imageLoader
        compose.waitUntil(10_000) { coil.memoryCache?.keys.orEmpty().any { it.key == photo } }
        compose.onNodeWithText("Всё").performClick()
        waitFor("Маргарита")
        // Unchanged menu: the stand-in answers 304 and the cached menu is reused.
        val cached = Api.menuEtag!!.menu
        // assertSame compares identity, so a menu that is equal but parsed anew would not pass.
        assertSame(cached, (runBlocking { Api.kioskMenu() } as ApiResult.Ok).data)
    }

    @Test fun cartTiersQuantitiesAndConfirmedClear() {
        tile("Маргарита")
        tile("Морс")
        // The last «+» on screen belongs to Морс's cart line, so four taps take it from 1 to 5.
        repeat(4) { compose.onAllNodesWithText("+").onLast().performClick() }
        // Five Морс reach the tier: 100 ₽ each instead of 120 ₽.
        waitFor("· опт")
        // 450 for Маргарита plus 5 × 100 for Морс.
        assertEquals("Итого: 950\u00A0₽", total())
        compose.onAllNodesWithText("−").onFirst().performClick()
        // The first «−» takes Маргарита from 1 to none, which leaves 5 × 100.
        assertEquals("Итого: 500\u00A0₽", total())
        tile("Маргарита")
        compose.onNodeWithText("Очистить").performClick()
        compose.onNodeWithText("Очистить корзину?").assertExists()
        // The dialog's confirm button comes after the cart's own button in the tree, hence the
        // last match.
        compose.onAllNodesWithText("Очистить").onLast().performClick()
        waitFor("Корзина пуста")
    }

    @Test fun tieredCheckoutSumsAsCartAndKitchenShowsItInHall() {
        compose.onNodeWithText("Оформить заказ").performClick()
        // With an empty cart the checkout form does not open.
        compose.onNodeWithText("Ваш заказ").assertDoesNotExist()
        tile("Маргарита")
        tile("Морс")
        repeat(4) { compose.onAllNodesWithText("+").onLast().performClick() }
        val cart = total()
        send() // «В зале» is the default
        waitFor("Заказ принят!")
        // The server sums the order itself: 450.00 + 5 × 100 = 950.00. The setScale(2) in amount
        // makes 950 and 950.00 equal, because BigDecimal.equals also compares scale.
        assertEquals(amount(cart), amount(text("Сумма:")))
        val o = stub { orders.last() }
        assertEquals(listOf("Маргарита" to 1.0, "Морс" to 5.0), o.items.map { it.name to it.qty })
        // Kitchen station and status new, plus the form's defaults: in the hall, paid in cash.
        assertEquals(listOf("kitchen", "new", "dine_in", "cash"), listOf(o.station, o.status, o.deliveryType, o.paymentType))
        compose.onNodeWithText("${o.number}").assertExists()
        compose.onNodeWithText("Готово").performClick()
        waitFor("Корзина пуста")
        openAs("kitchen") {
            waitFor("№${o.number}")
            compose.onNodeWithText("В зале").assertExists()
        }
    }

    @Test fun modifiersAndWeighedProductReachTheOrderKitchenAndPicker() {
        tile("Пепперони")
        // Пепперони has modifiers, so its tile opens a dialog, and the click below is held to that
        // dialog.
        waitFor("Двойной сыр")
        compose.onNode(hasText("Двойной сыр", substring = true) and hasAnyAncestor(isDialog())).performClick()
        compose.onNodeWithText("В корзину", substring = true).performClick()
        waitFor("Двойной сыр") // under the cart line
        tile("Оливки")
        // Оливки are sold by the kilo in steps of 0.1, so a tap adds 0,1 кг and «+» makes it 0,2
        // кг.
        waitFor("0,1\u00A0кг")
        compose.onAllNodesWithText("+").onLast().performClick()
        waitFor("0,2\u00A0кг")
        val cart = total()
        // 520 + 90 for Пепперони with Двойной сыр, plus 800 × 0.2 = 160 for Оливки.
        assertEquals("Итого: 770\u00A0₽", cart)
        send()
        waitFor("Заказ принят!")
        assertEquals(amount(cart), amount(text("Сумма:")))
        val o = stub { orders.last() }
        assertEquals(listOf(Triple("Пепперони", 1.0, listOf("Двойной сыр")), Triple("Оливки", 0.2, emptyList())),
            o.items.map { Triple(it.name, it.qty, it.mods) })
        openAs("kitchen") { waitFor("+ Двойной сыр") }
        // The picker lists only ready orders, so the order is made ready on the server first.
        stub { o.status = "ready" }
        openAs("picker") { waitFor("+ Двойной сыр") }
    }

    @Test fun lostReplyIsRetriedWithItsKeyAndGivesTheFirstOrder() {
        tile("Маргарита")
        // The server still creates the order, but the app gets no reply.
        stub { loseReplyTo = "kiosk/orders" }
        send()
        waitFor("Нет связи с сервером")
        val first = stub { loseReplyTo = null; orders.last() }
        // Sending again from the same form repeats the idempotency key, so the server hands back
        // the order it already made and flags it as a duplicate.
        compose.onNodeWithText("Отправить заказ").performClick()
        waitFor("Этот заказ уже был принят раньше")
        compose.onNodeWithText("${first.number}").assertExists()
        // This is the same object as before the retry, so no second order was created.
        assertSame(first, stub { orders.last() })
    }

    @Test fun idleKioskResetsAbandonedCart() {
        tile("Морс")
        compose.onNodeWithText("Корзина пуста", substring = true).assertDoesNotExist()
        // The system clock jumps by the idle limit and the Compose clock by 6 s, so the screen's
        // timed code can run and find the kiosk idle.
        ShadowSystemClock.advanceBy(Duration.ofMillis(KIOSK_IDLE_MS))
        compose.mainClock.advanceTimeBy(6_000)
        waitFor("Корзина пуста")
    }
}
