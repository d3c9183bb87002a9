/*
 * Calls Api directly against the stub server: a station login whose token then reads kitchen
 * orders, a wrong password refused with 401 and the server's text, and an unknown token refused
 * with 401.
 */
package ru.galmevex.station.net

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.galmevex.station.StubTest

@RunWith(RobolectricTestRunner::class)
class ApiStubTest : StubTest() {
    @Test fun stationLogsInAndReadsOrders() = runBlocking {
        // The stub's station password is the login plus "1", as Stub.loginStation also assumes.
        Api.stationToken = (Api.login("kitchen", "kitchen1") as ApiResult.Ok).data.token
        val tickets = (Api.kitchenOrders() as ApiResult.Ok).data
        assertTrue(tickets.any { it.id == 1 })
    }

    @Test fun wrongPasswordIsRefusedWithServerText() = runBlocking {
        val r = Api.login("kitchen", "wrong") as ApiResult.Fail
        assertEquals(401, r.code)
        assertEquals("Неверный логин или пароль", r.message)
    }

    @Test fun wrongTokenIs401() = runBlocking {
        Api.stationToken = "nope"
        assertEquals(401, (Api.kitchenOrders() as ApiResult.Fail).code)
    }
}
