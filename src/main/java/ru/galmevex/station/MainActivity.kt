package ru.galmevex.station

/** Куда вести по типу станции; неизвестный или пустой тип — на экран входа. */
fun routeFor(type: String?): Route = when (type?.trim()?.lowercase()) {
    "kitchen" -> Route.KITCHEN
    "bar" -> Route.BAR
    "kiosk" -> Route.KIOSK
    "picker" -> Route.PICKER
    "queue" -> Route.QUEUE
    else -> Route.LOGIN
}
