/*
 * Robolectric tests of the picker screen: assembling an order, marking it done while offline and
 * sending that later, retrying after a failed start, logging out, and the update bar. seed leaves
 * only order 901, ready with 2 × Морс, so it is the one ticket to pick. open logs in as picker and
 * sets whether the server answers before the app starts.
 */
package ru.galmevex.station.ui

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.galmevex.station.MainActivity
import ru.galmevex.station.Stub
import ru.galmevex.station.StubTest
import ru.galmevex.station.core.Updater
import ru.galmevex.station.stubs.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class PickerScreenTest : StubTest() {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var order: StubServer.Order

    @Before fun seed() = stub {
        orders.clear()
        order = StubServer.Order(901, 901, "kitchen", "ready", listOf(StubServer.Item(9011, "Морс", 2.0)))
        orders += order
    }

    /**
     * Updater.available outlives the test, so the offer set here is cleared before the next one.
     */
    @After fun noOffer() { Updater.available.value = null }

    private fun has(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = compose.waitUntil(10_000) { has(text) }
    private fun until(check: StubServer.() -> Boolean) = compose.waitUntil(10_000) { stub(check) }
    private fun click(text: String) {
        val node: SemanticsMatcher = hasText(text, substring = true) and hasClickAction()
        compose.waitUntil(10_000) { compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(node).performClick()
    }
    private fun open(down: Boolean = false) {
        Stub.loginStation("picker"); stub { this.down = down }
        ActivityScenario.launch(MainActivity::class.java)
    }

    @Test fun startsAndFinishesOrder() {
        open()
        waitFor("2 × Морс")
        click("Начал сборку")
        until { order.assemblingAt != null }
        waitFor("СОБИРАЕТСЯ")
        click("СОБРАН")
        // The server accepts done only for an order that is ready, which 901 is.
        until { order.status == "done" }
        waitFor("Нечего собирать")
    }

    @Test fun doneOfflineGoesToOutboxAndIsSentLater() {
        open()
        waitFor("№901")
        stub { down = true }
        click("СОБРАН")
        // The ticket leaves at once even though the server is down; the action waits in the
        // outbox.
        compose.waitUntil(10_000) { !has("№901") }
        waitFor("Нет связи с сервером")
        waitFor("Данные на")
        waitFor("не отправлено действий: 1")
        stub { down = false }
        // Once the server answers again, the queued action is sent and the order becomes done.
        until { order.status == "done" }
        compose.waitUntil(10_000) { !has("Нет связи") && !has("не отправлено") }
    }

    @Test fun retriesWhenServerIsBackAndLogsOutAfterConfirmation() {
        open(down = true)
        waitFor("Нет связи с сервером")
        stub { down = false }
        click("Повторить")
        waitFor("№901")
        click("Выход")
        click("Выйти")
        waitFor("Я курьер")
    }

    @Test fun updateBarShowsNewerVersion() {
        // Version 17 is above the 16 the server reports when nothing is offered. The URL names a
        // file this test never puts on the update origin, so the origin answers 404 and the
        // download ends with the error waited for below.
        stub { appVersion = mapOf("version_code" to 17, "version_name" to "2.6", "url" to "${Stub.server.updatesUrl}/station-17.apk") }
        open()
        waitFor("Доступна версия 2.6")
        // The screen downloads the offer in its own scope: let that end here, not in the next test.
        compose.waitUntil(10_000) { Updater.lastError.value != null }
    }
}
