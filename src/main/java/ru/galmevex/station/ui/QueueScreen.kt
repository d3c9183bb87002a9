/*
 * Renders the customer-facing order queue: a header with shop name, clock, daily stats, sound
 * toggle and link status, above two columns of order numbers, cooking and ready. QueueScreen keeps
 * all screen state in remembered Compose state, which reload fills from the polling callback; the
 * body then picks one view from loading, access denial, no data, stale data or the columns. A new
 * ready number, seen in a foreground reload, plays a sound and sets flash, which a timed effect
 * clears. A hidden corner zone opens a PIN dialog before showing the info card or calling
 * onLogout.
 */
package ru.galmevex.station.ui

import android.os.SystemClock
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.delay
import ru.galmevex.station.core.AccessLogic
import ru.galmevex.station.core.Fmt
import ru.galmevex.station.core.KdsLogic
import ru.galmevex.station.core.Outbox
import ru.galmevex.station.core.SessionNotice
import ru.galmevex.station.core.Sound
import ru.galmevex.station.core.rememberPolling
import ru.galmevex.station.core.rememberTicker
import ru.galmevex.station.net.Api
import ru.galmevex.station.net.ApiResult
import ru.galmevex.station.net.QueueData

@Composable
fun QueueScreen(onLogout: () -> Unit) {
    val ctx = LocalContext.current
    var data by remember { mutableStateOf<QueueData?>(null) }
    var offline by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(true) }
    var flash by remember { mutableStateOf(false) }
    // Ready ids from the last successful load; null until the first one, so the first batch never
    // counts as new.
    var knownIds by remember { mutableStateOf<Set<Int>?>(null) }
    // Taps in the hidden corner zone, with lastTapAt holding the elapsed-realtime time of the
    // previous tap.
    var taps by remember { mutableStateOf(0) }
    var lastTapAt by remember { mutableStateOf(0L) }
    var showTech by remember { mutableStateOf(false) }
    var pinGate by remember { mutableStateOf<String?>(null) } // "info" | "logout"
    // Wall-clock time of the last successful load, shown only by the info dialog; staleness uses
    // queueSyncMono instead.
    var lastSyncTime by remember { mutableStateOf<Long?>(null) }
    // Server message for a 403 reply; non-null only while offline is also true, since every branch
    // that sets it sets offline.
    var roleDenied by remember { mutableStateOf<String?>(null) }
    // Свежесть очереди отдельно от offline. Монотонные мс (не время стенки)
    // — не лгут при переводе часов.
    var queueSyncMono by remember { mutableStateOf<Long?>(null) }

    // Polling interval in seconds, turned into 3000 ms for rememberPolling.
    val refreshSeconds = 3
    suspend fun reload(background: Boolean) {
        // Сначала отправляем накопленные офлайн-действия, затем читаем очередь.
        Outbox.flush()
        val r = Api.queueStatus()
        // Cleared before the result is checked, so any reply, even a failure, ends the connecting
        // view.
        loading = false
        when (r) {
            is ApiResult.Ok -> {
                offline = false
                roleDenied = null
                lastSyncTime = System.currentTimeMillis()
                queueSyncMono = SystemClock.elapsedRealtime()
                // A missing ready list counts as empty. Example: prev {4, 7}, ids {7, 9} gives
                // {9}, so sound and flash fire; ids {7} alone removes an order and stays silent.
                val ids = (r.data.ready ?: emptyList()).map { it.id }.toSet()
                val prev = knownIds
                // Background reloads still replace knownIds below, so an order first seen in the
                // background will not trigger sound on a later reload.
                if (!background && prev != null && (ids - prev).isNotEmpty()) {
                    Sound.newOrder(ctx)
                    flash = true
                }
                knownIds = ids
                data = r.data
            }
            is ApiResult.Offline -> { offline = true; roleDenied = null }
            is ApiResult.Fail -> when (r.code) {
                // The session is marked expired before onLogout leaves the screen; offline and
                // data are left as they were.
                401 -> { SessionNotice.expired(); onLogout() }
                // 403 — доступ закрыт на сервере при живой связи: показываем отказ
                // и перепроверяем роль.
                403 -> {
                    // Setting offline along with the message selects the access-closed view in the
                    // body.
                    offline = true; roleDenied = Api.userText(r)
                    recheckRoleAfter403(ctx)
                }
                else -> { offline = true; roleDenied = null }
            }
        }
    }

    val tick = rememberTicker(20_000L)

    // The callback's flag decides whether reload may play sound and flash.
    rememberPolling(refreshSeconds * 1000L) { background -> reload(background) }

    UpdateWatch()

    // Новый готовый заказ — короткая вспышка фона
    LaunchedEffect(flash) { if (flash) { delay(900); flash = false } }
    // Alpha rises to 0.35 when flash turns on and falls back to 0 once the effect above clears it
    // about 900 ms later.
    val flashAlpha = animateFloatAsState(if (flash) 0.35f else 0f, label = "flash").value

    Box(Modifier.fillMaxSize().background(YM.bg)) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().background(YM.surface).padding(horizontal = 24.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Falls back to a fixed title until the first successful load supplies the shop
                // name.
                Text(
                    data?.shopName ?: "Galmevex",
                    color = YM.text, fontSize = 28.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                // The ticker value drives this clock text, so it updates at the ticker's 20-second
                // pace, not at the poll rate.
                Text(
                    Fmt.hhmmOf(tick), color = YM.text, fontSize = 30.sp, fontWeight = FontWeight.Black,
                    modifier = Modifier.padding(end = 20.dp)
                )
                // A zero or missing average drops the waiting-time part; with avg 12 the line ends
                // with the 12-minute average.
                val avg = data?.avgMinutes ?: 0
                Text(
                    "заказов сегодня: ${data?.today ?: 0}" + (if (avg > 0) "   ·   среднее ожидание: $avg мин" else ""),
                    color = YM.muted, fontSize = 17.sp,
                    modifier = (if (LocalConfiguration.current.screenWidthDp < 900)
                        Modifier.weight(1f) else Modifier).padding(start = 12.dp)
                )
                Spacer(Modifier.width(16.dp))
                SoundToggle(44)
                Spacer(Modifier.width(12.dp))
                Text(
                    if (offline) "● нет связи" else "● онлайн",
                    color = if (offline) YM.warn else YM.ok,
                    fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.alpha(0.9f)
                )
            }

            when {
                // Отказ в доступе показываем отдельно от потери связи.
                loading -> Loading("Подключаемся…")
                // Branches are checked in order, so denial wins over the general no-link message,
                // and cached data is hidden while denied.
                roleDenied != null && offline -> EmptyState(
                    "⛔",
                    "Доступ станции закрыт",
                    "${roleDenied}\nЭкран обновится сам, когда доступ вернётся.",
                )
                // Offline with no cached data shows the no-link notice; offline with cached data
                // falls through to the staleness check.
                data == null && offline -> EmptyState(
                    "⚠",
                    "Нет связи с сервером",
                    "Номера заказов появятся, как только связь вернётся"
                )
                // Age is measured from queueSyncMono on the elapsed-realtime clock; when this
                // check is false the last known numbers stay on screen even while offline.
                AccessLogic.queueStale(offline, queueSyncMono, SystemClock.elapsedRealtime()) -> EmptyState(
                    "⚠",
                    "Нет связи с сервером",
                    "Номера могли устареть — обратитесь на кассу. Экран обновится сам."
                )
                else -> Row(
                    Modifier.fillMaxSize().padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    QueueColumn(
                        "ГОТОВИТСЯ", YM.warn,
                        (data?.cooking ?: emptyList()).map { it.displayNumber to KdsLogic.dayTag(it.dayOffset) },
                        Modifier.weight(1f)
                    )
                    QueueColumn(
                        "ГОТОВ — ЗАБИРАЙТЕ", YM.ok,
                        (data?.ready ?: emptyList()).map { it.displayNumber to KdsLogic.dayTag(it.dayOffset) },
                        Modifier.weight(1f), big = true
                    )
                }
            }
        }

        // Вспышка
        if (flashAlpha > 0f) {
            // Tinted layer over the whole screen, drawn only while the animation is above zero;
            // dialogs and the tap zone come later, so they sit above it.
            Box(Modifier.fillMaxSize().background(YM.ok.copy(alpha = flashAlpha)))
        }

        // Closing the dialog only clears showTech; the PIN is asked again next time.
        QueueInfoHost(showTech, lastSyncTime) { showTech = false }

        // Пин-гейт служебной карточки / выхода
        pinGate?.let { gate ->
            StaffGateDialog(
                title = if (gate == "logout") "Выход с экрана очереди" else "Служебная карточка",
                onUnlocked = { pinGate = null; if (gate == "logout") onLogout() else showTech = true },
                onDismiss = { pinGate = null }
            )
        }

        // Невидимая зона в правом нижнем углу: долгий тап = служебная карточка, 5 тапов = выход
        Box(
            Modifier.align(Alignment.BottomEnd).size(96.dp).combinedClickable(
                indication = null, interactionSource = remember { MutableInteractionSource() },
                onLongClick = { pinGate = "info" },
                onClick = {
                    val now = SystemClock.elapsedRealtime()
                    if (now - lastTapAt > 3000) taps = 0
                    lastTapAt = now; taps += 1
                    if (taps >= 5) { taps = 0; pinGate = "logout" }
                }
            )
        ) {
            Text(
                if (taps in 1..4) "${5 - taps}" else "",
                color = YM.muted, fontSize = 13.sp,
                modifier = Modifier.align(Alignment.Center).padding(8.dp)
            )
        }
    }
}

