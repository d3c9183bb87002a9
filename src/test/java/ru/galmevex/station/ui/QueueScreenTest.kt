/*
 * Robolectric tests of the queue board: numbers placed by status, the average wait, scrolling of
 * the ready column, the staff gate with its info dialog and logout, the sound mute, and hiding
 * stale numbers when offline. seed leaves two kitchen orders: 902, cooking since 12 minutes ago,
 * and 903, ready. A number's column is judged by position: it counts as ready when its left edge
 * lies at or to the right of the ready column's heading.
 */
package ru.galmevex.station.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.hasAnyDescendant
import androidx.test.core.app.ActivityScenario
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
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
import ru.galmevex.station.core.AccessLogic
import ru.galmevex.station.core.Crash
import ru.galmevex.station.core.Prefs
import ru.galmevex.station.stubs.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class QueueScreenTest : StubTest() {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var cooking: StubServer.Order

    @Before fun seed() = stub {
        orders.clear()
        // seed is expression-bodied, so the trailing Unit makes it return Unit, as JUnit 4
        // requires of @Before methods.
        cooking = order(902, "new", System.currentTimeMillis() - 12 * 60_000); order(903, "ready"); Unit
    }

    private fun StubServer.order(id: Int, status: String, at: Long = System.currentTimeMillis()) =
        StubServer.Order(id, id, "kitchen", status, listOf(StubServer.Item(id * 10, "Морс", 1.0)), at).also { orders += it }
    private fun has(m: SemanticsMatcher) = compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String, ms: Long = 10_000) = compose.waitUntil(ms) { has(hasText(text, substring = true)) }
    private fun click(text: String) {
        val node = hasText(text) and hasClickAction() and hasAnyAncestor(isDialog())
        compose.waitUntil(10_000) { has(node) }
        compose.onNode(node).performClick()
    }
    /**
     * onNode fails unless exactly one node has this exact text, which is why inReady checks for
     * presence first.
     */
    private fun left(text: String) = compose.onNode(hasText(text)).fetchSemanticsNode().boundsInRoot.left
    private fun inReady(n: Int) = has(hasText("$n")) && left("$n") >= left("ГОТОВ — ЗАБИРАЙТЕ")
    private fun open() = Stub.loginStation("queue").let { ActivityScenario.launch(MainActivity::class.java) }
    private fun staff(password: String) {
        // The staff gate checks the station's own login; queue/queue1 is the seeded pair.
        compose.onNode(hasSetTextAction() and hasText("Логин")).performTextReplacement("queue")
        compose.onNode(hasSetTextAction() and hasText("Пароль")).performTextReplacement(password)
        click("Продолжить")
    }

    @Test fun showsNumbersByStatusAndFollowsServer() {
        open()
        waitFor("903")
        assertTrue(inReady(903))
        assertTrue(left("902") < left("ГОТОВ — ЗАБИРАЙТЕ"))
        stub { cooking.status = "ready" }
        compose.waitUntil(10_000) { inReady(902) }
        // Only 902 gets a ready time, 12 minutes after it was made. 903 was created already ready,
        // which sets no ready time, so the average is 12.
        waitFor("среднее ожидание: 12 мин")
        stub { cooking.status = "done" }
        // A done order is in neither list, so its number leaves the board.
        compose.waitUntil(10_000) { !has(hasText("902")) }
    }

    @Test fun readyColumnScrollsToTopOnNewNumber() {
        // Adds 16 more ready numbers, making 17 with 903.
        stub { (910..925).forEach { order(it, "ready") } }
        open()
        waitFor("903")
        val ready = hasScrollAction() and hasAnyDescendant(hasText("903"))
        // Scrolling to index 16 moves 903 out of view, so the new ready number has to bring the
        // column back to where 903 shows again.
        compose.onNode(ready).performScrollToIndex(16)
        compose.waitUntil(10_000) { !has(hasText("903")) }
        stub { order(926, "ready") }
        waitFor("903")
    }

    @Test fun staffGateOpensInfoAndLogout() {
        // Throws on a separate thread and waits for it to end, so a crash with this message is on
        // record before the app starts, without failing the test's own thread.
        Thread { error("сбой табло") }.apply { start(); join() }
        open()
        waitFor("903")
        val corner = SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick)
        // A long press on the one node that has a long-click action opens the staff gate.
        compose.onNode(corner).performTouchInput { longClick() }
        staff("wrong")
        waitFor("Неверный логин или пароль")
        staff("queue1")
        waitFor("Станция: Табло")
        waitFor("сбой табло")
        click("Очистить")
        // Clearing it in the dialog empties Crash's stored summary.
        assertNull(Crash.lastSummary())
        click("Закрыть")
        // Five taps on the same corner open the logout gate, which asks for the staff login again.
        repeat(5) { compose.onNode(corner).performClick() }
        waitFor("Выход с экрана очереди")
        staff("queue1")
        waitFor("Я курьер")
    }

    @Test fun soundToggleMutesForChosenTime() {
        open()
        compose.onNode(hasContentDescription("Звук заказов включён", substring = true)).performClick()
        click("На 15 минут")
        val left = Prefs.soundMuteUntil - System.currentTimeMillis()
        // The range allows for the time that passes between the tap and this read.
        assertTrue(left in 14 * 60_000L..15 * 60_000L)
        assertTrue(Prefs.soundMutedNow())
        waitFor("15м")
        compose.onNode(hasContentDescription("Звук заказов выключен", substring = true)).performClick()
        // Tapping while muted unmutes at once, and no end time is kept.
        assertEquals(0L, Prefs.soundMuteUntil)
    }

    @Test fun oldNumbersAreHiddenWhenOfflineTooLong() {
        open()
        waitFor("903")
        stub { down = true }
        waitFor("● нет связи")
        // Numbers stay on screen while offline until they are old enough to be hidden.
        assertTrue(has(hasText("903")))
        ShadowSystemClock.advanceBy(Duration.ofMillis(AccessLogic.QUEUE_STALE_MS + 60_000))
        waitFor("Номера могли устареть", 40_000) // the screen looks again on its 20 s clock tick
    }
}
