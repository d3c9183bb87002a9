/*
 * Sends every HTTP call the app makes to one backend and converts each reply into an ApiResult: Ok
 * with the envelope's data, Fail with message, errors and HTTP code, or Offline when the call
 * threw. There are two contexts. Station calls go through station(), authorised with stationToken.
 * Courier calls go through courier(), authorised with courierToken. Both helpers run on
 * Dispatchers.IO and share build(), gson, emptyDataAsObject and offline(). Shared mutable state is
 * the two tokens, serverOffsetMs (taken from station responses), clockSuspect (set on each failed
 * call) and the kiosk menu ETag cache. After a call returns, userText, statusRefusal and
 * pickerDoneRefusal turn a Fail into text for the screen.
 */
package ru.galmevex.station.net

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import java.io.File
import java.math.BigDecimal
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateNotYetValidException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import ru.galmevex.station.core.AccessLogic
import ru.galmevex.station.core.ImageUpload
import ru.galmevex.station.core.KdsLogic

/**
 * Два контекста в одном приложении: станция (`/api/v1/station`, токен станции) и
 * курьер (`/api/v1/auth`+`/courier`, свой токен). Envelope `{success,message,data}`:
 * успех — `data`, отказ — `errors.{поле}` или `error`/`message`.
 */
object Api {
    /**
     * Every request URL is this base plus a path. imageUrl also puts it in front of relative image
     * paths. The system property station.server points it at another server (the stand-in of stubs/).
     */
    private val BASE = System.getProperty("station.server") ?: "https://station.example"

    /**
     * Volatile so a value written on one thread is visible to requests running on Dispatchers.IO.
     * Null or blank means build() sends no Authorization header.
     */
    @Volatile
    var stationToken: String? = null

    /**
     * Read by courier() on each call. appVersion also uses it as a fallback when there is no
     * station token.
     */
    @Volatile
    var courierToken: String? = null

    /**
     * Текст, который кладём в сообщение Offline, когда не проходит SSL из-за сбитых часов —
     * и для станции, и для курьера.
     */
    const val CLOCK_HINT = "Не проходит проверка сертификата сервера — проверьте дату и время на планшете"

    /**
     * serializeNulls writes null fields of request bodies as JSON null instead of dropping them.
     * The same instance parses every response envelope.
     */
    val gson: Gson = GsonBuilder().serializeNulls()
        .registerTypeAdapterFactory(NoNullElementsFactory()).create()

    /**
     * One client is shared by all calls: 10 s to connect, 20 s per read or write. A read timeout
     * surfaces as SocketTimeoutException, which offline() marks with timeout = true.
     */
    internal val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Used for JSON request bodies, and for the empty body build() supplies to POST and PUT when
     * there is none.
     */
    internal val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * Called from the catch blocks of station() and courier(). It overwrites clockSuspect on every
     * failure, so a later non-clock error clears the flag. Example: an SSLException caused by an
     * expired certificate gives the CLOCK_HINT message. A SocketTimeoutException with a null
     * message gives "нет связи" with timeout true.
     */
    internal fun offline(e: Exception): ApiResult.Offline {
        clockSuspect = isClockError(e)
        val msg = if (clockSuspect) CLOCK_HINT else (e.message ?: "нет связи")
        return ApiResult.Offline(msg, timedOut = e is SocketTimeoutException)
    }

    /**
     * Compose state behind clockSuspect, so composables that read the property recompose when it
     * changes.
     */
    private val clockState: MutableState<Boolean> = mutableStateOf(false)

    // Последняя ошибка связи — отказ SSL по сроку действия сертификата: вероятно, сбиты часы планшета.
    var clockSuspect: Boolean
        get() = clockState.value
        set(v) {
            if (clockState.value != v) clockState.value = v
        }

    /**
     * Only an SSLException at the top can count. The method then walks at most 10 levels of the
     * cause chain, which bounds a cyclic or very long chain. It matches either
     * certificate-validity exception types or message text. Example: an IOException whose cause is
     * CertificateExpiredException returns false, because the outer type fails the first check.
     */
    private fun isClockError(e: Throwable): Boolean {
        if (e !is SSLException) return false
        var c: Throwable? = e
        var depth = 0
        while (c != null && depth < 10) {
            if (c is CertificateExpiredException || c is CertificateNotYetValidException) return true
            val m = c.message?.lowercase().orEmpty()
            // The message is lowercased, so case differences in the library's wording do not
            // matter.
            if ("not yet valid" in m || "timestamp check failed" in m) return true
            c = c.cause
            depth++
        }
        return false
    }

