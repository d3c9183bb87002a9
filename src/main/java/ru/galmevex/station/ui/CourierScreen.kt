/*
 * The courier screen: shift, free and own orders, pick-up, delivery with a photo, failure,
 * release, cash handover and tips. The screen creates the state holders that the Courier,
 * Order, Cash and FailDialog pieces capture and hands them on; the actions below are what
 * those pieces call.
 */
package ru.galmevex.station.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.galmevex.station.core.CourierActions
import ru.galmevex.station.core.CourierGeo
import ru.galmevex.station.core.Fmt
import ru.galmevex.station.core.Prefs
import ru.galmevex.station.core.ShiftWatch
import ru.galmevex.station.core.Sound
import ru.galmevex.station.net.Api
import ru.galmevex.station.net.ApiResult
import ru.galmevex.station.net.CourierCash
import ru.galmevex.station.net.CourierCashShop
import ru.galmevex.station.net.CourierOrder
import ru.galmevex.station.net.CourierShift
import java.io.File
import java.math.BigDecimal

/**
 * Each of these four setters only writes its argument into the given state holder. Because the
 * holders are Compose state, any composable that reads them recomposes. A non-null deliverFor
 * shows DeliverDialog. A non-null failForId or releaseForId shows the fail or return dialog, but
 * only while that id is still in the active list.
 */
internal fun setDeliverFor(state: MutableState<CourierOrder?>, order: CourierOrder) { state.value = order }
internal fun setDeliverForId(state: MutableState<Int?>, id: Int) { state.value = id }
internal fun setFailForId(state: MutableState<Int?>, id: Int) { state.value = id }
internal fun setReleaseForId(state: MutableState<Int?>, id: Int) { state.value = id }

/** Адрес в приложении карт; нет такого приложения — ничего не открываем. */
internal fun openInMaps(ctx: Context, addr: String) {
    // runCatching swallows the exception startActivity throws when no app can handle a geo:
    // intent, so a tap on an address does nothing instead of crashing. FLAG_ACTIVITY_NEW_TASK lets
    // the call work even when ctx is not an Activity.
    runCatching {
        // The 0,0 coordinates with a q= query ask the maps app to search by the address text.
        // Uri.encode escapes spaces and commas, so "Lenina 5, kv 3" becomes
        // "Lenina%205%2C%20kv%203".
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(addr)))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/** Разбирает ответ действия: true — успех; отказ и «нет связи» пишутся в [err], 401 — выход. */
private fun <T> actionOk(r: ApiResult<T>, title: String, err: MutableState<String?>, offline: MutableState<Boolean>, onLogout: () -> Unit): Boolean {
    // Ok clears the banner error. A 401 Fail calls onLogout and leaves err untouched. Any other
    // Fail shows the title with the server's reason and plays the error sound. Offline sets the
    // offline flag and shows its message. Ok never clears offline; only the next reload recomputes
    // it.
    when (r) {
        is ApiResult.Ok -> { err.value = null; return true }
        is ApiResult.Fail -> if (r.code == 401) onLogout() else { err.value = CourierActions.withServerReason(title, r.message); Sound.error() }
        is ApiResult.Offline -> { offline.value = true; err.value = r.message }
    }
    // Every non-Ok branch falls through to false, so callers run their success side effects
    // (sounds, tab switch, selfTaken) only on Ok.
    return false
}

