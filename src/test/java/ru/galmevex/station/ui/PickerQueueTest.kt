package ru.galmevex.station.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.galmevex.station.MainActivity
import ru.galmevex.station.Stub
import ru.galmevex.station.StubTest
import ru.galmevex.station.stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class PickerQueueTest : StubTest() {
    @get:Rule val compose = createEmptyComposeRule()

    private fun order(id: Int, status: String) = synchronized(Stub.server) {
        StubServer.Order(id, id, "kitchen", status, listOf(StubServer.Item(id * 10, "Морс", 1.0))).also { Stub.server.orders += it }
    }

    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun pickerLogsOutAfterConfirmation() {
        Stub.loginStation("picker")
        ActivityScenario.launch(MainActivity::class.java)
        waitFor("СБОРКА")
        compose.onNodeWithText("Выход").performClick()
        compose.onNodeWithText("Выйти").performClick()
        waitFor("Я курьер")
    }

    @Test fun queueShowsNumbersByStatus() {
        order(902, "new"); val ready = order(903, "ready")
        Stub.loginStation("queue")
        ActivityScenario.launch(MainActivity::class.java)
        waitFor("903")
        compose.onAllNodes(hasText("902", substring = true)).fetchSemanticsNodes().let { assertEquals(1, it.size) }
        assertNotNull(ready)
    }
}
