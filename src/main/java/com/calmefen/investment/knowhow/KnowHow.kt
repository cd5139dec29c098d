/*
 * Builds the bonds section of the know-how module as three parallel arrays of titles, headers and
 * IDs. A fixed list of triples is filtered by the current language and split into arrays that keep
 * the list's order. The title resource IDs are then resolved to strings.
 */
@file:JvmName("KnowHow")

package com.calmefen.investment.knowhow

import com.calmefen.investment.R
import com.calmefen.investment.util.EBUtils

/**
 * Topics list for each section of the know how module and indexes for these topics.
 */

const val KNOW_HOW_BUNDLE_TITLES = "titles"

const val KNOW_HOW_BUNDLE_IDS = "ids"

const val KNOW_HOW_BUNDLE_HEADERS = "headers"

/**
 * Each triple holds a title string resource, a header (null for every bond topic) and a topic ID.
 */
private fun getKnowHowBondsData(): List<Triple<Int,String?, String>> = listOf(
        Triple(R.string.tutorial_bonds2, null, "bonds2"),
        Triple(R.string.tutorial_bonds3, null,"bonds3"),
        Triple(R.string.tutorial_bonds4, null, "bonds4"),
        Triple(R.string.tutorial_bonds6, null, "bonds6"),
        Triple(R.string.tutorial_bonds9, null, "bonds9"),
        Triple(R.string.tutorial_bonds12, null,"bonds12")
)

private fun mapKnowHowItem(tripleData: Triple<Int, String?, String>): KnowHowItem {
    val (title, header, id) = tripleData
    return KnowHowItem(EBUtils.getStringFromResource(title), header, id)
}

private fun mapKnowHowDataSet(dataSet: Triple<Array<Int>, Array<String?>, Array<String>>): KnowHowDataSet {
    val (titles, headers, ids) = dataSet
    return KnowHowDataSet(
            titles = titles.map { EBUtils.getStringFromResource(it) }.toTypedArray(),
            header = headers,
            id = ids)
}

private fun knowHowBondsFilter(data: Triple<Int, String?, String>): Boolean {
    val (_, _, id) = data
    // With the six IDs listed above, only bonds4 matches either language's exclusion set, so both
    // paths yield bonds2, bonds3, bonds6, bonds9 and bonds12.
    return if (EBUtils.getLanguage() == "en") {
        !arrayOf("bonds4", "bonds8").contains(id)
    }
    else
        !arrayOf("bonds4", "bonds7", "bonds8", "bonds10", "bonds11", "bonds13", "bonds14").contains(id)
}

fun getKnowHowBondsDataSet(): KnowHowDataSet {
    val files = getKnowHowBondsData()
    val filteredKnowhowBondsFiles = files.filter { knowHowBondsFilter(it) }
    return mapKnowHowDataSet(filteredKnowhowBondsFiles.splitToArrays())
}

/**
 * Reified type parameters let toTypedArray build typed arrays; the three arrays share one index
 * per topic.
 */
private inline fun <reified A, reified B, reified C> Iterable<Triple<A, B, C>>.splitToArrays() =
        Triple(map { it.first }.toTypedArray(), map { it.second }.toTypedArray(), map { it.third }.toTypedArray())
