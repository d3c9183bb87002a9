/*
 * Android-free thresholds: due enforces a 45 s gap between sends, acceptable and accuracyOk limit
 * fixes to 500 m only when fine permission is held, and better ranks accuracies.
 */
package ru.galmevex.station.core

/** Чистые правила геолокации смены, чтобы проверка не зависела от Android. */
object CourierGeoLogic {
    const val MIN_GAP_MS = 45_000L
    const val MAX_AGE_MS = 70_000L
    const val MAX_ACCURACY_M = 500f

    fun acceptable(fine: Boolean, hasAccuracy: Boolean, accuracyM: Float): Boolean = !fine || accuracyOk(hasAccuracy, accuracyM)

    fun better(curAcc: Float?, newAcc: Float?): Boolean = newAcc != null && (curAcc == null || newAcc < curAcc)

    fun accuracyOk(hasAccuracy: Boolean, accuracyM: Float): Boolean = !hasAccuracy || accuracyM <= MAX_ACCURACY_M

    /**
     * A now earlier than the last send also counts as due, so a stale stamp cannot block sending.
     */
    fun due(lastSentAtMs: Long, nowMs: Long): Boolean = lastSentAtMs <= 0L || nowMs - lastSentAtMs >= MIN_GAP_MS || nowMs < lastSentAtMs
}
