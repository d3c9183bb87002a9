/*
 * Robolectric tests of the login screen against StubServer: station login with a right and a wrong
 * password, the form's own blank-field check, and courier login, each checked by screen text or by
 * what Prefs stores.
 */
package ru.galmevex.station.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.galmevex.station.MainActivity
import ru.galmevex.station.StubTest
import ru.galmevex.station.core.Prefs

@RunWith(RobolectricTestRunner::class)
class LoginScreenTest : StubTest() {
    /**
     * This rule launches MainActivity itself, so each test starts on the login form.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private fun stationLogin(login: String, password: String) {
        compose.onNodeWithText("Логин станции").performTextInput(login)
        compose.onNodeWithText("Пароль").performTextInput(password)
        compose.onNodeWithText("Войти").performClick()
    }

    @Test fun stationLoginOpensItsScreen() {
        stationLogin("picker", "picker1")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("СБОРКА")).fetchSemanticsNodes().isNotEmpty() }
        // A successful login also leaves the station type in Prefs.
        assertEquals("picker", Prefs.stationType)
    }

    @Test fun wrongPasswordShowsServerRefusal() {
        stationLogin("picker", "wrong")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Неверный логин или пароль")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun blankFieldsAreCaughtByTheForm() {
        compose.onNodeWithText("Войти").performClick()
        // This is asserted straight after the click with no wait, since no server reply is
        // involved.
        compose.onNodeWithText("Введите логин и пароль станции").assertExists()
    }

    @Test fun courierLoginStoresToken() {
        compose.onNodeWithText("Я курьер").performClick()
        compose.onNodeWithText("Телефон").performTextInput("+79990000001")
        compose.onNodeWithText("Пароль").performTextInput("courier1")
        compose.onNodeWithText("Войти").performClick()
        // Waits until the token is stored, because the courier login goes through the server.
        compose.waitUntil(10_000) { Prefs.courierToken != null }
        assertNotNull(Prefs.courierToken)
    }
}
