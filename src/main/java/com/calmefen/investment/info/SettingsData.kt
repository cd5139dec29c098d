/*
 * Supplies the ordered settings section keys, dropping one key outside the AT build.
 */
package com.calmefen.investment.info

import com.calmefen.investment.util.EBUtils

fun getSettingsData() = sequenceOf("markets", "indices_and_stocks", "currencies", "commodities",
        "money_market", "fixed_income", "watchlist", "products", "research", "know_how")

fun SettingsFragment.getSettingsItems() = getSettingsData()
        .filterNot { !EBUtils.isBuildVersionAT() and (it == "fixed_income") }
        .toList()
        .toTypedArray()