    // ── время сервера ────────────────────────────────────────────────────────────────
    /** server-now − device-now в мс. 0 — ещё не знаем. */
    @Volatile
    var serverOffsetMs: Long = 0L
        /**
         * Only station() updates it, from the Date header of any response, including 4xx and 5xx.
         * A positive value means the server clock is ahead. Example: a server 5 s ahead gives
         * 5000.
         */
        private set

    /**
     * Parses an RFC 1123 HTTP date in GMT. A missing or blank header returns early, and a parse
     * failure is swallowed by runCatching, so the previous offset stays.
     */
    internal fun rememberServerTime(httpDate: String?) {
        val d = httpDate?.takeIf { it.isNotBlank() } ?: return
        runCatching {
            // A new formatter is built on each call because SimpleDateFormat is not thread-safe
            // and station() calls can run concurrently on IO threads.
            val fmt = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
            fmt.timeZone = TimeZone.getTimeZone("GMT")
            // The `return` leaves rememberServerTime when parsing yields null, so the offset is
            // not changed.
            serverOffsetMs = (fmt.parse(d) ?: return).time - System.currentTimeMillis()
        }
    }

    // ── контракт формата ошибки ──────────────────────────────────────────────────────
    // Текст ошибки из чужого формата: `error` строкой или `error.message`.
    internal fun foreignErrorText(body: String): String? = runCatching {
        // Malformed JSON or a non-object root gives null, through the early return or getOrNull.
        val root = JsonParser.parseString(body)
        if (!root.isJsonObject) return null
        // Accepts {"error":"text"} and {"error":{"message":"text"}}. Any primitive is read with
        // asString, so {"error":42} yields "42". Arrays, JSON null and an absent key yield null.
        val msg = when (val e = root.asJsonObject["error"]) {
            null -> null
            else -> when {
                e.isJsonNull -> null
                e.isJsonPrimitive -> e.asString
                e.isJsonObject -> e.asJsonObject["message"]?.takeIf { it.isJsonPrimitive }?.asString
                else -> null
            }
        }
        // Blank text counts as no message.
        msg?.takeIf { it.isNotBlank() }
    }.getOrNull()

    // На успехе (success:true) отсутствующий, null или пустой массив `data` заменяем на `{}`
    // до разбора Gson'ом — там, где ждём объект. Остальные ответы не трогаем.
    internal fun emptyDataAsObject(body: String): String = runCatching {
        // If the JSON does not parse, getOrDefault returns the body unchanged.
        val root = JsonParser.parseString(body)
        if (!root.isJsonObject) return@runCatching body
        val obj = root.asJsonObject
        // A missing or non-primitive success is treated as false, so error envelopes pass through
        // untouched.
        val ok = obj["success"]?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false
        val data = obj["data"]
        // Example: {"success":true,"data":[]} or data null becomes "data":{}. An endpoint typed
        // Map<String, Any>, such as courierAccept, then returns Ok(empty map) instead of failing
        // the non-null data check.
        if (ok && (data == null || data.isJsonNull ||
            (data.isJsonArray && data.asJsonArray.size() == 0))
        ) {
            obj.add("data", JsonObject())
            // The whole edited tree is serialised again, and that string is what Gson parses.
            obj.toString()
        } else {
            body
        }
    }.getOrDefault(body)

    fun imageUrl(path: String?): String? {
        val p = path?.takeIf { it.isNotBlank() } ?: return null
        return when {
            p.startsWith("http", true) -> p
            p.startsWith("/") -> "$BASE$p"
            else -> "$BASE/assets/uploads/$p"
        }
    }

    // Значение заголовка X-App-Version: «версия (код сборки)».
    internal fun appVersionHeader(): String = "2.5 (16)"

