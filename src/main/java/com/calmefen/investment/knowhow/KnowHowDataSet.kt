package com.calmefen.investment.knowhow

/**
 * Class holding title, header and id arrays of a know how section
 */
class KnowHowDataSet(val titles: Array<String>, val header: Array<String?>, val id: Array<String>)