/** Смена, чаевые, свободные и свои заказы; звонит на новые заказы после первой загрузки. */
internal suspend fun courierScreenReload(
    reloadSeq: IntArray, onLogout: () -> Unit, ctx: Context,
    shift: MutableState<CourierShift?>, tipsOwed: MutableState<BigDecimal>,
    tipsByShop: MutableState<List<Pair<String, BigDecimal>>>, active: MutableState<List<CourierOrder>>,
    loadedOnce: MutableState<Boolean>, knownMine: MutableState<Map<Int, Int>>,
    selfClosed: MutableState<Set<Int>>, deliverForId: MutableState<Int?>,
    deliverFor: MutableState<CourierOrder?>, err: MutableState<String?>,
    selfTaken: MutableState<Set<Int>>, seenMine: MutableState<Set<Int>>,
    available: MutableState<List<CourierOrder>>, knownFree: MutableState<Set<Int>>,
    offline: MutableState<Boolean>, loadErr: MutableState<String?>, loading: MutableState<Boolean>,
) {
    // Более поздняя перезагрузка отменяет запись результатов этой.
    val seq = ++reloadSeq[0]
    // loading is set before the first request and cleared only by the reload whose sequence number
    // is still current. An older reload that loses the race leaves the flag to the newer one.
    loading.value = true
    // The four requests run one after another, each awaited in turn. A 401 on the dashboard logs
    // out and returns before the other three are sent.
    val d = Api.courierDashboard()
    if (d is ApiResult.Fail && d.code == 401) { onLogout(); return }
    val tips = Api.courierTips()
    val av = Api.courierAvailable()
    val ac = Api.courierActive()
    // Example: reload A takes seq 3, and while it awaits, reload B takes seq 4. A then sees 4 != 3
    // and returns, so only B writes state and clears loading.
    if (seq != reloadSeq[0]) return
    loading.value = false
    val results = listOf(d, tips, av, ac)
    // The offline flag becomes true if any of the four replies is Offline. A reload where all four
    // succeed clears it again.
    offline.value = results.any { it is ApiResult.Offline }
    // A server Fail takes priority over an Offline message for loadErr. If all four are Ok, both
    // lookups give null and the load banner is cleared. Example: tips Fail plus available Offline
    // gives the tips failure text.
    loadErr.value = results.firstNotNullOfOrNull { it as? ApiResult.Fail }
        ?.let { CourierActions.withServerReason("Не удалось загрузить", it.message) }
        ?: results.firstNotNullOfOrNull { it as? ApiResult.Offline }?.message
    // Each reply is applied only when it is Ok, so a failed part keeps its previous value on
    // screen. A null tipsOwed becomes zero, and CourierGeo.shiftOpen mirrors whether the dashboard
    // reports an open shift.
    d.okOrNull?.let { shift.value = it.shift; tipsOwed.value = it.tipsOwed ?: BigDecimal.ZERO; CourierGeo.shiftOpen = it.shift != null }
    // A null shop name becomes an empty string so that every pair has a non-null key for
    // tipsOwedByShopLine.
    tips.okOrNull?.let { t -> tipsByShop.value = t.shops.orEmpty().map { (it.shop ?: "") to it.amount } }
    // The ids returned here are subtracted from the new-order checks below, so an order already
    // covered by ShiftWatch does not ring a second time. This call runs on every reload, even when
    // the lists failed.
    val rung = ShiftWatch.takeCourierRinged()
    av.okOrNull?.let { list ->
        val ids = list.map { it.id }.toSet()
        // It rings only after the first full load and only while on shift, when some free id is
        // absent from the previous snapshot and from rung. Example: knownFree {1,2}, ids {2,3},
        // rung {} gives {3}, so it rings. The shift value tested is the one just refreshed from
        // the dashboard.
        if (loadedOnce.value && shift.value != null && (ids - knownFree.value - rung).isNotEmpty()) Sound.newOrder(ctx)
        // The snapshot is replaced, not merged. A free order that disappears and later returns
        // counts as new again.
        knownFree.value = ids
        available.value = list
    }
    ac.okOrNull?.let { list ->
        val ids = list.map { it.id }.toSet()
        // Снятые заведением (а не закрытые самим курьером) — сказать; назначенные заведением — позвонить.
        val gone = knownMine.value.filterKeys { it !in ids && it !in selfClosed.value }
        // The message lists display numbers, not ids. Example: gone {17→105, 18→106} shows "Заказ
        // №105, №106 снят с вас". It is skipped on the first load so the initial list is not
        // reported.
        if (loadedOnce.value && gone.isNotEmpty()) err.value = "Заказ ${gone.values.joinToString { "№$it" }} снят с вас"
        // An own order rings (sound plus buzz) only if it was neither seen before, nor taken by
        // the courier through accept, nor already rung. Example: seenMine {5}, selfTaken {6}, ids
        // {5,6,7} leaves {7}, so it rings.
        if (loadedOnce.value && (ids - seenMine.value - selfTaken.value - rung).isNotEmpty()) { Sound.newOrder(ctx); Sound.buzz(ctx) }
        // seenMine and knownMine become the baselines for the next reload's new and removed
        // checks.
        seenMine.value = ids
        knownMine.value = list.associate { it.id to it.displayNumber }
        // Intersecting with the current ids prunes orders the server no longer lists, so these
        // sets stay small. An id that comes back later is then judged afresh.
        selfClosed.value = selfClosed.value intersect ids
        selfTaken.value = selfTaken.value intersect ids
        // Orders the courier has delivered, failed or returned stay hidden even if the server
        // still lists them for a moment.
        active.value = list.filter { it.id !in selfClosed.value }
        // The open delivery dialog is re-bound to the fresh copy of its order. If that order left
        // the active list, deliverFor becomes null and DeliverDialog closes, while deliverForId
        // keeps its value.
        deliverFor.value = deliverForId.value?.let { id -> active.value.firstOrNull { it.id == id } }
    }
    // loadedOnce turns true only when both lists loaded, so until then reloads only seed the
    // baselines and never ring or report removed orders.
    if (av is ApiResult.Ok && ac is ApiResult.Ok) loadedOnce.value = true
}

/** Касса курьера; ответ устаревшего запроса отбрасывается. */
internal suspend fun reloadCash(cashSeq: IntArray, ctx: Context, cash: MutableState<CourierCash?>, err: MutableState<String?>) {
    // This uses the same stale-reply guard as the screen reload, but with its own counter, so cash
    // and order reloads do not cancel each other.
    val seq = ++cashSeq[0]
    val r = Api.courierCashSummary()
    if (seq != cashSeq[0]) return
    // Only Ok replaces the cash data. Fail and Offline just show a banner and keep the last
    // summary. The offline flag is not touched here.
    when (r) {
        is ApiResult.Ok -> cash.value = r.data
        is ApiResult.Fail -> err.value = CourierActions.withServerReason("Не удалось загрузить кассу", r.message)
        is ApiResult.Offline -> err.value = r.message
    }
}

/**
 * The tab is switched to index 1, which is the "Мои" tab in the screen's tab row.
 */
internal fun accept(
    scope: CoroutineScope, busyId: MutableState<Int?>, selfTaken: MutableState<Set<Int>>,
    err: MutableState<String?>, loadErr: MutableState<String?>, reloadSeq: IntArray, onLogout: () -> Unit,
    ctx: Context, shift: MutableState<CourierShift?>, tipsOwed: MutableState<BigDecimal>,
    tipsByShop: MutableState<List<Pair<String, BigDecimal>>>, active: MutableState<List<CourierOrder>>,
    loadedOnce: MutableState<Boolean>, knownMine: MutableState<Map<Int, Int>>, selfClosed: MutableState<Set<Int>>,
    deliverForId: MutableState<Int?>, deliverFor: MutableState<CourierOrder?>, seenMine: MutableState<Set<Int>>,
    available: MutableState<List<CourierOrder>>, knownFree: MutableState<Set<Int>>, offline: MutableState<Boolean>,
    loading: MutableState<Boolean>, tab: MutableState<Int>, order: CourierOrder,
) {
    // busyId is shared by take, pick-up, delivery and return, so only one order action at a time
    // can run. A second tap while one is in flight is ignored.
    if (busyId.value != null) return
    // Setting the order's id makes its card draw the busy border and the "Берём…" label until the
    // reload finishes.
    busyId.value = order.id
    scope.launch {
        // On success the id joins selfTaken, so the reload below does not ring for an order the
        // courier took. The view also jumps to the own-orders tab.
        if (actionOk(Api.courierAccept(order.id), "Не удалось взять заказ", err, offline, onLogout)) {
            selfTaken.value = selfTaken.value + order.id; tab.value = 1; Sound.ok()
        }
        // The reload runs whatever the result, so a rejected take still brings the lists up to
        // date with the server.
        courierScreenReload(reloadSeq, onLogout, ctx, shift, tipsOwed, tipsByShop, active, loadedOnce, knownMine,
            selfClosed, deliverForId, deliverFor, err, selfTaken, seenMine, available, knownFree, offline, loadErr, loading)
        // busyId is cleared only after the reload, keeping the buttons disabled until the lists
        // reflect the action.
        busyId.value = null
    }
}

