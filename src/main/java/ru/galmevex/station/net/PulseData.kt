package ru.galmevex.station.net

/** Ответ с пульсом. */
internal class PulseData { var pulse: String? = null }
