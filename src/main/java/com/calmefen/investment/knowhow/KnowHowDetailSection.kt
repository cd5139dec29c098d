/*
 * Names the three know-how sections; each lowercased value keys the detail lookup.
 */
package com.calmefen.investment.knowhow

enum class KnowHowDetailSection(val value: String) {
    faq("FAQ"),
    glossary("Glossary"),
    tutorial("Tutorial")
}