/**
 * Same flow as accept, but without the selfTaken, tab or offline changes beyond what actionOk
 * does.
 */
internal fun picked(
    scope: CoroutineScope, busyId: MutableState<Int?>, err: MutableState<String?>, loadErr: MutableState<String?>,
    reloadSeq: IntArray, onLogout: () -> Unit, ctx: Context, shift: MutableState<CourierShift?>,
    tipsOwed: MutableState<BigDecimal>, tipsByShop: MutableState<List<Pair<String, BigDecimal>>>,
    active: MutableState<List<CourierOrder>>, loadedOnce: MutableState<Boolean>, knownMine: MutableState<Map<Int, Int>>,
    selfClosed: MutableState<Set<Int>>, deliverForId: MutableState<Int?>, deliverFor: MutableState<CourierOrder?>,
    selfTaken: MutableState<Set<Int>>, seenMine: MutableState<Set<Int>>, available: MutableState<List<CourierOrder>>,
    knownFree: MutableState<Set<Int>>, offline: MutableState<Boolean>, loading: MutableState<Boolean>, order: CourierOrder,
) {
    // The same shared busyId guard as accept applies, so a pick-up cannot start while another
    // order action is running.
    if (busyId.value != null) return
    busyId.value = order.id
    scope.launch {
        // Only the success sound depends on the result; the list refresh below always runs.
        if (actionOk(Api.courierPicked(order.id), "Не удалось отметить «Забрал»", err, offline, onLogout)) Sound.ok()
        courierScreenReload(reloadSeq, onLogout, ctx, shift, tipsOwed, tipsByShop, active, loadedOnce, knownMine,
            selfClosed, deliverForId, deliverFor, err, selfTaken, seenMine, available, knownFree, offline, loadErr, loading)
        busyId.value = null
    }
}

/** Вернуть заказ в заведение; после неизвестного исхода 404 проверяется по своему списку. */
internal fun courierScreenRelease(
    scope: CoroutineScope, busyId: MutableState<Int?>, releaseForId: MutableState<Int?>,
    selfClosed: MutableState<Set<Int>>, unsureIds: MutableState<Set<Int>>, err: MutableState<String?>,
    loadErr: MutableState<String?>, reloadSeq: IntArray, onLogout: () -> Unit, ctx: Context,
    shift: MutableState<CourierShift?>, tipsOwed: MutableState<BigDecimal>,
    tipsByShop: MutableState<List<Pair<String, BigDecimal>>>, active: MutableState<List<CourierOrder>>,
    loadedOnce: MutableState<Boolean>, knownMine: MutableState<Map<Int, Int>>, deliverForId: MutableState<Int?>,
    deliverFor: MutableState<CourierOrder?>, selfTaken: MutableState<Set<Int>>, seenMine: MutableState<Set<Int>>,
    available: MutableState<List<CourierOrder>>, knownFree: MutableState<Set<Int>>, offline: MutableState<Boolean>,
    loading: MutableState<Boolean>, releaseOrder: CourierOrder,
) {
    // The busyId guard and the later reload are the same as in accept.
    if (busyId.value != null) return
    val id = releaseOrder.id
    busyId.value = id
    scope.launch {
        val r = Api.courierRelease(id)
        // settled can only be true for a Fail. When a 404 arrives for an order whose earlier
        // return ended in an unknown outcome, the active list is fetched. Whether the order is
        // still there is passed on, or null if that fetch failed, and settledAfterUnknown decides.
        val settled = r is ApiResult.Fail && CourierActions.settledAfterUnknown(r.code, id in unsureIds.value,
            if (r.code == 404 && id in unsureIds.value) Api.courierActive().okOrNull?.any { it.id == id } else null)
        // When settled is true, actionOk is short-circuited, so no error is shown. Both paths hide
        // the order via selfClosed, close the confirmation and show GONE_TEXT.
        if (settled || actionOk(r, "Не удалось вернуть заказ", err, offline, onLogout)) {
            selfClosed.value = selfClosed.value + id; unsureIds.value = unsureIds.value - id
            releaseForId.value = null; err.value = CourierActions.GONE_TEXT
        } else if ((r as? ApiResult.Fail)?.code?.let(CourierActions::unknownOutcome) != false) unsureIds.value = unsureIds.value + id
        courierScreenReload(reloadSeq, onLogout, ctx, shift, tipsOwed, tipsByShop, active, loadedOnce, knownMine,
            selfClosed, deliverForId, deliverFor, err, selfTaken, seenMine, available, knownFree, offline, loadErr, loading)
        busyId.value = null
    }
}

/** Начать или закончить смену; на смене работает служба и уходят точки геолокации. */
internal fun toggleShift(
    scope: CoroutineScope, busyShift: MutableState<Boolean>, onShift: Boolean, err: MutableState<String?>,
    loadErr: MutableState<String?>, reloadSeq: IntArray, onLogout: () -> Unit, ctx: Context,
    shift: MutableState<CourierShift?>, tipsOwed: MutableState<BigDecimal>,
    tipsByShop: MutableState<List<Pair<String, BigDecimal>>>, active: MutableState<List<CourierOrder>>,
    loadedOnce: MutableState<Boolean>, knownMine: MutableState<Map<Int, Int>>, selfClosed: MutableState<Set<Int>>,
    deliverForId: MutableState<Int?>, deliverFor: MutableState<CourierOrder?>, selfTaken: MutableState<Set<Int>>,
    seenMine: MutableState<Set<Int>>, available: MutableState<List<CourierOrder>>, knownFree: MutableState<Set<Int>>,
    offline: MutableState<Boolean>, loading: MutableState<Boolean>,
) {
    // busyShift is separate from busyId, so the shift can be toggled while an order action is
    // running, but not twice at once.
    if (busyShift.value) return
    busyShift.value = true
    scope.launch {
        // onShift is the state captured when the button was drawn: true means the tap ends the
        // shift, false starts it.
        val r = if (onShift) Api.courierShiftEnd() else Api.courierShiftStart()
        if (actionOk(r, if (onShift) "Не удалось закончить смену" else "Не удалось начать смену", err, offline, onLogout)) {
            // CourierGeo.shiftOpen is flipped right away on success instead of waiting for the
            // dashboard reload to report it.
            CourierGeo.shiftOpen = !onShift
            // Ending the shift stops ShiftWatch. Starting it starts ShiftWatch and sends one
            // location point at once.
            if (onShift) ShiftWatch.stop(ctx) else { ShiftWatch.start(ctx); CourierGeo.send(ctx) }
        }
        courierScreenReload(reloadSeq, onLogout, ctx, shift, tipsOwed, tipsByShop, active, loadedOnce, knownMine,
            selfClosed, deliverForId, deliverFor, err, selfTaken, seenMine, available, knownFree, offline, loadErr, loading)
        busyShift.value = false
    }
}

