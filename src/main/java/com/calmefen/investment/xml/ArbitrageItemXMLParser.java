/*
 * Turns one arbitrage element of an arbitrage_list document into an ArbitrageItem. readEntry walks
 * the element's children, keeps the text of six known tags and skips the rest, then joins the
 * separate date and time parts into one timestamp. The root and entry tag names are supplied to
 * the shared parsing code through the two getters.
 */
package com.calmefen.investment.xml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ArbitrageItemXMLParser extends ItemXMLParser {
    private static final String DOC_START = "arbitrage_list";
    private static final String ITEM_START = "arbitrage";

    private static final String ITEM_ID = "id_notation";
    private static final String ITEM_NAME = "stock_exchange_of_listing";
    private static final String ITEM_PRICE = "price";
    private static final String ITEM_TIMESTAMP = "date";
    private static final String ITEM_TIMESTAMP2 = "price-timestamp";
    private static final String ITEM_CURRENCY = "currency";

    @Override
    protected ArbitrageItem readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, ITEM_START);
        String itemID = null;
        String name = null;
        String price = null;
        String timestamp = null;
        String timestamp2 = null;
        String currency = null;

        // Loops until the end tag of this arbitrage element; unknown nested elements are consumed
        // whole by skip, so any END_TAG seen here is the item's own.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tagName = parser.getName();
            if (tagName.equals(ITEM_ID)) {
                itemID = readAttribute(parser, ITEM_ID);
            } else if (tagName.equals(ITEM_NAME)) {
                name = readAttribute(parser, ITEM_NAME);
            } else if (tagName.equals(ITEM_PRICE)) {
                price = readAttribute(parser, ITEM_PRICE);
            } else if (tagName.equals(ITEM_TIMESTAMP)) {
                timestamp = readAttribute(parser, ITEM_TIMESTAMP);
            } else if (tagName.equals(ITEM_TIMESTAMP2)) {
                timestamp2 = readAttribute(parser, ITEM_TIMESTAMP2);
            } else if (tagName.equals(ITEM_CURRENCY)) {
                currency = readAttribute(parser, ITEM_CURRENCY);
            } else {
                skip(parser);
            }
        }
        // Builds date + T + time + Z, so a date d and a price-timestamp t give dTtZ; a missing tag
        // contributes the text null, as Java string concatenation does.
        timestamp = timestamp +"T" +timestamp2 +"Z";
        return new ArbitrageItem(itemID, name, timestamp, price, currency);
    }

    @Override protected String getDocStart() { return DOC_START; }

    @Override
    protected String getItemStart() { return ITEM_START; }
}
