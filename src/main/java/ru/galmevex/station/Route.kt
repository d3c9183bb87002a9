/*
 * Lists every screen a station can be sent to, including courier.
 */
package ru.galmevex.station

enum class Route { LOGIN, KITCHEN, BAR, KIOSK, PICKER, QUEUE, COURIER }
