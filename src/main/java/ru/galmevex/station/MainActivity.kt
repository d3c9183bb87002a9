package ru.galmevex.station

import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import ru.galmevex.station.core.Prefs
import ru.galmevex.station.core.ShiftWatch
import ru.galmevex.station.net.Api
import ru.galmevex.station.ui.CourierScreen
import ru.galmevex.station.ui.KdsScreen
import ru.galmevex.station.ui.KioskScreen
import ru.galmevex.station.ui.PickerScreen
import ru.galmevex.station.ui.QueueScreen
import ru.galmevex.station.ui.LoginScreen

/** Куда вести по типу станции; неизвестный или пустой тип — на экран входа. */
fun routeFor(type: String?): Route = when (type?.trim()?.lowercase()) {
    "kitchen" -> Route.KITCHEN
    "bar" -> Route.BAR
    "kiosk" -> Route.KIOSK
    "picker" -> Route.PICKER
    "queue" -> Route.QUEUE
    else -> Route.LOGIN
}

/** Показывает экран текущего маршрута; сохранённая сессия открывает свой экран сразу. */
class MainActivity : androidx.activity.ComponentActivity() {
    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            var route by remember { mutableStateOf(startRoute()) }
            val scope = rememberCoroutineScope()
            // Выход станции: токен отзываем на сервере (ошибки не важны), сессию стираем.
            val stationOut = {
                Api.stationToken?.let { t -> scope.launch { Api.logoutWith(t) } }
                Api.stationToken = null; Prefs.clearStation(); route = Route.LOGIN
            }
            val courierOut = {
                Api.courierToken?.let { t -> scope.launch { Api.courierLogoutWith(t) } }
                Api.courierToken = null; Prefs.clearCourier(); route = Route.LOGIN
            }
            // Фоновая служба нужна рабочим ролям и курьеру; на экране входа её останавливаем.
            LaunchedEffect(route) {
                if (route == Route.LOGIN) ShiftWatch.stop(this@MainActivity) else ShiftWatch.start(this@MainActivity)
            }
            when (route) {
                Route.LOGIN -> LoginScreen(
                    onStationIn = { route = routeFor(Prefs.stationType) },
                    onCourierIn = { route = Route.COURIER },
                )
                Route.KITCHEN -> KdsScreen(isBar = false, onLogout = stationOut)
                Route.BAR -> KdsScreen(isBar = true, onLogout = stationOut)
                Route.KIOSK -> KioskScreen(onLogout = stationOut)
                Route.PICKER -> PickerScreen(onLogout = stationOut)
                Route.QUEUE -> QueueScreen(onLogout = stationOut)
                Route.COURIER -> CourierScreen(onLogout = courierOut)
            }
        }
    }

    // Служба смены молчит, пока экран станции на виду.
    override fun onResume() { super.onResume(); ShiftWatch.screenVisible = true }
    override fun onPause() { ShiftWatch.screenVisible = false; super.onPause() }

    private fun startRoute(): Route = when {
        Prefs.courierToken != null -> Route.COURIER
        Prefs.stationToken != null -> routeFor(Prefs.stationType)
        else -> Route.LOGIN
    }
}
