/*
 * Small helpers for searching iterables and sequences and for cutting sequences short.
 */
package com.calmefen.investment.extensions

/**
 *  Find the same item in Iterable param
 */
fun <V : Any> Iterable<V>?.findOrNull(item: V): V? {
    return this?.firstOrNull { item == it }
}

/**
 * Gives the zero-based position of the first match, or null if nothing matches, and stops reading
 * the sequence at the match.
 */
inline fun <T> Sequence<T>.indexOfFirstOrNull(predicate: (T) -> Boolean): Int? {
    var index = 0
    for (item in this) {
        if (predicate(item))
            return index
        index++
    }
    return null
}

fun <T, R> Sequence<T>.takeWhileMap(map: (T) -> R, predicate: (R) -> Boolean): Sequence<T> {
    return this.takeWhile {
        predicate(map(it))
    }
}

/**
 * Stops at the first null, so [1, null, 2] yields [1]. filterNotNull only narrows the element
 * type.
 */
fun <T : Any> Sequence<T?>.takeWhileNotNull(): Sequence<T> {
    return this.takeWhile {
        it != null
    }.filterNotNull()
}
