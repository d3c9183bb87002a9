/*
 * Runs a timed auto-scroll of a lazy list. The public entry ties the loop to the owner's
 * lifecycle, so it runs only while STARTED. Every 4 seconds the private loop reads the current
 * layout and jumps forward by one screen, wrapping back to the top after the end.
 */
package ru.galmevex.station.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Листает список, только пока на экране видны не все номера; если видно всё,
 * цикл просто ждёт следующей проверки.
 */
private suspend fun CoroutineScope.autoScroll(listState: LazyListState) {
    delay(4000)
    while (true) {
        val info = listState.layoutInfo
        val total = info.totalItemsCount
        // For example, with 12 items and indices 3–7 visible it scrolls to 7, and once index 11 is
        // visible it scrolls back to 0.
        if (total != 0 && info.visibleItemsInfo.size < total) {
            val last = info.visibleItemsInfo.lastOrNull()?.index ?: 0
            // последний видимый пункт становится первым; дошли до конца — обратно в начало
            if (last >= total - 1) listState.animateScrollToItem(0)
            else listState.animateScrollToItem(last)
        }
        delay(4000)
    }
}

/**
 * Листает очередь, пока владелец в состоянии STARTED; при каждом возврате
 * в это состояние цикл начинается заново.
 */
internal suspend fun autoScrollWhileStarted(
    scrollOwner: LifecycleOwner,
    listState: LazyListState,
) {
    scrollOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
        autoScroll(listState)
    }
}
