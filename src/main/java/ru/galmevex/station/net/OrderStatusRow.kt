package ru.galmevex.station.net

/** Строка статуса заказа. */
class OrderStatusRow(val id: Int, val status: String, val paymentStatus: String?)
