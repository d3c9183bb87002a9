/*
 * STAND-IN, not the product: a small in-memory replacement for the station back end that net/Api.kt
 * talks to, so the app and its tests run on this machine. Built on the JDK's HTTP server and gson.
 * It answers the paths, methods and bodies that Api sends, in the same envelopes
 * (station: {ok, data, error, errors}; courier: {success, data, error}), and keeps its state in
 * memory: what a call changes, the next call shows. Wrong or missing token → 401.
 * Seed: stations kitchen/kitchen1, bar/bar1, kiosk/kiosk1, picker/picker1, queue/queue1;
 * courier +79990000001 / courier1 (or an SMS code, see lastSmsCode); a small kiosk menu: Маргарита,
 * Пепперони with modifiers (kiosk/product/2 offers them), Морс with a price tier and a photo (served as
 * a small PNG under /assets/uploads/), Оливки sold by weight;
 * one kitchen order, one bar order, one order waiting for the picker, one courier order.
 * Kiosk orders are totalled by the menu's tiers and modifiers, and a repeated idempotency_key gives back
 * the order made for it. Courier figures (earnings, tips, cash, handovers) come from the orders and
 * handovers kept here; a test refuses a handover by setting its status to "rejected".
 * Start: StubServer().start() (a free port on 127.0.0.1); point the app at baseUrl with the JVM
 * property station.server.
 * It is also the update origin: an https listener on 127.0.0.1 (updatesUrl) with a key that keytool
 * makes at start into a temporary PKCS12 store (keyStore, password STORE_PASS), which clients are to
 * trust (javax.net.ssl.trustStore); point the app at it with the JVM property station.updates.
 * offerUpdate builds this app at a newer version code from the project's AndroidManifest.xml and
 * res/ with aapt, signs it with that key through apksigner, serves it and offers it through
 * app-version with its real size and sha256.
 */
package ru.galmevex.station.stubs

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.UUID
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.math.roundToInt

class StubServer {
    class Station(val login: String, val password: String, val type: String, val name: String)
    class Item(
        val id: Int, val name: String, val qty: Double, var ready: Boolean = false, val course: Int? = null,
        var courseWait: Boolean = course != null, val mods: List<String> = emptyList(),
    )
    class Order(
        val id: Int, val number: Int, val station: String, status: String, val items: List<Item>,
        val createdAt: Long = System.currentTimeMillis(), var assemblingAt: Long? = null,
        val deliveryType: String? = "pickup", val paymentType: String? = "cash", val key: String? = null, val total: String? = null,
    ) {
        /** When the order last became ready; the queue board's average wait is taken from these. */
        var readyAt: Long? = null
        var status = status
            set(v) { if (v == "ready" && field != "ready") readyAt = System.currentTimeMillis(); field = v }
    }
    class Modifier(val id: Int, val name: String, val price: Int)
    /** tiers: (from quantity, price); step non-null — sold by weight in [unit]s, in steps of [step]. */
    class Product(
        val id: Int, val name: String, val price: Int, val categoryId: Int, var stopped: Boolean = false,
        val tiers: List<Pair<Double, Int>> = emptyList(), val mods: List<Modifier> = emptyList(), val photo: String? = null,
        val unit: String? = null, val step: Double? = null, val presets: String? = null,
    )
    /** fee — the courier's pay for the delivery, tip — what the guest added for the courier. */
    class CourierOrder(
        val id: Int, val number: Int, val address: String, val total: Int, var status: String = "ready", var courier: String? = null,
        val fee: Int = 150, val tip: Int = 0, var deliveredAt: Long? = null,
    )
    /** Cash handed to the shop: "pending" until the shop takes it; "rejected" — the shop refused it, the cash is back in hand. */
    class Handover(val id: Int, val amount: Int, var status: String = "pending", var note: String? = null)