/**
 * Shows the info dialog with the last sync time only while show is true.
 */
@Composable
private fun QueueInfoHost(show: Boolean, lastSync: Long?, onClose: () -> Unit) {
    if (show) StationInfoDialog(lastSync, onClose)
}

/**
 * Draws one titled column of order numbers; big makes numbers larger and tints them with the
 * column colour.
 */
@Composable
private fun QueueColumn(
    title: String,
    color: Color,
    numbers: List<Pair<Int, String>>,
    modifier: Modifier = Modifier,
    big: Boolean = false
) {
    Card(modifier.fillMaxHeight(), color, 2) {
        Column(Modifier.fillMaxSize()) {
            Box(Modifier.fillMaxWidth().background(color).padding(vertical = 12.dp)) {
                Text(
                    title, color = Color.Black, fontSize = 26.sp, fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth()
                )
            }
            // An empty list shows a single large dash instead of a list.
            if (numbers.isEmpty()) {
                Box(Modifier.fillMaxSize()) {
                    Text("—", color = YM.border, fontSize = 96.sp, modifier = Modifier.align(Alignment.Center))
                }
            } else {
                val listState = rememberLazyListState()
                val resumeOwner = LocalLifecycleOwner.current
                // Новые номера — прокрутка к началу; в фоне без анимации.
                LaunchedEffect(numbers.size) {
                    // When the screen is resumed the scroll animates; otherwise it jumps straight
                    // to the first item.
                    if (resumeOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                        listState.animateScrollToItem(0)
                    } else {
                        listState.scrollToItem(0)
                    }
                }
                LazyColumn(
                    Modifier.fillMaxSize().padding(12.dp), listState,
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    items(numbers) { (number, tag) ->
                        Text(
                            if (tag.isEmpty()) "$number" else "$number $tag",
                            color = if (big) color else YM.text,
                            fontSize = if (big) 72.sp else 48.sp,
                            fontWeight = FontWeight.Black,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                }
            }
        }
    }
}
