/*
 * Picks a row's key and list URL, using the ISIN when present, else the notation id.
 */
package com.calmefen.investment.product

fun UnderlyingNamesListFragment.idAndUrlExtended(ISIN: String?, idNotation: String?): Pair<String, String> = if (ISIN.isNullOrEmpty()) {
    // When the ISIN is null or empty, idNotation must not be null, or !! throws.
    val itemListUrl = getItemListUrl(idNotation!!)
    Pair(idNotation, itemListUrl)
} else {
    val itemListUrl = getItemListUrl(ISIN)
    Pair(ISIN, itemListUrl)
}