    /**
     * POST and PUT with no body get an empty JSON body, because OkHttp requires one for them.
     * DELETE carries a body only when one is given. A method string not listed leaves the
     * builder's default GET. The extra headers are set after the standard ones and header()
     * replaces values, so an extra "Accept" overrides the default.
     */
    internal fun build(
        method: String, path: String, body: RequestBody?, token: String?,
        extra: Map<String, String> = emptyMap()
    ): Request {
        val b = Request.Builder().url("$BASE$path")
        // A blank token is treated like null: no Authorization header is sent.
        token?.takeIf { it.isNotBlank() }?.let { b.header("Authorization", "Bearer $it") }
        b.header("Accept", "application/json")
        b.header("X-App-Version", appVersionHeader())
        b.header("X-Client", "station")
        b.header("X-Platform", "android")
        extra.forEach { (k, v) -> b.header(k, v) }
        when (method) {
            "GET" -> b.get()
            "POST" -> b.post(body ?: "".toRequestBody(JSON))
            "PUT" -> b.put(body ?: "".toRequestBody(JSON))
            "DELETE" -> if (body != null) b.delete(body) else b.delete()
        }
        return b.build()
    }

    /**
     * Разбор ответов контекста станции. token — какой токен слать; null → stationToken.
     * notModified — результат для 304, если задан.
     */
    private suspend fun <T> station(
        method: String, path: String,
        type: TypeToken<StationEnvelope<T>>, body: Any? = null,
        token: String? = null, extraHeaders: Map<String, String> = emptyMap(),
        notModified: (() -> T)? = null,
        onOk: ((Response, T) -> Unit)? = null,
    ): ApiResult<T> =
        // The whole call and its parsing live in StationCall.kt's station().
        ru.galmevex.station.net.station(method, path, body, token, extraHeaders, notModified, type, onOk)

    /**
     * Разбор ответов контекста курьера (`/api/v1/auth` + `/api/v1/courier`, свой токен).
     */
    private suspend fun <T> courier(
        method: String, path: String,
        type: TypeToken<CourierEnvelope<T>>, body: Any? = null,
        multipart: okhttp3.MultipartBody? = null,
    ): ApiResult<T> =
        // The call and its parsing live in CourierRequest.kt's courierRequest().
        courierRequest(multipart, body, method, path, type)

    // ── станция — вход ─────────────────────────────────────────────────────────────
    suspend fun login(login: String, password: String): ApiResult<LoginData> =
        station(
            "POST", "/api/v1/station/login", object : TypeToken<StationEnvelope<LoginData>>() {},
            mapOf("login" to login, "password" to password)
        )

    /** Живой ли ещё токен станции. */
    suspend fun check(): ApiResult<LoginData> =
        station("GET", "/api/v1/station/check", object : TypeToken<StationEnvelope<LoginData>>() {})

    /** Точечный logout переданного токена станции — текущий токен не трогаем. */
    suspend fun logoutWith(token: String) =
        withContext(Dispatchers.IO) {
            // The response is closed at once and its status ignored. runCatching swallows network
            // errors, so revoking a stale token cannot fail the caller. verifyStaff relies on this
            // to revoke the token it has just obtained. stationToken itself is not changed.
            runCatching { http.newCall(build("DELETE", "/api/v1/station/logout", null, token)).execute().close() }
            // Makes the result type Unit instead of the Result produced by runCatching.
            Unit
        }

    /** Точечный logout переданного токена курьера. */
    suspend fun courierLogoutWith(token: String) =
        withContext(Dispatchers.IO) {
            // Courier logout uses POST on its own path, with the same fire-and-forget handling.
            runCatching { http.newCall(build("POST", "/api/v1/courier/auth/logout", null, token)).execute().close() }
            Unit
        }

    /** Проверка учётных данных сотрудника: полученный токен сразу отзываем. */
    suspend fun verifyStaff(login: String, password: String): ApiResult<Boolean> =
        when (val r = login(login, password)) {
            is ApiResult.Ok -> { logoutWith(r.data.token); ApiResult.Ok(true) }
            is ApiResult.Fail -> r
            is ApiResult.Offline -> r
        }

    // ── станция — логаут ───────────────────────────────────────────────────────
    suspend fun logout(): ApiResult<Map<String, Any>> =
        station("DELETE", "/api/v1/station/logout", object : TypeToken<StationEnvelope<Map<String, Any>>>() {})

    // ── станция — пульс ──────────────────────────────────────────────────────────────
    suspend fun pulse(): ApiResult<PulseData> =
        station("GET", "/api/v1/station/pulse", object : TypeToken<StationEnvelope<PulseData>>() {})