    val stations = listOf(
        Station("kitchen", "kitchen1", "kitchen", "Кухня"), Station("bar", "bar1", "bar", "Бар"),
        Station("kiosk", "kiosk1", "kiosk", "Киоск"), Station("picker", "picker1", "picker", "Сборка"),
        Station("queue", "queue1", "queue", "Табло"),
    )
    val courierPasswords = mutableMapOf("+79990000001" to "courier1")
    val categories = listOf(1 to "Пицца", 2 to "Напитки", 3 to "Закуски")
    val products = mutableListOf(
        Product(1, "Маргарита", 450, 1),
        Product(2, "Пепперони", 520, 1, mods = listOf(Modifier(21, "Двойной сыр", 90), Modifier(22, "Халапеньо", 40))),
        Product(3, "Морс", 120, 2, tiers = listOf(5.0 to 100), photo = "mors.png"),
        Product(4, "Оливки", 800, 3, unit = "кг", step = 0.1, presets = "0.1,0.25,0.5"),
    )
    val orders = mutableListOf(
        Order(1, 1, "kitchen", "new", listOf(Item(11, "Маргарита", 1.0), Item(12, "Пепперони", 2.0))),
        Order(2, 2, "bar", "new", listOf(Item(21, "Морс", 2.0))),
        Order(3, 3, "kitchen", "ready", listOf(Item(31, "Маргарита", 1.0, true))),
    )
    val courierOrders = mutableListOf(CourierOrder(501, 7, "ул. Тестовая, 1", 900, tip = 100))
    val crashReports = mutableListOf<Map<String, Any?>>()
    val delivered = mutableMapOf<Int, Boolean>()   // order id → photo sent
    val failReasons = mutableMapOf<Int, String>()
    val locations = mutableListOf<Pair<Double, Double>>()
    private var shiftStartedAt = 0L
    var shiftOpen = false
    var cashTaken = 0   // cash collected on delivery
    val handovers = mutableListOf<Handover>()
    val cashPending get() = handovers.filter { it.status == "pending" }.sumOf { it.amount }
    val cashHeld get() = cashTaken - handovers.filter { it.status != "rejected" }.sumOf { it.amount }
    /** true — every call is dropped with no reply, as when the server cannot be reached. */
    @Volatile var down = false
    /** While set, calls whose path ends so are carried out but their replies are lost, as when the link drops mid-answer. */
    @Volatile var loseReplyTo: String? = null
    /** Version the server offers; null — nothing newer than the app. */
    var appVersion: Map<String, Any?>? = null
    /** What the update origin serves, by path (e.g. "/station-17.apk"). */
    val files = mutableMapOf<String, ByteArray>()
    lateinit var keyStore: File
    /** The certificate of the start-up key: the https listener's, and the signer of offered APKs. */
    lateinit var cert: X509Certificate