/** Отправка причины неудачи доставки. */
internal fun failDialogSubmit(
    reason: String, scope: CoroutineScope, busy: MutableState<Boolean>, sheetErr: MutableState<String?>,
    order: CourierOrder, onDone: () -> Unit, onUnsure: () -> Unit, unsure: Boolean,
    stillMine: suspend () -> Boolean, onError: (String) -> Unit,
) {
    // The confirm button is also disabled in these cases; this check stops a repeat submit from
    // the action itself.
    if (busy.value || reason.isEmpty()) return
    // The previous error is cleared so that a retry shows only its own outcome.
    busy.value = true; sheetErr.value = null
    scope.launch {
        when (val r = Api.courierFailed(order.id, reason)) {
            is ApiResult.Ok -> onDone()
            is ApiResult.Fail ->
                if (CourierActions.settledAfterUnknown(r.code, unsure, if (r.code == 404 && unsure) stillMine() else null)) onDone()
                else {
                    // After an unknown outcome the order is marked unsure, so the next submit can
                    // treat a 404 as settled after checking stillMine.
                    if (CourierActions.unknownOutcome(r.code)) onUnsure()
                    sheetErr.value = CourierActions.withServerReason("Не удалось вернуть заказ", r.message)
                }
            is ApiResult.Offline -> { onUnsure(); sheetErr.value = r.message; onError(r.message) }
        }
        // busy is reset on every branch. After onDone the dialog has already closed because
        // failForId was cleared.
        busy.value = false
    }
}

/** Передача выручки заведению [shopId]. */
internal fun cashSheetHandover(
    scope: CoroutineScope, busyShop: MutableState<Int?>, sheetErr: MutableState<String?>, okText: MutableState<String?>,
    onError: (String) -> Unit, onDone: () -> Unit, claimed: MutableState<Set<Int>>, shopId: Int, amount: BigDecimal,
) {
    // While one shop's handover is in flight, taps for any shop are ignored.
    if (busyShop.value != null) return
    // The shop id is stored rather than a flag so that only that shop's button shows "Передаём…".
    busyShop.value = shopId; sheetErr.value = null; okText.value = null
    scope.launch {
        when (val r = Api.courierCashHandover(shopId, amount)) {
            is ApiResult.Ok -> {
                // claimed hides this shop's button for as long as this CashSheet stays open. On
                // Fail or Offline the button remains for a retry.
                claimed.value = claimed.value + shopId
                // The text uses the amount from the server's reply, which need not be the one
                // requested.
                okText.value = "Передано ${Fmt.money(r.data.amount)} — ждёт подтверждения заведения"
                // onDone is the sheet's cash reload, so totals and pending amounts refresh after
                // the handover.
                onDone()
            }
            is ApiResult.Fail -> sheetErr.value = CourierActions.withServerReason("Не удалось передать выручку", r.message)
            is ApiResult.Offline -> { sheetErr.value = r.message; onError(r.message) }
        }
        busyShop.value = null
    }
}

@Composable
internal fun OrderCard(
    order: CourierOrder, onFirstTab: Boolean, busy: Boolean, enabled: Boolean,
    onTake: () -> Unit, onPicked: () -> Unit, onDeliver: () -> Unit, onFail: () -> Unit, onRelease: () -> Unit,
) {
    val ctx = LocalContext.current
    // A busy card gets the accent colour and a border of 3 instead of 1, marking which order the
    // shared busy action belongs to.
    Card(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), if (busy) YM.accent else YM.border, if (busy) 3 else 1) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row {
                Text("№${order.displayNumber}", Modifier.weight(1f), color = YM.text, fontSize = 26.sp, fontWeight = FontWeight.Black)
                Text(Fmt.money(order.total), color = YM.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
            // The shop line opens the maps app only when a shop address exists. The text still
            // joins whichever of name and address are present.
            Text("Откуда: " + listOfNotNull(order.shop, order.shopAddress).joinToString(", "),
                Modifier.clickable(order.shopAddress != null, onClick = OpenShopInMapsAction(ctx, order)), color = YM.muted, fontSize = 16.sp)
            // The delivery address is shown only when present and always opens the maps app on
            // tap.
            order.addressText?.let { Text("Куда: $it", Modifier.clickable(onClick = OpenInMapsAction(ctx, it)), color = YM.cool, fontSize = 18.sp) }
            // The detail line is left out entirely when there is no intercom, no leave-at-door
            // flag, no recipient name and no phone.
            listOfNotNull(order.intercom?.let { "Домофон: $it" }, "Оставить у двери".takeIf { order.leaveAtDoor },
                order.recipientName, order.recipientPhone).takeIf { it.isNotEmpty() }
                ?.let { Text(it.joinToString(" · "), color = YM.muted, fontSize = 16.sp) }
            // If both flags are set, cash wins over card. The colour follows isPaid separately
            // from the label.
            Text(when {
                order.cashOnDelivery -> "Наличными при получении"
                order.cardOnDelivery -> "Картой курьеру"
                else -> "Оплачен"
            }, color = if (order.isPaid) YM.ok else YM.warn, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // The free-orders tab offers only the take button. The own-orders tab picks its
            // buttons from the order status.
            if (onFirstTab) BigButton(if (busy) "Берём…" else "Взять заказ", Modifier.fillMaxWidth(), enabled = enabled, onClick = onTake)
            else Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only the status "ready" shows "Забрал". Every other status shows "Доставлен".
                if (order.status == "ready") BigButton("Забрал", Modifier.weight(1f), enabled = enabled, onClick = onPicked)
                else BigButton("Доставлен", Modifier.weight(1f), YM.ok, YM.text, enabled, onClick = onDeliver)
                // The fail and return buttons appear only when CourierActions allows them for this
                // status. For return, the issued flag is checked as well.
                if (CourierActions.canFail(order.status))
                    BigButton("Не доставлен", Modifier.weight(1f), YM.surface2, YM.danger, enabled, onClick = onFail)
                if (CourierActions.canRelease(order.status, order.issued))
                    BigButton("Вернуть", Modifier.weight(1f), YM.surface2, YM.text, enabled, onClick = onRelease)
            }
        }
    }
}

