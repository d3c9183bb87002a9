package ru.galmevex.station

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import ru.galmevex.station.core.Prefs
import ru.galmevex.station.net.Api
import ru.galmevex.station.net.ApiResult
import ru.galmevex.station.stubs.StubServer

/**
 * One stand-in server per JVM; its addresses go into station.server and station.updates before Api
 * and Updater are loaded, and its key store becomes the trust store before any https call.
 */
object Stub {
    val server: StubServer by lazy {
        StubServer().start().also {
            System.setProperty("station.server", it.baseUrl)
            System.setProperty("station.updates", it.updatesUrl)
            System.setProperty("javax.net.ssl.trustStore", it.keyStore.path)
            System.setProperty("javax.net.ssl.trustStorePassword", StubServer.STORE_PASS)
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        }
    }

    /** Logs a station in and stores the session the way LoginScreen does. */
    fun loginStation(login: String) {
        val d = (runBlocking { Api.login(login, login + "1") } as ApiResult.Ok).data
        Api.stationToken = d.token
        Prefs.stationLogin = login; Prefs.stationToken = d.token
        Prefs.stationType = d.stationType; Prefs.stationName = d.stationName; Prefs.shopName = d.shopName
    }
}

/** Test classes that talk to the stand-in extend this, so it runs before the app starts. */
abstract class StubTest {
    companion object {
        @BeforeClass @JvmStatic fun startStub() { Stub.server }
    }

    private lateinit var seedOrders: List<StubServer.Order>

    /** Without a key store, Prefs keeps the courier token in process memory: drop it between tests. */
    @After fun noSessionForNextTest() { Prefs.clearCourier(); Api.courierToken = null; Api.stationToken = null }

    /** Each test starts from the stand-in's orders as they were, reachable, offering no update, with no cash handed over. */
    @Before fun keepOrders() { seedOrders = stub { orders.toList() } }
    @After fun restoreStub() = stub { down = false; loseReplyTo = null; appVersion = null; files.clear(); handovers.clear(); orders.clear(); orders += seedOrders }

    protected fun <T> stub(f: StubServer.() -> T) = synchronized(Stub.server) { Stub.server.f() }
}