    private val tokens = mutableMapOf<String, Station>()
    private val courierTokens = mutableMapOf<String, String>()
    private val smsCodes = mutableMapOf<String, String>()
    private val gson: Gson = GsonBuilder().serializeNulls().create()
    private lateinit var http: HttpServer
    private lateinit var https: HttpsServer
    private var nextId = 100
    /** The one picture behind every product photo: a small PNG, drawn here. */
    private val photoPng: ByteArray by lazy {
        val img = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().run { color = Color(0xB0283C); fillRect(0, 0, 64, 48); color = Color.WHITE; fillOval(20, 12, 24, 24); dispose() }
        ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    val baseUrl: String get() = "http://127.0.0.1:${http.address.port}"
    val updatesUrl: String get() = "https://127.0.0.1:${https.address.port}"

    fun start(): StubServer {
        http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { ex -> if (down) { ex.close(); return@createContext }; synchronized(this) { runCatching { handle(ex) }.onFailure { reply(ex, 500, station(false, null, it.toString())) } } }
        http.start()
        keyStore = File(Files.createTempDirectory("stub").toFile().apply { deleteOnExit() }, "stub.p12").apply { deleteOnExit() }
        run("${System.getProperty("java.home")}/bin/keytool", "-genkeypair", "-keystore", keyStore.path, "-storetype", "PKCS12",
            "-storepass", STORE_PASS, "-alias", "stub", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1")
        val ks = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, STORE_PASS.toCharArray()) } }
        cert = ks.getCertificate("stub") as X509Certificate
        val keys = KeyManagerFactory.getInstance("SunX509").apply { init(ks, STORE_PASS.toCharArray()) }.keyManagers
        https = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The JDK's TLS, made to work now: its classes can't initialise once Robolectric puts Conscrypt
        // first among the security providers, as it does for each test.
        val tls = SSLContext.getInstance("TLS", "SunJSSE").apply { init(keys, null, null); createSSLEngine() }
        https.httpsConfigurator = HttpsConfigurator(tls)
        https.createContext("/") { ex ->
            if (down) { ex.close(); return@createContext }
            val f = synchronized(this) { files[ex.requestURI.path] } ?: return@createContext reply(ex, 404, null)
            ex.sendResponseHeaders(200, f.size.toLong())
            ex.responseBody.use { it.write(f) }
        }
        https.start()
        return this
    }

    fun stop() { http.stop(0); https.stop(0) }

    /** Builds, signs and serves this app at [code]/[name] and offers it with its real size and sha256. */
    fun offerUpdate(code: Int, name: String) {
        val apk = File(keyStore.parentFile, "station-$code.apk").apply { deleteOnExit() }
        run("aapt", "package", "-f", "--replace-version", "--version-code", "$code", "--version-name", name, "-M", "AndroidManifest.xml",
            "-S", "res", "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.path)
        run("apksigner", "sign", "--ks", keyStore.path, "--ks-pass", "pass:$STORE_PASS", "--v4-signing-enabled", "false", apk.path)
        val bytes = apk.readBytes()
        files["/${apk.name}"] = bytes
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        appVersion = mapOf("version_code" to code, "version_name" to name, "url" to "$updatesUrl/${apk.name}", "size" to bytes.size, "sha256" to sha)
    }

    private fun run(vararg cmd: String) {
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        val out = p.inputStream.readBytes()
        check(p.waitFor() == 0) { cmd[0] + ": " + String(out) }
    }

    fun lastSmsCode(phone: String): String? = synchronized(this) { smsCodes[phone] }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val raw = ex.requestBody.readBytes()
        val body = runCatching { JsonParser.parseString(String(raw)).asJsonObject }.getOrNull() ?: JsonObject()
        val auth = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        when {
            path.startsWith("/api/v1/station/") -> stationCall(ex, path.removePrefix("/api/v1/station/"), body, auth)
            path.startsWith("/api/v1/auth/") -> authCall(ex, path.removePrefix("/api/v1/auth/"), body)
            path.startsWith("/api/v1/courier/") -> courierCall(ex, path.removePrefix("/api/v1/courier/"), raw, body, auth)
            path.startsWith("/assets/uploads/") && products.any { "/assets/uploads/${it.photo}" == path } -> {
                ex.responseHeaders.add("Content-Type", "image/png")
                ex.sendResponseHeaders(200, photoPng.size.toLong())
                ex.responseBody.use { it.write(photoPng) }
            }
            else -> reply(ex, 404, station(false, null, "Нет такого адреса"))
        }
    }

    private fun stationCall(ex: HttpExchange, p: String, body: JsonObject, auth: String?) {
        if (p == "login") {
            val s = stations.firstOrNull { it.login == body.str("login") && it.password == body.str("password") }
                ?: return reply(ex, 401, station(false, null, "Неверный логин или пароль"))
            val token = UUID.randomUUID().toString()
            tokens[token] = s
            return reply(ex, 200, station(true, loginData(s, token)))
        }
        if (p == "app-version") return reply(ex, 200, station(true, appVersion ?: mapOf("version_code" to 16)))
        val s = tokens[auth] ?: return reply(ex, 401, station(false, null, "Требуется вход"))
        val parts = p.split('/')
        fun order() = orders.firstOrNull { it.id == parts.getOrNull(1)?.toIntOrNull() }
        when {
            p == "check" -> ok(ex, loginData(s, auth!!))
            p == "logout" -> { tokens.remove(auth); ok(ex, mapOf("ok" to true)) }
            p == "pulse" -> ok(ex, mapOf("pulse" to "p" + orders.joinToString(",") { "${it.id}:${it.status}" }))
            p == "crash-reports" -> {
                val items = body.getAsJsonArray("items")?.map { gson.fromJson(it, Map::class.java) as Map<String, Any?> }.orEmpty()
                crashReports += items
                ok(ex, mapOf("accepted" to items.map { it["id"].toString() }))
            }
            p == "kitchen/orders" || p == "bar/orders" ->
                ok(ex, orders.filter { it.station == parts[0] && it.status in setOf("new", "accepted", "preparing") }.map(::ticket))
            p == "all-day" -> ok(ex, orders.filter { it.status in setOf("new", "accepted", "preparing") }
                .flatMap { it.items }.filter { !it.ready }.groupBy { it.name }.map { (n, l) -> mapOf("name" to n, "qty" to l.sumOf { it.qty }) })
            p == "stop-list" -> ok(ex, products.map { mapOf("id" to it.id, "name" to it.name, "stopped" to it.stopped) })
            parts[0] == "products" && parts.getOrNull(2) == "stop" -> {
                val pr = products.firstOrNull { it.id == parts[1].toIntOrNull() } ?: return fail(ex, 404, "Нет такого блюда")
                pr.stopped = body.get("stop")?.asBoolean ?: return fail(ex, 422, "Не указано stop")
                ok(ex, mapOf("stopped" to pr.stopped))
            }
            p == "orders/status" -> {
                val ids = ex.requestURI.query.orEmpty().substringAfter("ids=").split(',').mapNotNull { it.toIntOrNull() }
                ok(ex, orders.filter { it.id in ids }.map { mapOf("id" to it.id, "status" to it.status) })
            }
            parts[0] == "orders" && parts.getOrNull(2) == "status" -> {
                val o = order() ?: return fail(ex, 404, "Заказ не найден")
                val to = body.str("status") ?: return fail(ex, 422, "Не указан статус")
                if (to == "done" && o.status != "ready")
                    return reply(ex, 422, station(false, null, "Заказ ещё не готов", mapOf("status" to o.status)))
                o.status = to
                ok(ex, mapOf("id" to o.id, "status" to o.status))
            }
            parts[0] == "orders" && parts.getOrNull(2) == "items" -> {
                val o = order() ?: return fail(ex, 404, "Заказ не найден")
                val it = o.items.firstOrNull { i -> i.id == parts.getOrNull(3)?.toIntOrNull() } ?: return fail(ex, 404, "Позиция не найдена")
                it.ready = parts.getOrNull(4) == "ready"
                if (o.items.all { i -> i.ready }) o.status = "ready"
                ok(ex, mapOf("item_id" to it.id, "item_ready" to it.ready, "order_status" to o.status, "pending" to o.items.count { i -> !i.ready }))
            }
            parts[0] == "orders" && parts.getOrNull(2) == "reopen" -> {
                val o = order() ?: return fail(ex, 404, "Заказ не найден")
                o.status = "accepted"; ok(ex, mapOf("id" to o.id, "status" to o.status))
            }
            p.startsWith("cafe/orders/") && p.endsWith("/serve-course") -> {
                val o = orders.firstOrNull { it.id == parts.getOrNull(2)?.toIntOrNull() } ?: return fail(ex, 404, "Заказ не найден")
                val course = body.get("course")?.asInt ?: return fail(ex, 422, "Не указан курс")
                o.items.filter { it.course == course }.forEach { it.courseWait = false }
                ok(ex, mapOf("course" to course, "order_status" to o.status))
            }
            p == "picker/orders" -> ok(ex, orders.filter { it.status == "ready" }.map(::ticket))
            parts[0] == "picker" && parts.getOrNull(3) == "start" -> {
                val o = orders.firstOrNull { it.id == parts[2].toIntOrNull() } ?: return fail(ex, 404, "Заказ не найден")
                if (o.status != "ready") return fail(ex, 409, "Заказ уже не ждёт сборки")
                o.assemblingAt = System.currentTimeMillis(); ok(ex, mapOf("assembling" to true))
            }
            p == "queue/status" -> ok(ex, mapOf(
                "shop_name" to "Тестовое кафе", "today" to orders.size,
                "avg_minutes" to orders.mapNotNull { o -> o.readyAt?.let { it - o.createdAt } }.takeIf { it.isNotEmpty() }
                    ?.let { (it.average() / 60_000).roundToInt() },
                "cooking" to orders.filter { it.status in setOf("new", "accepted", "preparing") }.map(::ticket),
                "ready" to orders.filter { it.status == "ready" }.map(::ticket),
            ))
            p == "kiosk/menu" -> {
                val etag = "\"m${products.joinToString("") { if (it.stopped) "0" else "1" }}\""
                if (ex.requestHeaders.getFirst("If-None-Match") == etag) return reply(ex, 304, null)
                ex.responseHeaders.add("ETag", etag)
                ok(ex, mapOf(
                    "shop_name" to "Тестовое кафе",
                    "categories" to categories.map { mapOf("id" to it.first, "name" to it.second) },
                    "products" to products.filter { !it.stopped }.map {
                        mapOf("id" to it.id, "name" to it.name, "price" to it.price, "category_id" to it.categoryId,
                            "price_tiers" to it.tiers.map { (q, p) -> mapOf("min_qty" to q, "price" to p) },
                            "has_mods" to it.mods.isNotEmpty(), "photo" to it.photo, "unit" to it.unit,
                            "qty_fractional" to (it.step != null), "qty_step" to it.step, "qty_presets" to it.presets)
                    },
                ))
            }
            parts[0] == "kiosk" && parts.getOrNull(1) == "product" -> {
                val pr = products.firstOrNull { it.id == parts.getOrNull(2)?.toIntOrNull() } ?: return fail(ex, 404, "Нет такого блюда")
                ok(ex, mapOf("id" to pr.id, "modifiers" to pr.mods.map { mapOf("id" to it.id, "name" to it.name, "price" to it.price) }))
            }
            p == "kiosk/orders" -> {
                val key = body.str("idempotency_key")
                orders.firstOrNull { key != null && it.key == key }?.let { return ok(ex, kioskReply(it, true)) }
                val lines = body.getAsJsonArray("items")?.mapNotNull { e ->
                    val l = e.asJsonObject
                    val pr = products.firstOrNull { it.id == l.get("id")?.asInt && !it.stopped } ?: return@mapNotNull null
                    val ids = l.getAsJsonArray("modifiers")?.map { it.asInt }.orEmpty()
                    Triple(pr, l.get("qty")?.asDouble ?: 1.0, pr.mods.filter { it.id in ids })
                }.orEmpty()
                if (lines.isEmpty()) return fail(ex, 422, "Корзина пуста")
                // A tier counts the product's quantity over all its lines; the highest one reached and cheaper
                // than the price gives the unit price, and the chosen modifiers add theirs.
                fun unit(pr: Product) = pr.tiers.filter { (q, price) -> price < pr.price && lines.filter { it.first == pr }.sumOf { it.second } + 1e-9 >= q }
                    .maxByOrNull { it.first }?.second ?: pr.price
                val total = lines.fold(BigDecimal.ZERO) { s, (pr, q, mods) ->
                    s + BigDecimal(unit(pr) + mods.sumOf { it.price }).multiply(BigDecimal(q.toString())).setScale(2, RoundingMode.HALF_UP)
                }
                val id = nextId++
                val o = Order(id, id, "kitchen", "new", lines.mapIndexed { i, (pr, q, mods) -> Item(id * 10 + i, pr.name, q, mods = mods.map { it.name }) },
                    deliveryType = body.str("delivery_type"), paymentType = body.str("payment_type"), key = key, total = total.toPlainString())
                orders += o
                ok(ex, kioskReply(o, false))
            }
            else -> fail(ex, 404, "Нет такого адреса")
        }
    }

    private fun authCall(ex: HttpExchange, p: String, body: JsonObject) {
        val phone = body.str("phone") ?: body.str("login")
        when (p) {
            "otp-request" -> {
                if (phone !in courierPasswords) return reply(ex, 404, courier(false, null, "Курьер не найден"))
                smsCodes[phone!!] = (1000..9999).random().toString()
                reply(ex, 200, courier(true, mapOf("sent" to true, "ttl" to 300, "method" to "sms")))
            }
            "otp-verify", "login" -> {
                val good = if (p == "login") courierPasswords[phone] == body.str("password")
                    else smsCodes[phone] != null && smsCodes[phone] == body.str("code")
                if (!good) return reply(ex, 401, courier(false, null, if (p == "login") "Неверный телефон или пароль" else "Неверный код"))
                val token = UUID.randomUUID().toString()
                courierTokens[token] = phone!!
                reply(ex, 200, courier(true, mapOf("token" to token)))
            }
            else -> reply(ex, 404, courier(false, null, "not_found"))
        }
    }

    private fun courierCall(ex: HttpExchange, p: String, raw: ByteArray, body: JsonObject, auth: String?) {
        if (p == "auth/logout") { courierTokens.remove(auth); return reply(ex, 200, courier(true, mapOf("ok" to true))) }
        val me = courierTokens[auth] ?: return reply(ex, 401, courier(false, null, "unauthorized"))
        val parts = p.split('/')
        val o = courierOrders.firstOrNull { it.id == parts.getOrNull(1)?.toIntOrNull() }
        fun done(data: Any) = reply(ex, 200, courier(true, data))
        fun refuse(code: Int, msg: String) = reply(ex, code, courier(false, null, msg))
        val handed = courierOrders.filter { it.courier == me && it.status == "delivered" }
        val onShift = handed.filter { (it.deliveredAt ?: 0) >= shiftStartedAt }
        when {
            p == "dashboard" -> done(mapOf(
                "active_orders" to courierOrders.count { it.courier == me && it.status in setOf("ready", "in_delivery") },
                "shift" to if (shiftOpen) mapOf("id" to 1, "started_at" to serverTime(shiftStartedAt),
                    "orders_count" to onShift.size, "earnings" to onShift.sumOf { it.fee + it.tip }) else null,
                "tips_owed" to handed.sumOf { it.tip },
            ))
            p == "tips" -> done(mapOf("total" to handed.sumOf { it.tip },
                "shops" to listOf(mapOf("shop_id" to 1, "shop" to "Тестовое кафе", "amount" to handed.sumOf { it.tip }))))
            p == "orders/available" -> done(courierOrders.filter { it.courier == null && it.status == "ready" }.map(::courierOrder))
            p == "orders/active" -> done(courierOrders.filter { it.courier == me && it.status in setOf("ready", "in_delivery") }.map(::courierOrder))
            o == null && parts[0] == "orders" -> refuse(404, "order_not_found")
            parts.getOrNull(2) == "accept" -> {
                if (!shiftOpen) return refuse(409, "shift_closed")
                if (o!!.courier != null) return refuse(409, "already_taken")
                o.courier = me; done(mapOf("id" to o.id, "status" to o.status))
            }
            parts.getOrNull(2) in setOf("picked", "release", "failed", "deliver") -> {
                if (o!!.courier != me) return refuse(403, "not_your_order")
                when (parts[2]) {
                    "picked" -> { if (o.status != "ready") return refuse(409, "not_ready"); o.status = "in_delivery" }
                    "release" -> { if (o.status != "ready") return refuse(409, "already_picked"); o.courier = null }
                    "failed" -> { if (body.str("reason").isNullOrBlank()) return refuse(422, "reason_required"); o.status = "failed"; failReasons[o.id] = body.str("reason")!! }
                    "deliver" -> {
                        if (!ex.requestHeaders.getFirst("Content-Type").orEmpty().startsWith("multipart/")) return refuse(422, "multipart_required")
                        delivered[o.id] = String(raw, Charsets.ISO_8859_1).contains("name=\"photo\"")
                        o.status = "delivered"; o.deliveredAt = System.currentTimeMillis(); cashTaken += o.total
                    }
                }
                done(mapOf("id" to o.id, "status" to o.status))
            }
            p == "cash-summary" -> done(mapOf(
                "cash_collected" to cashTaken, "cash_today" to cashTaken, "cash_pending" to cashPending, "cash_left" to cashHeld,
                "orders" to handed.size,
                "rejected" to handovers.filter { it.status == "rejected" }.map { mapOf("id" to it.id, "shop" to "Тестовое кафе", "amount" to it.amount, "note" to it.note) },
                "shops" to listOf(mapOf("shop_id" to 1, "shop" to "Тестовое кафе", "cash" to cashHeld + cashPending, "pending" to cashPending, "left" to cashHeld)),
            ))
            p == "cash-handover" -> {
                val a = body.str("amount")?.toBigDecimalOrNull()?.toInt() ?: cashHeld
                if (cashHeld == 0 || a <= 0) return refuse(422, "nothing_to_hand_over")
                val h = Handover(nextId++, minOf(a, cashHeld)).also { handovers += it }
                done(mapOf("handover_id" to h.id, "amount" to h.amount, "orders" to handed.size, "status" to h.status))
            }
            p == "shift/start" -> { shiftOpen = true; shiftStartedAt = System.currentTimeMillis(); done(mapOf("shift_id" to 1)) }
            p == "shift/end" -> { shiftOpen = false; done(mapOf("ok" to true)) }
            p == "location" -> if (body.has("lat") && body.has("lng")) { locations += body.get("lat").asDouble to body.get("lng").asDouble; done(mapOf("ok" to true)) } else refuse(422, "lat_lng_required")
            p == "pulse" -> done(mapOf("pulse" to "c${courierOrders.count { it.courier == null }}"))
            else -> refuse(404, "not_found")
        }
    }

    private fun loginData(s: Station, token: String) = mapOf(
        "token" to token, "station_type" to s.type, "station_name" to s.name, "shop_name" to "Тестовое кафе",
        "permissions" to emptyList<String>(), "timezone" to "Europe/Moscow",
    )

    private fun ticket(o: Order) = mapOf(
        "id" to o.id, "daily_number" to o.number, "delivery_type" to o.deliveryType, "payment_type" to o.paymentType, "status" to o.status,
        "created_at" to serverTime(o.createdAt), "assembling_at" to o.assemblingAt?.let(::serverTime),
        "items" to o.items.map { mapOf("id" to it.id, "name" to it.name, "qty" to it.qty, "qty_ready" to if (it.ready) it.qty else 0.0,
            "course" to it.course, "course_wait" to it.courseWait, "modifiers_json" to it.mods.takeIf { m -> m.isNotEmpty() }?.let(gson::toJson)) },
    )

    private fun kioskReply(o: Order, duplicate: Boolean) =
        mapOf("order_id" to o.id, "daily_number" to o.number, "total" to o.total, "duplicate" to duplicate)

    private fun courierOrder(o: CourierOrder) = mapOf(
        "id" to o.id, "daily_number" to o.number, "status" to o.status, "total" to o.total, "shop" to "Тестовое кафе",
        "shop_address" to "ул. Кафе, 2", "delivery_type" to "delivery", "address_text" to o.address, "payment_type" to "cash",
    )

    private fun serverTime(ms: Long) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").apply { timeZone = TimeZone.getTimeZone("Europe/Moscow") }.format(Date(ms))

    private fun station(ok: Boolean, data: Any?, error: String? = null, errors: Map<String, Any?>? = null) =
        mapOf("ok" to ok, "data" to data, "error" to error, "errors" to errors)

    private fun courier(ok: Boolean, data: Any?, error: String? = null) = mapOf("success" to ok, "data" to data, "error" to error)

    private fun ok(ex: HttpExchange, data: Any) = reply(ex, 200, station(true, data))
    private fun fail(ex: HttpExchange, code: Int, msg: String) = reply(ex, code, station(false, null, msg))

    private fun reply(ex: HttpExchange, code: Int, body: Any?) {
        if (loseReplyTo?.let { ex.requestURI.path.endsWith(it) } == true) { ex.close(); return }
        if (body == null) { ex.sendResponseHeaders(code, -1); ex.close(); return }
        val bytes = gson.toJson(body).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun JsonObject.str(k: String): String? = get(k)?.takeIf { !it.isJsonNull }?.asString

    companion object { const val STORE_PASS = "stubpass" }
}