    // ── станция — телеметрия крашей ────────────────────────────────────────────────────
    suspend fun crashReports(items: List<Map<String, Any>>): ApiResult<CrashReportsResult> =
        station(
            "POST", "/api/v1/station/crash-reports", object : TypeToken<StationEnvelope<CrashReportsResult>>() {},
            mapOf("items" to items)
        )

    // ── станция — «доступная версия» ───────────────────────────────────────────────
    suspend fun appVersion(): ApiResult<AppVersion> {
        // The query carries the same version values as the X-App-Version header. The name is
        // URL-encoded.
        val path =
            "/api/v1/station/app-version?version_code=16&version_name=${
                URLEncoder.encode(
                    "2.5",
                    "UTF-8"
                )
            }"
        // Lets courier-only sessions call this too. If both tokens are null, station() falls back
        // to stationToken, which is also null, so no Authorization header is sent.
        return station(
            "GET", path, object : TypeToken<StationEnvelope<AppVersion>>() {},
            token = stationToken ?: courierToken
        )
    }

    // ── станция — KDS ──────────────────────────────────────────────────────────────
    suspend fun kitchenOrders(): ApiResult<List<Ticket>> =
        station("GET", "/api/v1/station/kitchen/orders", object : TypeToken<StationEnvelope<List<Ticket>>>() {})
    suspend fun barOrders(): ApiResult<List<Ticket>> =
        station("GET", "/api/v1/station/bar/orders", object : TypeToken<StationEnvelope<List<Ticket>>>() {})

    suspend fun allDay(): ApiResult<List<AllDayRow>> =
        station("GET", "/api/v1/station/all-day", object : TypeToken<StationEnvelope<List<AllDayRow>>>() {})

    suspend fun stopList(): ApiResult<List<StopItem>> =
        station("GET", "/api/v1/station/stop-list", object : TypeToken<StationEnvelope<List<StopItem>>>() {})
    /**
     * Body is {"stop":true} or {"stop":false}, with a JSON boolean.
     */
    suspend fun setStop(productId: Int, stop: Boolean): ApiResult<StoppedResult> =
        station(
            "PUT", "/api/v1/station/products/$productId/stop", object : TypeToken<StationEnvelope<StoppedResult>>() {},
            mapOf("stop" to stop)
        )

    suspend fun setStatus(
        orderId: Int,
        status: String,
        itemIds: List<Int>? = null
    ): ApiResult<StatusResult> {
        // null/пусто не сериализуем — поля item_ids в теле тогда нет.
        val body = HashMap<String, Any>().apply {
            put("status", status)
            // Example: itemIds = [] or null gives {"status":"done"} with no item_ids key.
            if (!itemIds.isNullOrEmpty()) put("item_ids", itemIds)
        }
        return station(
            "PUT", "/api/v1/station/orders/$orderId/status", object : TypeToken<StationEnvelope<StatusResult>>() {},
            body
        )
    }

    // Статусы пачкой: `ids=1,2,3`, не больше 200 id за вызов.
    suspend fun orderStatuses(ids: Collection<Int>): ApiResult<List<OrderStatusRow>> {
        // Duplicates are removed before the 200 cap, keeping first-occurrence order. Example: 250
        // ids with 60 repeats give 190 unique ids, all sent. An empty collection sends "ids=" with
        // nothing after it.
        val q = ids.distinct().take(200).joinToString(",")
        // data is read as a raw JsonElement and parsed by KdsLogic.parseOrderStatuses. Fail and
        // Offline are passed on unchanged.
        return when (val r = station(
            "GET", "/api/v1/station/orders/status?ids=$q", object : TypeToken<StationEnvelope<JsonElement>>() {}
        )) {
            is ApiResult.Ok -> ApiResult.Ok(KdsLogic.parseOrderStatuses(r.data))
            is ApiResult.Fail -> r
            is ApiResult.Offline -> r
        }
    }

    /** Текст отказа сборщику по `errors.status`; 409 — молча, прочее — общий текст `userText`. */
    fun pickerDoneRefusal(fail: ApiResult.Fail): String? = when (fail.code) {
        // A 409 returns null, meaning no refusal is shown, before errors.status is looked at.
        409 -> null
        else -> when (errStatus(fail)) {
            "accepted", "preparing", "new" -> "Заказ ещё готовится — собирать рано"
            "done" -> "Заказ уже выдан"
            "cancelled" -> "Заказ отменён"
            "in_delivery" -> "Заказ уже у курьера"
            else -> userText(fail)
        }
    }

    // 401 подтверждаем повторным check(): только тогда это «сессия истекла» как Offline,
    // иначе отдаём исходный результат.
    suspend fun <T> sessionLostAsOffline(r: ApiResult<T>): ApiResult<T> {
        // Only a 401 Fail costs an extra network round trip. Any other result is returned
        // directly.
        if (r !is ApiResult.Fail || r.code != 401) return r
        val c = check()
        // Example: setStatus returns 401 and check() returns Offline or a 500. The original 401
        // Fail is returned, so one stray 401 is not reported as a lost session.
        return if (c is ApiResult.Fail && c.code == 401) ApiResult.Offline("сессия станции истекла") else r
    }

    private fun errStatus(fail: ApiResult.Fail): String? {
        // Only a string value counts. A list under "status" gives null.
        val s = fail.errors?.get("status") as? String
        // Example: " Cancelled " becomes "cancelled". Blank gives null.
        return s?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
    }

    /** Текст отказа смены статуса; null — отказ не показываем. */
    fun statusRefusal(fail: ApiResult.Fail): String? = when {
        // Checked before any code, so even a 409 whose errors.status is "cancelled" shows this
        // text.
        errStatus(fail) == "cancelled" -> "Заказ отменён"
        fail.code == 422 && errStatus(fail) == "new" ->
            "Заказ ещё не принят — сначала нажмите «Принять»"
        // Any other 409 is silent.
        fail.code == 409 -> null // гонка нормальна: сервер правее устройства
        // Any other 422 falls through to userText.
        fail.code == 422 && fail.message.trim().startsWith("Недопустимый переход") -> null
        else -> userText(fail)
    }

    /** Общий рецепт «ошибка → человеческий текст» для экранов. */
    fun userText(fail: ApiResult.Fail): String {
        val raw = fail.message.trim()
        // Empty text or either of two fixed phrases counts as having no usable server message.
        val generic =
            raw.isEmpty() || raw == "Сервер ответил неразборчиво" || raw == "Пустой ответ сервера"
        // Messages starting with "Ошибка " are also treated as non-human text and replaced below.
        val looksLikeServer = generic || raw.startsWith("Ошибка ")
        return when {
            // 429 and 413 are checked before every other branch, whatever else applies.
            fail.code == 429 -> if (looksLikeServer) "Слишком много попыток — подождите минуту и повторите" else raw
            fail.code == 413 -> if (looksLikeServer) "Файл слишком большой — уменьшите его и повторите" else raw
            // The client-error branch is only for a usable message with code under 500 and neither
            // 408 nor 0. Example: a 400 with an empty message skips this branch and gets the
            // "temporarily unavailable" text.
            !generic && fail.code < 500 && fail.code != 408 && fail.code != 0 ->
                when {
                    // Example: a 422 with "Проверьте правильность заполнения" and errors
                    // {"phone":["Неверный номер"]} gives "Неверный номер". With errors
                    // {"phone":["invalid"]}, fieldText is null and the raw message is returned.
                    fail.code == 422 && (looksLikeServer || raw == "Проверьте правильность заполнения") ->
                        fieldText(fail.errors) ?: (if (looksLikeServer) "Проверьте введённые данные" else raw)
                    fail.code == 403 -> AccessLogic.forbiddenText(raw)
                    // Example: a 401 whose message is "Ошибка 401" gives the session-expired text.
                    // A 418 with "Ошибка 418" gives the generic text with code 418.
                    looksLikeServer -> when (fail.code) {
                        401 -> "Сессия истекла — войдите заново"
                        404 -> "Не найдено — данные уже изменились"
                        409 -> "Данные уже изменились — список обновится"
                        else -> "Сервер отклонил действие (код ${fail.code})"
                    }
                    else -> raw
                }
            else ->
                // 5xx, 408, код 0 и пустые/неразборчивые ответы — временная недоступность сервера.
                if (looksLikeServer)
                    "Сервер временно не отвечает — повторите через минуту"
                else if (raw.lowercase().run { contains("повтор") || contains("позже") })
                    // Example: a 503 with "Сервис недоступен." becomes "Сервис недоступен.
                    // Повторите позже", with the trailing dots trimmed before the suffix is added.
                    raw // уже инструкция, не повторяем
                else
                    "${raw.trimEnd('.')}. Повторите позже"
        }
    }

    /** Первая внятная ошибка на поле — вместо безликого «Проверьте данные». */
    private fun fieldText(errors: Map<String, Any?>?): String? {
        // A null or empty map gives null.
        if (errors.isNullOrEmpty()) return null
        // Values are visited in the map's iteration order, and the first match wins.
        for (v in errors.values) {
            // Takes a string value, or the first non-blank string in a list, trimmed. Other value
            // types are skipped. The range 'А'..'я' covers the basic Cyrillic letters. ё and Ё lie
            // outside it and are tested separately.
            val s = when (v) {
                is String -> v
                is List<*> -> v.firstOrNull { it is String && it.isNotBlank() } as? String
                else -> null
            }?.trim() ?: continue
            // Кириллица в тексте = это фраза для человека (иначе это код поля/идентификатор,
            // его показывать нельзя).
            if (s.any { it in 'А'..'я' || it == 'ё' || it == 'Ё' }) return s
        }
        // Reached when no value contains Cyrillic text.
        return null
    }

    // ── станция — частичная готовность ─────────────────────────────────────────────
    suspend fun itemReady(orderId: Int, itemId: Int): ApiResult<ItemReadyResult> =
        station(
            "PUT", "/api/v1/station/orders/$orderId/items/$itemId/ready",
            object : TypeToken<StationEnvelope<ItemReadyResult>>() {}
        )

    suspend fun itemUnready(orderId: Int, itemId: Int): ApiResult<ItemReadyResult> =
        station(
            "PUT", "/api/v1/station/orders/$orderId/items/$itemId/unready",
            object : TypeToken<StationEnvelope<ItemReadyResult>>() {}
        )

    // Возврат заказа в работу.
    suspend fun reopen(orderId: Int): ApiResult<ReopenResult> =
        station("POST", "/api/v1/station/orders/$orderId/reopen", object : TypeToken<StationEnvelope<ReopenResult>>() {})

    // ── станция — прогрессия курсов (раздел «Кафе») ─────────────────────────────────
    suspend fun serveCourse(orderId: Int, course: Int): ApiResult<ServeCourseResult> =
        station(
            "POST", "/api/v1/station/cafe/orders/$orderId/serve-course",
            object : TypeToken<StationEnvelope<ServeCourseResult>>() {}, mapOf("course" to course)
        )

    // ── станция — сборка (picker) ──────────────────────────────────────────────────
    suspend fun pickerOrders(): ApiResult<List<PickerOrder>> =
        station("GET", "/api/v1/station/picker/orders", object : TypeToken<StationEnvelope<List<PickerOrder>>>() {})

    /**
     * No body is passed, so build() sends an empty JSON body with the POST.
     */
    suspend fun pickerStart(orderId: Int): ApiResult<AssemblingResult> =
        station(
            "POST", "/api/v1/station/picker/orders/$orderId/start",
            object : TypeToken<StationEnvelope<AssemblingResult>>() {}
        )

    // ── станция — очередь ──────────────────────────────────────────
    suspend fun queueStatus(): ApiResult<QueueData> =
        station("GET", "/api/v1/station/queue/status", object : TypeToken<StationEnvelope<QueueData>>() {})

    // ── станция — режим киоска ────────────────────────────────────────────────────────
    // ETag-кэш меню киоска, привязанный к токену станции: шлём If-None-Match,
    // на 304 отдаём меню из кэша.
    internal class MenuEtag(val token: String?, val etag: String, val menu: KioskMenu)

    /**
     * Single-slot cache. It is replaced as a whole on each successful menu response that carries a
     * non-blank ETag.
     */
    @Volatile
    internal var menuEtag: MenuEtag? = null

    suspend fun kioskMenu(): ApiResult<KioskMenu> {
        // The token is captured once, both to look up the cache and to store the new entry under.
        val tok = stationToken
        // After a token change, such as a new login, the entry is ignored, no If-None-Match is
        // sent and a full menu is fetched.
        val cached = menuEtag?.takeIf { it.token == tok }
        // On a 304 with a matching entry, the cached menu is returned without parsing. A 304 with
        // no entry makes notModified throw, and station() reports Offline.
        return station(
            "GET", "/api/v1/station/kiosk/menu", object : TypeToken<StationEnvelope<KioskMenu>>() {},
            extraHeaders = cached?.let { mapOf("If-None-Match" to it.etag) } ?: emptyMap(),
            notModified = {
                cached?.menu ?: throw IllegalStateException("304 без кэшированного меню")
            },
            onOk = { resp, menu ->
                resp.header("ETag")?.takeIf { it.isNotBlank() }?.let {
                    // If the response has no ETag, the previous entry is kept unchanged.
                    menuEtag = MenuEtag(tok, it, menu)
                }
            },
        )
    }

    suspend fun kioskProduct(id: Int): ApiResult<KioskProductDetail> =
        station("GET", "/api/v1/station/kiosk/product/$id", object : TypeToken<StationEnvelope<KioskProductDetail>>() {})

    /**
     * req is serialised by gson, so its null fields are sent as JSON null.
     */
    suspend fun kioskOrder(req: KioskOrderReq): ApiResult<KioskOrderResult> =
        station("POST", "/api/v1/station/kiosk/orders", object : TypeToken<StationEnvelope<KioskOrderResult>>() {}, req)

    // ── курьер — вход по коду ──────────────────────────────────────────────
    /** Шаг 1: запрос SMS-кода. */
    suspend fun otpRequest(phone: String): ApiResult<OtpRequestResult> = courier(
        "POST",
        "/api/v1/auth/otp-request",
        object : TypeToken<CourierEnvelope<OtpRequestResult>>() {},
        mapOf("phone" to phone, "channel" to "sms")
    )

    // ── курьер — вход по паролю ──────────────
    suspend fun courierLogin(phone: String, password: String): ApiResult<OtpVerifyResult> = courier(
        "POST",
        "/api/v1/auth/login",
        object : TypeToken<CourierEnvelope<OtpVerifyResult>>() {},
        mapOf("login" to phone, "password" to password)
    )

    /** Шаг 2: телефон + код; ответ того же вида, что у входа по паролю. */
    suspend fun otpVerify(phone: String, code: String): ApiResult<OtpVerifyResult> = courier(
        "POST",
        "/api/v1/auth/otp-verify",
        object : TypeToken<CourierEnvelope<OtpVerifyResult>>() {},
        mapOf("phone" to phone, "code" to code)
    )

    // ── курьер — дашборд и заказы ─────────────────────────────────────────────────
    suspend fun courierDashboard(): ApiResult<CourierDashboard> =
        courier("GET", "/api/v1/courier/dashboard", object : TypeToken<CourierEnvelope<CourierDashboard>>() {})

    suspend fun courierTips(): ApiResult<CourierTips> =
        courier("GET", "/api/v1/courier/tips", object : TypeToken<CourierEnvelope<CourierTips>>() {})

    suspend fun courierAvailable(): ApiResult<List<CourierOrder>> =
        courier("GET", "/api/v1/courier/orders/available", object : TypeToken<CourierEnvelope<List<CourierOrder>>>() {})

    /** Свои активные заказы. */
    suspend fun courierActive(): ApiResult<List<CourierOrder>> =
        courier("GET", "/api/v1/courier/orders/active", object : TypeToken<CourierEnvelope<List<CourierOrder>>>() {})

    /**
     * accept, picked and release send no body, so build() supplies an empty JSON one.
     */
    suspend fun courierAccept(id: Int): ApiResult<Map<String, Any>> =
        courier("POST", "/api/v1/courier/orders/$id/accept", object : TypeToken<CourierEnvelope<Map<String, Any>>>() {})

    suspend fun courierPicked(id: Int): ApiResult<Map<String, Any>> =
        courier("POST", "/api/v1/courier/orders/$id/picked", object : TypeToken<CourierEnvelope<Map<String, Any>>>() {})

    suspend fun courierRelease(id: Int): ApiResult<Map<String, Any>> =
        courier("POST", "/api/v1/courier/orders/$id/release", object : TypeToken<CourierEnvelope<Map<String, Any>>>() {})

    suspend fun courierFailed(id: Int, reason: String): ApiResult<Map<String, Any>> =
        courier(
            "POST", "/api/v1/courier/orders/$id/failed", object : TypeToken<CourierEnvelope<Map<String, Any>>>() {},
            mapOf("reason" to reason)
        )

    /** «Доставлено»: всегда multipart. Без фото — пустое поле «_»; с фото — подготовленный
     *  JPEG, а если подготовить не вышло — исходный файл. */
    suspend fun courierDeliver(
        id: Int,
        photo: File?,
    ): ApiResult<Map<String, Any>> {
        // FORM type sends the parts as multipart/form-data.
        val mp = MultipartBody.Builder().setType(MultipartBody.FORM)
        when {
            // OkHttp refuses to build a multipart body with no parts, so the empty "_" field keeps
            // the request valid when there is no photo.
            photo == null || !photo.exists() -> mp.addFormDataPart("_", "")
            else -> {
                // Runs on Dispatchers.Default. A non-null result is sent as bytes named photo.jpg.
                val prepared = withContext(Dispatchers.Default) { ImageUpload.prepareBytes(photo.readBytes()) }
                if (prepared != null) {
                    mp.addFormDataPart(
                        "photo",
                        ImageUpload.fileName(),
                        prepared.toRequestBody(ImageUpload.MIME.toMediaType())
                    )
                } else {
                    // The fallback streams the original file under its own name and labels it
                    // image/jpeg whatever its real format.
                    mp.addFormDataPart(
                        "photo",
                        photo.name,
                        photo.asRequestBody(ImageUpload.MIME.toMediaType())
                    )
                }
            }
        }
        val body: MultipartBody = mp.build()
        // Only the multipart is passed, so courier() sends it instead of JSON.
        return courier(
            "POST", "/api/v1/courier/orders/$id/deliver", object : TypeToken<CourierEnvelope<Map<String, Any>>>() {},
            multipart = body
        )
    }

    // ── курьер — касса и смена ─────────────────────────────────────────────────────
    /** Сводка кассы курьера. */
    suspend fun courierCashSummary(): ApiResult<CourierCash> =
        courier("GET", "/api/v1/courier/cash-summary", object : TypeToken<CourierEnvelope<CourierCash>>() {})

    /** Сдать кассу. shopId ≤ 0 — поле shop_id не шлём; amount null — поле amount не шлём. */
    suspend fun courierCashHandover(
        shopId: Int,
        amount: BigDecimal?,
    ): ApiResult<CourierHandoverResult> = courier(
        "POST",
        "/api/v1/courier/cash-handover",
        object : TypeToken<CourierEnvelope<CourierHandoverResult>>() {},
        HashMap<String, Any>().apply {
            // shopId of 0 or less omits shop_id.
            if (shopId > 0) put("shop_id", shopId)
            // toPlainString avoids exponent notation. Example: 1E+3 is sent as "1000", as a string
            // rather than a JSON number.
            amount?.let { put("amount", it.toPlainString()) }
        },
    )

    /** «Я на линии» — открывает смену. */
    suspend fun courierShiftStart(): ApiResult<CourierShiftStart> =
        courier("POST", "/api/v1/courier/shift/start", object : TypeToken<CourierEnvelope<CourierShiftStart>>() {})

    /** «Выйти с линии». */
    suspend fun courierShiftEnd(): ApiResult<Map<String, Any>> =
        courier("POST", "/api/v1/courier/shift/end", object : TypeToken<CourierEnvelope<Map<String, Any>>>() {})

    // ── курьер — геолокация ───────────────────────────
    suspend fun courierLocation(
        lat: Double,
        lng: Double,
        accuracy: Float? = null
    ): ApiResult<Map<String, Any>> =
        courier("POST", "/api/v1/courier/location", object : TypeToken<CourierEnvelope<Map<String, Any>>>() {},
            HashMap<String, Any>().apply {
                put("lat", lat)
                put("lng", lng)
                // Example: 12.6 is sent as 13. Null, negative or NaN accuracy is omitted, because
                // NaN >= 0f is false.
                if (accuracy != null && accuracy >= 0f) put("accuracy", Math.round(accuracy))
            })

    /**
     * Непрозрачный пульс сессии курьера; null — нет успешного ответа или значение пустое.
     */
    suspend fun courierPulse(): String? {
        val r = courier("GET", "/api/v1/courier/pulse", object : TypeToken<CourierEnvelope<Map<String, Any>>>() {})
        // Returns a value only for Ok whose data["pulse"] is a non-blank string. A numeric pulse,
        // Fail or Offline gives null.
        return ((r as? ApiResult.Ok)?.data?.get("pulse") as? String)?.takeIf { it.isNotBlank() }
    }
}
