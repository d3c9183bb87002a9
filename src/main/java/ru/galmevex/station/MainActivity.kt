package ru.galmevex.station

import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import ru.galmevex.station.core.Prefs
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
            val toLogin = { route = Route.LOGIN }
            when (route) {
                Route.LOGIN -> LoginScreen(
                    onStationIn = { route = routeFor(Prefs.stationType) },
                    onCourierIn = { route = Route.COURIER },
                )
                else -> LoginScreen(onStationIn = { route = routeFor(Prefs.stationType) }, onCourierIn = { route = Route.COURIER })
            }
        }
    }

    private fun startRoute(): Route = when {
        Prefs.courierToken != null -> Route.COURIER
        Prefs.stationToken != null -> routeFor(Prefs.stationType)
        else -> Route.LOGIN
    }
}
