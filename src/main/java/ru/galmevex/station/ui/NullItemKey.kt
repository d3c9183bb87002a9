package ru.galmevex.station.ui

/** Тип содержимого по умолчанию: null для любого элемента. */
private val NullItemKey: (Any?) -> Int? = { _ -> null }
