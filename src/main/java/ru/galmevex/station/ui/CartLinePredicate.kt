/*
 * Matches a cart line when its product id is in removed or its uid is in modLines.
 */
package ru.galmevex.station.ui

internal class CartLinePredicate(
    private val removed: Set<Int>,
    private val modLines: Set<Long>,
) : Function1<CartLine, Boolean> {
    override operator fun invoke(it: CartLine) = removed.contains(it.productId) || modLines.contains(it.uid)
}
