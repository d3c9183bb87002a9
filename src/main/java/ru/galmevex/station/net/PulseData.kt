package ru.galmevex.station.net

/** Ответ с пульсом. */
class PulseData { var pulse: String? = null }
