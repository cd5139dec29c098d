/*
 * Holds a know-how entry's title, optional header and id.
 */
package com.calmefen.investment.knowhow

data class KnowHowItem (
        val title: String,
        val header: String?,
        val id: String
)
