/*
 * Lists funds for one underlying currency. It builds the list URL with EBUtils and resolves each
 * row through idAndUrlExtended, which prefers the ISIN over the notation id.
 */
package com.calmefen.investment.product

import com.calmefen.investment.util.EBUtils

class UnderlyingCurrenciesListFragment : UnderlyingNamesListFragment() {

    /**
     * The first item type is used as the numeric type id, so itemTypes must be non-empty and its
     * first entry must parse as an Int, or toInt throws; block size and sort come from EBUtils
     * defaults.
     */
    override fun getItemListUrl(underlying: String?) = EBUtils.getFundByCurrencyURL(itemTypes[0].toInt(),
                                                                                    -1,
                                                                                    null,
                                                                                    underlying,
                                                                                    EBUtils.getDefaultBlocksize(),
                                                                                    0,
                                                                                    EBUtils.getDefaultSortFilter(),
                                                                                    EBUtils.getDefaultSortDirection())

    /**
     * typeID is ignored; the row key is the ISIN, or the notation id when the ISIN is null or
     * empty.
     */
    override fun getIdAndUrl(typeID: String?, ISIN: String?, idNotation: String?): Pair<String, String> = idAndUrlExtended(ISIN, idNotation)
}
