/*
 * Reads one MarketItem element of a MarketItems overview document into an XMLItem. readEntry walks
 * the item's child elements, keeps the text of the recognised tags in locals and skips everything
 * else. It then builds the XMLItem from six of them through its constructor and sets the rest,
 * plus the type code given to the parser, through setters. Tags that are absent leave their fields
 * null.
 */
package com.calmefen.investment.xml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class OverviewItemXMLParser extends ItemXMLParser {
    private static final String ITEM_START = "MarketItem";
    private static final String DOC_START = "MarketItems";

    /**
     * Element names expected among a MarketItem's children; several pairs feed a single field, as
     * readEntry shows.
     */
    private static final String ITEM_ISIN = "isin";
    private static final String ITEM_IDNOTATION = "id_notation";
    private static final String ITEM_NAME = "name";
    private static final String ITEM_PRICE = "currentprice";
    private static final String ITEM_MID = "currentmid";
    private static final String ITEM_DIFF = "pchange";
    private static final String ITEM_TIMESTAMP = "datetime";

    private static final String ITEM_ID = "id";
    private static final String ITEM_TYPE_NAME = "type";
    private static final String ITEM_TIMESTAMP2 = "timestamp";
    private static final String ITEM_BID = "currentbid";
    private static final String ITEM_ASK = "currentask";

    private static final String ITEM_SYMBOL = "symbol";
    private static final String ITEM_DISPLAY_COUNTRY = "display_country";
    private static final String ITEM_CURRENCY_UNIT = "currency_unit";

    private static final String ITEM_MIN_YIELD = "minyield";
    private static final String ITEM_UPPER_RATE = "upperrate";

    @Override
    protected XMLItem readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, ITEM_START);

        String ISIN = null;
        String itemID = null;
        String idNotation = null;
        String name = null;
        String price = null;
        String diff = null;
        String timestamp = null;
        String bid = null;
        String bidName = null;
        String ask = null;
        String askName = null;
        String symbol = null;
        String displayCountry = null;
        String currencyUnit = null;
        String minYield = null;
        String upperRate = null;
        String itemTypeName = null;

        // Loops until this MarketItem's own end tag; unknown nested elements are consumed whole by
        // skip, so their end tags never end the loop early.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tagName = parser.getName();
            if(tagName.equals(ITEM_ID)) {
                itemID = readAttribute(parser, ITEM_ID);
            } else if(tagName.equals(ITEM_TYPE_NAME)) {
                itemTypeName = readAttribute(parser, ITEM_TYPE_NAME);
            } else if(tagName.equals(ITEM_NAME)) {
                name = readAttribute(parser, ITEM_NAME);
            } else if(tagName.equals(ITEM_ISIN)) {
                ISIN = readAttribute(parser, ITEM_ISIN);
            } else if(tagName.equals(ITEM_IDNOTATION)) {
                idNotation = readAttribute(parser, ITEM_IDNOTATION);
            } else if(tagName.equals(ITEM_PRICE)) {
                price = readAttribute(parser, ITEM_PRICE);
            } else if(tagName.equals(ITEM_MID)) {
                price = readAttribute(parser, ITEM_MID);
            } else if(tagName.equals(ITEM_DIFF)) {
                diff = readAttribute(parser, ITEM_DIFF);
            } else if(tagName.equals(ITEM_TIMESTAMP)) {
                timestamp = readAttribute(parser, ITEM_TIMESTAMP);
            } else if(tagName.equals(ITEM_TIMESTAMP2)) {
                timestamp = readAttribute(parser, ITEM_TIMESTAMP2);
            } else if(tagName.equals(ITEM_BID)) {
                //special case - name attribute
                bidName = readAttributeValue(parser, "name");
                // The name attribute is read first because XmlPullParser exposes attributes only
                // while positioned on the start tag, before readAttribute handles the element.
                bid = readAttribute(parser, ITEM_BID);
            } else if(tagName.equals(ITEM_ASK)) {
                //special case - name attribute
                askName = readAttributeValue(parser, "name");
                // Same order as for currentbid: the attribute first, then the element's text.
                ask = readAttribute(parser, ITEM_ASK);
            } else if(tagName.equals(ITEM_SYMBOL)) {
                symbol = readAttribute(parser, ITEM_SYMBOL);
            } else if(tagName.equals(ITEM_DISPLAY_COUNTRY)) {
                displayCountry = readAttribute(parser, ITEM_DISPLAY_COUNTRY);
            } else if(tagName.equals(ITEM_CURRENCY_UNIT)) {
                currencyUnit = readAttribute(parser, ITEM_CURRENCY_UNIT);
            } else if(tagName.equals(ITEM_MIN_YIELD)) {
                minYield = readAttribute(parser, ITEM_MIN_YIELD);
            } else if(tagName.equals(ITEM_UPPER_RATE)) {
                upperRate = readAttribute(parser, ITEM_UPPER_RATE);
            } else {
                skip(parser);
            }
        }

        // Constructor slots are ISIN, id_notation, name, price, diff and timestamp;
        // ProductTypesXMLParser fills the same slots by position.
        XMLItem i = new XMLItem(ISIN, idNotation, name, price, diff, timestamp);

        // itemTypeCode is whatever was last set on this parser, so every item read in one parse
        // shares it.
        i.setItemType(itemTypeCode);
        i.setItemID(itemID);
        i.setBid(bid);
        i.setAsk(ask);
        i.setBidName(bidName);
        i.setAskName(askName);
        i.setSymbol(symbol);
        i.setDisplayCountry(displayCountry);
        i.setCurrencyUnit(currencyUnit);
        i.setMinYield(minYield);
        i.setUpperRate(upperRate);
        i.setItemTypeName(itemTypeName);

        return i;
    }

    /**
     * Root and entry tag names supplied to the shared parsing code.
     */
    @Override protected String getDocStart() { return DOC_START; }

    @Override
    protected String getItemStart() { return ITEM_START; }
}
