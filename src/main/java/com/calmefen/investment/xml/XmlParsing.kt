/*
 * Reads underlying details from an XMLDetailItem's XML into display items. getUnderlyings joins
 * basket and underlying names into one text item. The reverse-convertible and express-bond readers
 * turn each item of their module into a block of label/value rows, drop rows with neither label
 * nor value, and add line breaks to block ends when there is more than one block.
 * hasMultipleUnderlyings reports whether either module exists, and isTradeNow reads a 0/1 flag.
 */
@file:JvmName("XmlParsing")
package com.calmefen.investment.xml

import com.calmefen.investment.Investment
import com.calmefen.investment.R
import com.calmefen.investment.extensions.*

fun XMLDetailItem.getUnderlyings(): XMLDetailItem.DisplayItem {
    // basePath ends in a slash, so the joined paths contain '//' before the element name, which
    // matches that element at any depth under underlyings.
    val basePath         = "/$DOC_ROOT_TAG/Module[@name='t_526']/underlyings/"
    val basketXpath      = "$basePath/bon_name_underlying"
    val underlyingsXpath = "$basePath/underlying/name"

    // Basket nodes are listed before underlying names; addBasketNewLine relies on that order.
    val allNotes   = xmlNode.allTextNodes(basketXpath) + xmlNode.allTextNodes(underlyingsXpath)
    // For ["B", "A", "C"], the result is "B\n\nA\nC": a blank line after the first entry. A single
    // entry is left as is.
    val parsedList = addBasketNewLine(allNotes.toList()).joinToString("\n")

    // The label comes from a string resource through the application context.
    return DisplayItem(Investment.getAppContext().string(R.string.GCM_Sort_underlying), parsedList)
}

// Puts an extra line break after the first entry (the basket name) when there are several entries
private fun addBasketNewLine(items: List<String>): List<String>
        = if (items.size > 1) { items.mapIndexed { index, s -> if (index == 0) s + "\n" else s } } else items


fun XMLDetailItem.getUnderlyingsRevConvertible(underlyingsName: String): List<XMLDetailItem.DisplayItem> {
    // '//item' matches item elements at any depth inside the module, in document order.
    val underlyingsXpath = "/$DOC_ROOT_TAG/Module[@name='$REV_CONVERT_UNDERLYINGS_MODULE_TAG']//item"
    val parsedNodes = xmlNode.allNodes(underlyingsXpath)
            .asSequence()
            .map {
                arrayListOf<XMLDetailItem.DisplayItem>().apply {
                    val underlyingNodeName = getDisplayItemFromNode(it, "underlyingname")
                    // The caller's label replaces the one read from the node for each block's
                    // first row.
                    underlyingNodeName.name = underlyingsName

                    add(underlyingNodeName)
                    addDisplayItem(this, it, "str_price-underlying", "currency")
                    addDisplayItem(this, it, "date")
                    addDisplayItem(this, it, "str_strike", "currency")
                    addDisplayItem(this, it, "str_barrier-abs", "currency")
                    addDisplayItem(this, it, "str_barrier-distance-pct")
                    addConstantDisplayItem(this, "__SPACER__", "__SPACER__")
                }.filterNot {
                    // A row is dropped only when both its name and its value are null or empty.
                    it.name.isNullOrEmpty() && it.value.isNullOrEmpty()
                }
            }.filterNot { it.isEmpty() }
            .toList()
    // flatten joins the blocks into one list in document order.
    return addDisplayItemNewLine(parsedNodes).flatten()
}

fun XMLDetailItem.getUnderlyingsExpressBonds(underlyingsName: String): List<XMLDetailItem.DisplayItem> {
    // Same block layout as the reverse-convertible reader, but it reads coupon and redemption
    // barrier fields from the express-bond module.
    val underlyingsXpath = "/$DOC_ROOT_TAG/Module[@name='$EXPRESS_BONDS_UNDERLYINGS_MODULE_TAG']//item"
    val parsedNodes = xmlNode.allNodes(underlyingsXpath)
            .asSequence()
            .map {
                arrayListOf<XMLDetailItem.DisplayItem>().apply {
                    val underlyingNodeName = getDisplayItemFromNode(it, "underlyingname")
                    underlyingNodeName.name = underlyingsName

                    add(underlyingNodeName)
                    addDisplayItem(this, it, "str_price-underlying", "currency")
                    addDisplayItem(this, it, "date")
                    addDisplayItem(this, it, "str_coupon-barrier", "currency")
                    addDisplayItem(this, it, "str_redemption-barrier", "currency")
                    addDisplayItem(this, it, "str_redemption-barrier-distance-pct")
                    addDisplayItem(this, it, "str_final-redemption-barrier", "currency")
                    addDisplayItem(this, it, "str_final-redemption-barrier-distance-pct")
                    addConstantDisplayItem(this, "__SPACER__", "__SPACER__")
                }.filterNot {
                    it.name.isNullOrEmpty() && it.value.isNullOrEmpty()
                }
            }.filterNot { it.isEmpty() }
            .toList()
    return addDisplayItemNewLine(parsedNodes).flatten()
}

/**
 * Either module being present is enough to return true.
 */
fun XMLDetailItem.hasMultipleUnderlyings(): Boolean = xmlNode.elementExists("Module[@name='$REV_CONVERT_UNDERLYINGS_MODULE_TAG']")
                                                        || xmlNode.elementExists("Module[@name='$EXPRESS_BONDS_UNDERLYINGS_MODULE_TAG']")

// Ends every underlying block with a line break when there are several blocks
private fun addDisplayItemNewLine(items: List<List<XMLDetailItem.DisplayItem>>): List<List<XMLDetailItem.DisplayItem>> {
    // With zero or one block nothing changes; last() needs non-empty blocks, which both callers
    // ensure by filtering out empty ones.
    if (items.size > 1) {
        // The result of append is not used, so the line break has to take effect on the item
        // itself.
        items.forEach { list -> list.last().append("\n") }
    }
    return items
}

/**
 * A missing or non-numeric flag gives false; numbers are clamped to 0..1, so 5 counts as 1 (true)
 * and -3 as 0 (false).
 */
fun XMLDetailItem.isTradeNow(): Boolean = xmlNode.textOrNull("//$TRADE_NOW_TAG")?.toIntOrNull()?.coerceIn(0..1) == 1

/**
 * Root element at the start of every absolute XPath here.
 */
private const val DOC_ROOT_TAG                         = "MarketItem"

private const val REV_CONVERT_UNDERLYINGS_MODULE_TAG   = "t_566"
private const val EXPRESS_BONDS_UNDERLYINGS_MODULE_TAG = "t_567"

private const val TRADE_NOW_NAME_VAL                   = "Trade now"
private const val TRADE_NOW_TAG                        = "str_trade-now"

private const val UNDERLYINGS_NAME_VAL                 = "Name"