@Composable
fun CourierScreen(onLogout: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // These single-element arrays are counters shared with the reload functions. Incrementing them
    // changes no Compose state, so it causes no recomposition.
    val reloadSeq = remember { IntArray(1) }
    val cashSeq = remember { IntArray(1) }
    val shift = remember { mutableStateOf<CourierShift?>(null) }
    val tipsOwed = remember { mutableStateOf(BigDecimal.ZERO) }
    val tipsByShop = remember { mutableStateOf(emptyList<Pair<String, BigDecimal>>()) }
    val active = remember { mutableStateOf(emptyList<CourierOrder>()) }
    val available = remember { mutableStateOf(emptyList<CourierOrder>()) }
    val loadedOnce = remember { mutableStateOf(false) }
    // These sets and the map are the baselines courierScreenReload compares each fresh list
    // against to decide on rings and removal messages.
    val knownMine = remember { mutableStateOf(emptyMap<Int, Int>()) }
    val selfClosed = remember { mutableStateOf(emptySet<Int>()) }
    val selfTaken = remember { mutableStateOf(emptySet<Int>()) }
    val seenMine = remember { mutableStateOf(emptySet<Int>()) }
    val knownFree = remember { mutableStateOf(emptySet<Int>()) }
    // Ids whose last return or failure report ended without a known outcome. They let a later 404
    // count as done.
    val unsureIds = remember { mutableStateOf(emptySet<Int>()) }
    val deliverForId = remember { DeliverForIdStateFactory() }
    val deliverFor = remember { mutableStateOf<CourierOrder?>(null) }
    val failForId = remember { mutableStateOf<Int?>(null) }
    val releaseForId = remember { mutableStateOf<Int?>(null) }
    val err = remember { mutableStateOf<String?>(null) }
    val loadErr = remember { mutableStateOf<String?>(null) }
    val offline = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    val busyId = remember { mutableStateOf<Int?>(null) }
    val busyShift = remember { mutableStateOf(false) }
    val tab = remember { CourierTabStateFactory() }
    val cash = remember { mutableStateOf<CourierCash?>(null) }
    val cashOpen = remember { mutableStateOf(false) }
    val askLogout = remember { mutableStateOf(false) }
    val locationAsked = remember { LocationAskedStateFactory() }
    val notifAsked = remember { NotifAskedStateFactory() }
    // A comma-separated list of rejected handover ids the courier has already dismissed. It is
    // read from Prefs so that it survives restarts.
    val seenRejected = remember { mutableStateOf(Prefs.courierSeenRejected) }
    // reloadNow runs in the screen's scope and is handed to the empty state and to the dialogs
    // after they finish.
    val reloadNow: () -> Unit = {
        scope.launch {
            courierReloadTask(reloadSeq, onLogout, ctx, shift, tipsOwed, tipsByShop, active, loadedOnce, knownMine,
                selfClosed, deliverForId, deliverFor, err, selfTaken, seenMine, available, knownFree, offline, loadErr, loading)
        }
    }

    // The initial load runs first. The order poller starts only 10 seconds later, and both stop
    // when the screen leaves composition.
    LaunchedEffect(Unit) {
        courierInitialLoad(reloadSeq, onLogout, ctx, shift, tipsOwed, tipsByShop, active, loadedOnce, knownMine, selfClosed,
            deliverForId, deliverFor, err, selfTaken, seenMine, available, knownFree, offline, loadErr, loading, cashSeq, cash)
        delay(10_000L)
        courierReloadPoller(reloadSeq, onLogout, ctx, shift, tipsOwed, tipsByShop, active, loadedOnce, knownMine, selfClosed,
            deliverForId, deliverFor, err, selfTaken, seenMine, available, knownFree, offline, loadErr, loading)
    }
    // The cash poller runs in its own effect and starts after 60 seconds, independently of the
    // order polling.
    LaunchedEffect(Unit) { delay(60_000L); courierCashPoller(cashSeq, ctx, cash, err) }
    // The dispose call runs when the courier screen leaves composition.
    DisposableEffect(Unit) { onDispose { CourierShiftDisposable().dispose() } }

    // На смене нужна геолокация, а для звонка о заказах — уведомления; спрашиваем по разу.
    val locationAsk = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { CourierGeo.send(ctx) }
    // The location callback sends a point whatever the user chose.
    val notifAsk = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission(), NotifGrantedCallback)
    // This effect reruns each time the shift opens or closes. Each permission is asked at most
    // once per screen lifetime, because the asked flags are remembered.
    LaunchedEffect(shift.value != null) {
        if (shift.value != null && !CourierGeo.hasAny(ctx) && !locationAsked.value) {
            locationAsked.value = true
            locationAsk.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        }
        // The POST_NOTIFICATIONS runtime permission exists only from API 33, so older devices skip
        // this request.
        if (shift.value != null && Build.VERSION.SDK_INT >= 33 && !notifAsked.value &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            notifAsked.value = true
            notifAsk.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    Column(Modifier.fillMaxSize().background(YM.bg)) {
        val s = shift.value
        // The subtitle shows the start time, the order count (null shows as 0) and the earnings,
        // or "Не на смене" when there is no shift.
        StationTopBar("КУРЬЕР", s?.let {
            "На смене с ${Fmt.hhmm(it.startedAt)} · заказов ${it.ordersCount ?: 0} · ${Fmt.money(it.earnings)}"
        } ?: "Не на смене", actions = { SoundToggle(compact = true) })
        WorkStationHints()
        OfflineBar(offline.value, loadErr.value)
        // The load error is drawn as its own line only when the offline flag is down.
        if (!offline.value) loadErr.value?.let { Text(it, Modifier.fillMaxWidth().padding(16.dp, 6.dp), color = YM.danger, fontSize = 16.sp) }
        err.value?.let {
            // Tapping the banner clears err until the next action or reload sets it again.
            Text("$it  ✕", Modifier.fillMaxWidth().background(YM.surface2).clickable { err.value = null }.padding(16.dp, 8.dp),
                color = YM.warn, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
        // An empty per-shop list is passed as null. When the formatter returns null, the line is
        // not drawn.
        CourierActions.tipsOwedByShopLine(tipsByShop.value.ifEmpty { null }, tipsOwed.value, null, CourierMoneyFormatter)
            ?.let { Text(it, Modifier.padding(16.dp, 6.dp), color = YM.ok, fontSize = 16.sp) }
        // A null preference gives an empty list, so every rejection counts as unseen.
        val seen = seenRejected.value?.split(',').orEmpty()
        val rejected = cash.value?.rejected.orEmpty()
        // Only rejections whose id is not in the dismissed list are shown. Example: rejected ids 4
        // and 7 with "4" stored shows only 7.
        rejected.filter { "${it.id}" !in seen }.takeIf { it.isNotEmpty() }?.let { fresh ->
            Text("Заведение не приняло выручку: " + fresh.joinToString { r ->
                "${r.shop ?: "заведение"} — ${Fmt.money(r.amount)}" + (r.note?.let { " ($it)" } ?: "") } + "  ✕",
                Modifier.fillMaxWidth().background(YM.surface2).clickable {
                    // The tap stores the ids of all current rejections, not just the shown ones.
                    // Example: it saves "4,7", and ids no longer rejected drop out of the
                    // preference.
                    Prefs.courierSeenRejected = rejected.joinToString(",") { "${it.id}" }; seenRejected.value = Prefs.courierSeenRejected
                }.padding(16.dp, 8.dp), color = YM.danger, fontSize = 16.sp)
        }
        Row(Modifier.padding(12.dp, 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The shift button is disabled while a toggle is running, and it decides start or end
            // from the current shift value.
            BigButton(if (busyShift.value) "…" else if (s == null) "Начать смену" else "Закончить смену", Modifier.weight(1f),
                if (s == null) YM.ok else YM.surface2, YM.text, !busyShift.value, 52,
                ToggleShiftAction(scope, busyShift, s != null, err, loadErr, reloadSeq, onLogout, ctx, shift, tipsOwed,
                    tipsByShop, active, loadedOnce, knownMine, selfClosed, deliverForId, deliverFor, selfTaken, seenMine,
                    available, knownFree, offline, loading))
            // Before the first cash load succeeds, the label shows zero.
            BigButton("Касса ${Fmt.money(cash.value?.cashLeft ?: BigDecimal.ZERO)}", Modifier.weight(1f), YM.surface2, YM.text, height = 52) { cashOpen.value = true }
            // This refresh is disabled while an order reload runs, and it loads orders and cash
            // together.
            BigButton("⟳", Modifier, YM.surface2, YM.text, !loading.value, 52) {
                scope.launch {
                    courierScreenLoadAll(reloadSeq, onLogout, ctx, shift, tipsOwed, tipsByShop, active, loadedOnce, knownMine,
                        selfClosed, deliverForId, deliverFor, err, selfTaken, seenMine, available, knownFree, offline, loadErr,
                        loading, cashSeq, cash)
                }
            }
            BigButton("Выход", Modifier, YM.surface2, YM.muted, height = 52, onClick = LogoutRequestAction(askLogout))
        }
        Row(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Index 0 is the free tab and index 1 is the own tab. The same numbers are used by
            // accept and by the list choice below.
            listOf("Свободные · ${available.value.size}", "Мои · ${active.value.size}").forEachIndexed { i, t ->
                BigButton(t, Modifier.weight(1f), if (tab.value == i) YM.accent else YM.surface2,
                    if (tab.value == i) YM.accentInk else YM.text, height = 48) { tab.value = i }
            }
        }
        Spacer(Modifier.padding(4.dp))
        // The shown list follows the selected tab; the counts in the tab labels come from the same
        // two lists.
        val list = if (tab.value == 0) available.value else active.value
        when {
            // The full-screen loader appears only before the first full load. Later reloads keep
            // the current list visible.
            !loadedOnce.value && loading.value -> Loading("Загружаем заказы…")
            // The start-shift hint appears only on the free tab when off shift.
            list.isEmpty() -> EmptyState("🛵", if (tab.value == 0) "Свободных заказов нет" else "У вас нет заказов",
                if (s == null && tab.value == 0) "Начните смену, чтобы брать заказы" else "Список обновляется сам", reloadNow)
            else -> LazyColumn(Modifier.fillMaxSize()) {
                // The row builder is created once per list content pass and shares all the screen
                // state with each card.
                val row = CourierOrderItem(list, tab, busyId, scope, selfTaken, err, loadErr, reloadSeq, onLogout, ctx, shift,
                    tipsOwed, tipsByShop, active, loadedOnce, knownMine, selfClosed, deliverForId, deliverFor, seenMine,
                    available, knownFree, offline, loading, failForId, releaseForId)
                // Items are keyed by order id, so card state follows an order when the list
                // reorders. Ids must be unique within a list, because lazy keys must be unique.
                items(list.size, key = { list[it].id }, contentType = ItemContentTypeAt(NullContentType, list)) { i -> row(this, i) }
            }
        }
    }

    // true means the delivery was accepted. The order is hidden at once through selfClosed and a
    // reload follows. false only closes the dialog.
    deliverFor.value?.let { o ->
        DeliverDialog(o, busyId, offline) {
            if (it) { selfClosed.value = selfClosed.value + o.id; Sound.ok() }
            // Both are cleared. Otherwise the next reload would rebind deliverFor from
            // deliverForId and reopen the dialog.
            deliverFor.value = null; deliverForId.value = null
            if (it) reloadNow()
        }
    }
    // The dialog exists only while the order is still in the active list. stillMine assumes the
    // order is still assigned when the active list cannot be loaded.
    failForId.value?.let { id -> active.value.firstOrNull { it.id == id } }?.let { o ->
        FailDialog(o, scope, onDismiss = { failForId.value = null },
            onDone = {
                selfClosed.value = selfClosed.value + o.id; unsureIds.value = unsureIds.value - o.id
                failForId.value = null; err.value = CourierActions.GONE_TEXT; reloadNow()
            },
            onUnsure = { unsureIds.value = unsureIds.value + o.id }, unsure = o.id in unsureIds.value,
            stillMine = { Api.courierActive().okOrNull?.any { it.id == o.id } ?: true },
            onError = { offline.value = true })
    }
    // The confirmation disappears by itself if a reload removes the order from the active list.
    releaseForId.value?.let { id -> active.value.firstOrNull { it.id == id } }?.let { o ->
        AlertDialog(onDismissRequest = ClearReleaseForIdAction(releaseForId),
            title = { Text("Вернуть заказ №${o.displayNumber} в заведение?") },
            confirmButton = {
                TextButton(CourierReleaseAction(o, scope, busyId, releaseForId, selfClosed, unsureIds, err, loadErr, reloadSeq,
                    onLogout, ctx, shift, tipsOwed, tipsByShop, active, loadedOnce, knownMine, deliverForId, deliverFor,
                    selfTaken, seenMine, available, knownFree, offline, loading), enabled = busyId.value == null) {
                    // The busy label appears only when the running action belongs to this order.
                    // The button is disabled for any running action.
                    Text(if (busyId.value == o.id) "Возвращаем…" else "Вернуть")
                }
            },
            dismissButton = { TextButton(ClearReleaseForIdAction(releaseForId)) { Text("Отмена") } })
    }
    // CashSheet reads and writes the shared cash state, so the "Касса" button's amount updates
    // with it.
    if (cashOpen.value) CashSheet(cash, cashSeq, scope, onError = { offline.value = true }) { cashOpen.value = false }
    // Confirming calls onLogout directly, and dismissing just hides the dialog.
    if (askLogout.value) LogoutConfirmDialog("Чтобы вернуться, понадобятся телефон и пароль курьера.", onLogout) { askLogout.value = false }
}

/** «Доставлен»: фото у двери (по желанию) и отправка; без связи фото остаётся в кэше до повтора. */
@Composable
private fun DeliverDialog(o: CourierOrder, busyId: MutableState<Int?>, offline: MutableState<Boolean>, onClose: (Boolean) -> Unit) {
    // The dialog's own scope runs the delivery request.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // These states are keyed on the order id, so a different order starts with no photo and no
    // error.
    val photoPath = remember(o.id) { PhotoPathStateFactory() }
    val pendingPath = remember(o.id) { PendingPathStateFactory() }
    val sendErr = remember(o.id) { mutableStateOf<String?>(null) }
    // Only a completed shot replaces the photo. After a cancel, the earlier photo stays and only
    // the pending path is dropped.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) photoPath.value = pendingPath.value
        pendingPath.value = null
    }
    // busy is true only while this order's send is running. It blocks dismissal and both buttons.
    val busy = busyId.value == o.id
    AlertDialog(
        onDismissRequest = { if (!busy) onClose(false) },
        title = { Text("Заказ №${o.displayNumber} доставлен?") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (o.cashOnDelivery) Text("Получите наличными: ${Fmt.money(o.total)}", color = YM.warn, fontWeight = FontWeight.Bold)
                if (o.cardOnDelivery) Text("Оплата картой: ${Fmt.money(o.total)}", color = YM.warn, fontWeight = FontWeight.Bold)
                Text(if (photoPath.value != null) "Фото готово" else "Сфотографируйте заказ у двери")
                BigButton(if (photoPath.value != null) "Переснять" else "Сделать фото", Modifier.fillMaxWidth(), YM.surface2, YM.text, !busy, 48) {
                    // Each shot gets a new file under cacheDir/photos named with the order id and
                    // a millisecond timestamp. mkdirs creates the folder on first use.
                    val f = File(File(ctx.cacheDir, "photos").apply { mkdirs() }, "deliver_${o.id}_${System.currentTimeMillis()}.jpg")
                    pendingPath.value = f.path
                    // The authority must match a FileProvider declared with packageName plus
                    // ".files", or getUriForFile throws.
                    camera.launch(FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", f))
                }
                sendErr.value?.let { Text(it, color = YM.danger) }
            }
        },
        confirmButton = {
            TextButton({
                // busyId is set before the coroutine starts, so the buttons disable at once and a
                // double tap cannot send twice.
                busyId.value = o.id
                scope.launch {
                    // The photo is optional: a null path sends no file. The file is deleted only
                    // after Ok. On Fail or Offline it is kept for a retry.
                    when (val r = Api.courierDeliver(o.id, photoPath.value?.let(::File))) {
                        is ApiResult.Ok -> { photoPath.value?.let { File(it).delete() }; onClose(true) }
                        is ApiResult.Fail -> sendErr.value = CourierActions.withServerReason("Не удалось отметить доставку", r.message)
                        is ApiResult.Offline -> { offline.value = true; sendErr.value = "${r.message} — фото сохранено, повторите" }
                    }
                    // This runs after every outcome. On Ok the dialog has already been closed by
                    // onClose(true).
                    busyId.value = null
                }
            }, enabled = !busy) { Text(if (busy) "Отправляем…" else "Да, доставлен") }
        },
        dismissButton = { TextButton({ onClose(false) }, enabled = !busy) { Text("Отмена") } },
    )
}

@Composable
private fun FailDialog(
    order: CourierOrder, scope: CoroutineScope, onDismiss: () -> Unit, onDone: () -> Unit, onUnsure: () -> Unit,
    unsure: Boolean, stillMine: suspend () -> Boolean, onError: (String) -> Unit,
) {
    // These states live only as long as the dialog, so reopening it starts empty.
    val preset = remember { mutableStateOf<String?>(null) }
    val free = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val sheetErr = remember { mutableStateOf<String?>(null) }
    // The reason is rebuilt from the chosen preset and the free text on every recomposition. The
    // confirm button stays disabled while it is empty.
    val reason = CourierActions.reason(preset.value, free.value)
    AlertDialog(
        onDismissRequest = if (busy.value) FailDialogNoOp else onDismiss,
        title = { Text("Заказ №${order.displayNumber} не доставлен") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Every preset is a full-width button. The one equal to preset.value uses the
                // accent colours.
                CourierActions.PRESET_REASONS.forEach { p ->
                    val on = preset.value == p
                    BigButton(p, Modifier.fillMaxWidth(), if (on) YM.accent else YM.surface2, if (on) YM.accentInk else YM.text,
                        height = 48, onClick = FailDialogPresetAction(on, p, preset))
                }
                // The free text is kept apart from the preset; CourierActions.reason combines the
                // two.
                OutlinedTextField(free.value, FailDialogFreeInput(free), label = { Text("Своя причина") })
                sheetErr.value?.let { Text(it, color = YM.danger) }
            }
        },
        confirmButton = {
            TextButton(FailDialogSubmitAction(reason, scope, busy, sheetErr, order, onDone, onUnsure, unsure, stillMine, onError),
                enabled = !busy.value && reason.isNotEmpty()) { FailDialogLabel(reason, busy) }
        },
        dismissButton = { TextButton(onDismiss, enabled = !busy.value) { Text("Отмена") } },
        // The text field writes its layout into state as it measures; the platform's default width
        // measures the dialog twice (narrow, then wide) each pass, so that layout never settled.
        properties = DialogProperties(usePlatformDefaultWidth = false),
    )
}

/** Наличные на руках по заведениям и их сдача. */
@Composable
private fun CashSheet(cash: MutableState<CourierCash?>, cashSeq: IntArray, scope: CoroutineScope, onError: (String) -> Unit, onClose: () -> Unit) {
    // The cash summary is reloaded each time the sheet opens, and errors go to this sheet's own
    // cashErr.
    val ctx = LocalContext.current
    val cashErr = remember { mutableStateOf<String?>(null) }
    val busyShop = remember { mutableStateOf<Int?>(null) }
    val sheetErr = remember { mutableStateOf<String?>(null) }
    val okText = remember { mutableStateOf<String?>(null) }
    // Shops already handed over while this sheet is open. Their buttons stay hidden until the
    // sheet is closed and reopened.
    val claimed = remember { mutableStateOf(emptySet<Int>()) }
    val askHandover = remember { mutableStateOf<Pair<CourierCashShop, BigDecimal>?>(null) }
    // Opening the sheet triggers one cash load through the shared cashSeq counter, so a poll reply
    // that arrives later is treated as stale.
    LaunchedEffect(Unit) { cashReloadAction(cashSeq, ctx, cash, cashErr) }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Наличные") },
        text = {
            Column(
                Modifier.pointerInput(busyShop.value) { if (busyShop.value != null) awaitPointerEventScope { cashSheetPressGuard() } },
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                val c = cash.value
                // With no data yet, the sheet shows the load error or a loading text. The retry
                // button appears only after an error.
                if (c == null) {
                    Text(cashErr.value ?: "Загружаем…")
                    if (cashErr.value != null) TextButton({ scope.launch { cashRetryReloadAction(cashSeq, ctx, cash, cashErr) } }) { Text("Повторить") }
                } else {
                    Text("На руках: ${Fmt.money(c.cashLeft)} · сегодня ${Fmt.money(c.cashToday)} · заказов ${c.orders}", fontWeight = FontWeight.Bold)
                    // The pending line appears only for a positive amount, so zero or negative
                    // values are hidden.
                    if (c.cashPending.signum() > 0) Text("Ждёт подтверждения: ${Fmt.money(c.cashPending)}", color = YM.muted)
                    c.shops.orEmpty().forEach { sh ->
                        Text("${sh.shop ?: "Заведение"}: ${Fmt.money(sh.left)}")
                        // handoverAmount gives null when there is nothing to hand over, and then
                        // the shop gets no button.
                        val amount = CourierActions.handoverAmount(sh.pending, sh.left)
                        if (amount != null && sh.shopId !in claimed.value)
                            // Every shop's button is disabled while any handover runs. The label
                            // changes only on the shop being sent.
                            BigButton(if (busyShop.value == sh.shopId) "Передаём…" else "Сдал ${Fmt.money(amount)}", Modifier.fillMaxWidth(),
                                enabled = busyShop.value == null, height = 48) { askHandover.value = sh to amount }
                    }
                }
                okText.value?.let { Text(it, color = YM.ok) }
                sheetErr.value?.let { Text(it, color = YM.danger) }
            }
        },
        confirmButton = { TextButton(onClose) { Text("Закрыть") } },
    )
    // The confirmation sits above the sheet. Confirming starts the handover and passes a cash
    // reload as the completion callback.
    askHandover.value?.let { (sh, amount) ->
        AlertDialog(
            onDismissRequest = CashSheetAskReset(askHandover),
            title = { Text("Передали ${Fmt.money(amount)} в «${sh.shop ?: "заведение"}»?") },
            confirmButton = {
                TextButton(CashSheetHandoverAction(sh, amount, askHandover, scope, busyShop, sheetErr, okText, onError,
                    { scope.launch { cashReloadAction(cashSeq, ctx, cash, cashErr) } }, claimed)) { Text("Передал") }
            },
            dismissButton = { TextButton(CashSheetAskReset(askHandover)) { Text("Отмена") } },
        )
    }
}
