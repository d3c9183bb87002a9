/*
 * Robolectric tests of the kitchen and bar ticket screens, run against StubServer. seed leaves the
 * kitchen only ticket 801 (Борщ ×2, Хлеб) and the bar only ticket 811. Each test then logs in a
 * station through open and drives the screen by its visible text. After each click, until polls
 * the server's state, so the screen is checked again only once the action has reached the server.
 */
package ru.galmevex.station.ui

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.galmevex.station.MainActivity
import ru.galmevex.station.Stub
import ru.galmevex.station.StubTest
import ru.galmevex.station.stubs.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class KdsScreenTest : StubTest() {
    /**
     * The empty rule attaches to whatever activity ActivityScenario launches, so each test picks
     * its station before the app starts.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var soup: StubServer.Order

    @Before fun seed() = stub {
        // Drops every kitchen and bar order, the seeded ones included, so the screens show only
        // the tickets added here.
        orders.removeAll { it.station == "kitchen" || it.station == "bar" }
        soup = StubServer.Order(801, 801, "kitchen", "new", listOf(StubServer.Item(8011, "Борщ", 2.0), StubServer.Item(8012, "Хлеб", 1.0)))
        orders += soup
        orders += StubServer.Order(811, 811, "bar", "new", listOf(StubServer.Item(8111, "Лимонад", 1.0)))
        // Puts every product back on sale, so barStopListAndLogout finds one «В стоп» button per
        // product.
        products.forEach { it.stopped = false }
    }

    private fun has(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = compose.waitUntil(10_000) { has(text) }
    private fun until(check: StubServer.() -> Boolean) = compose.waitUntil(10_000) { stub(check) }
    private fun click(text: String, extra: SemanticsMatcher? = null) {
        val node = (hasText(text, substring = true) and hasClickAction()).let { if (extra != null) it and extra else it }
        compose.waitUntil(10_000) { compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(node).performClick()
    }
    private fun open(login: String) = Stub.loginStation(login).let { ActivityScenario.launch(MainActivity::class.java) }

    @Test fun kitchenLoadsPollsAndBumpsTickets() {
        open("kitchen")
        waitFor("№801")
        click("Принять")
        until { soup.status == "accepted" }
        waitFor("Готово")
        stub { orders += StubServer.Order(802, 802, "kitchen", "new", listOf(StubServer.Item(8021, "Каша", 1.0))) }
        waitFor("№802")
        click("Хлеб")
        until { soup.items[1].ready }
        click("Хлеб")
        until { !soup.items[1].ready }
        // The all-day summary adds up the unfinished items of open orders by name: Борщ 2 from 801
        // and Каша 1 from 802, with Хлеб counted again now that it is unmarked.
        click("Всего")
        waitFor("2 × Борщ")
        waitFor("1 × Каша")
        click("Закрыть")
        click("Готово")
        until { soup.status == "ready" }
        waitFor("№801 готов")
        // A ready order is no longer in the kitchen list, so its items leave the screen.
        compose.waitUntil(10_000) { !has("Борщ") }
    }

    @Test fun kitchenServesCoursesInOrder() {
        val dinner = StubServer.Order(803, 803, "kitchen", "accepted",
            listOf(StubServer.Item(8031, "Салат", 1.0, course = 1), StubServer.Item(8032, "Стейк", 1.0, course = 2)))
        stub { orders += dinner }
        open("kitchen")
        click("Подать курс 1")
        // Only the course-1 item stops waiting; Стейк still waits, so the next button offers
        // course 2.
        until { !dinner.items[0].courseWait && dinner.items[1].courseWait }
        waitFor("Подать курс 2")
    }

    @Test fun barStopListAndLogout() {
        open("bar")
        waitFor("№811")
        click("Стоп-лист")
        // Rows are not merged, so the list's "В стоп" buttons come in the stand-in's product order.
        val i = stub { products.indexOfFirst { it.name == "Морс" } }
        val stop = hasText("В стоп") and hasClickAction() and hasAnyAncestor(isDialog())
        // Waits until one «В стоп» button per product is shown, so the index taken above points at
        // Морс.
        compose.waitUntil(10_000) { compose.onAllNodes(stop).fetchSemanticsNodes().size == stub { products.size } }
        compose.onAllNodes(stop)[i].performClick()
        until { products.first { it.name == "Морс" }.stopped }
        click("Вернуть", hasAnyAncestor(isDialog()))
        until { !products.first { it.name == "Морс" }.stopped }
        click("Закрыть")
        click("Выход")
        click("Выйти")
        waitFor("Я курьер")
    }

    @Test fun offlineShowsCachedTickets() {
        val first = open("kitchen")
        waitFor("№801")
        first.close()
        // With the server dropping every call, the relaunched screen can show ticket 801 only from
        // what the first launch kept, next to the offline banner and the time of that data.
        stub { down = true }
        ActivityScenario.launch(MainActivity::class.java)
        waitFor("№801")
        waitFor("Нет связи с сервером")
        waitFor("Данные на")
    }
}
