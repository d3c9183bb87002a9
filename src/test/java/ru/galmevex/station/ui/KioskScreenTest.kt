package ru.galmevex.station.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertHeightIsAtLeast
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ActivityScenario
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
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

    @Before fun open() {
        Stub.loginStation("kiosk")
        ActivityScenario.launch(MainActivity::class.java)
        waitFor("Маргарита")
    }

    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** The product tile comes first in the tree; a cart line with the same name comes after it. */
    private fun tile(name: String) = compose.onAllNodesWithText(name).onFirst().performClick()

    private fun total() = compose.onAllNodesWithText("Итого:", substring = true).onFirst().fetchSemanticsNode()
        .config[SemanticsProperties.Text].joinToString()

    @Test fun menuByCategoryWithPlaceholderAndEtagReuse() {
        compose.onNodeWithText("Тестовое кафе").assertExists()
        compose.onNode(hasContentDescription("Маргарита"), useUnmergedTree = true).assertHeightIsAtLeast(100.dp)
        compose.onNodeWithText("Напитки").performClick()
        waitFor("Морс")
        compose.onNodeWithText("Маргарита").assertDoesNotExist()
        compose.onNodeWithText("Всё").performClick()
        waitFor("Маргарита")
        // Unchanged menu: the stand-in answers 304 and the cached menu is reused.
        val cached = Api.menuEtag!!.menu
        assertSame(cached, (runBlocking { Api.kioskMenu() } as ApiResult.Ok).data)
    }

    @Test fun cartTiersQuantitiesAndConfirmedClear() {
        tile("Маргарита")
        tile("Морс")
        repeat(4) { compose.onAllNodesWithText("+").onLast().performClick() }
        // Five Морс reach the tier: 100 ₽ each instead of 120 ₽.
        waitFor("· опт")
        assertEquals("Итого: 950\u00A0₽", total())
        compose.onAllNodesWithText("−").onFirst().performClick()
        assertEquals("Итого: 500\u00A0₽", total())
        tile("Маргарита")
        compose.onNodeWithText("Очистить").performClick()
        compose.onNodeWithText("Очистить корзину?").assertExists()
        compose.onAllNodesWithText("Очистить").onLast().performClick()
        waitFor("Корзина пуста")
    }

    @Test fun checkoutSendsOrderToKitchenAndResetsCart() {
        compose.onNodeWithText("Оформить заказ").performClick()
        compose.onNodeWithText("Ваш заказ").assertDoesNotExist()
        tile("Маргарита")
        tile("Маргарита")
        compose.onNodeWithText("Оформить заказ").performClick()
        compose.onNodeWithText("С собой").performClick()
        compose.onNodeWithText("Отправить заказ").performClick()
        waitFor("Заказ принят!")
        val o = synchronized(Stub.server) { Stub.server.orders.last() }
        assertEquals(listOf("Маргарита" to 2.0), o.items.map { it.name to it.qty })
        assertEquals("kitchen" to "new", o.station to o.status)
        compose.onNodeWithText("${o.number}").assertExists()
        compose.onNodeWithText("Готово").performClick()
        waitFor("Корзина пуста")
    }

    @Test fun idleKioskResetsAbandonedCart() {
        tile("Морс")
        compose.onNodeWithText("Корзина пуста", substring = true).assertDoesNotExist()
        ShadowSystemClock.advanceBy(Duration.ofMillis(KIOSK_IDLE_MS))
        compose.mainClock.advanceTimeBy(6_000)
        waitFor("Корзина пуста")
    }
}
