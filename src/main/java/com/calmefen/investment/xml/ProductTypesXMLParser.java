/*
 * Reads MarketItem entries of a MarketItems document, keeping only each item's name and id
 * children and skipping all other content.
 */
package com.calmefen.investment.xml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ProductTypesXMLParser extends ItemXMLParser {
    private static final String ITEM_START = "MarketItem";
    private static final String ITEM_NAME = "name";
    private static final String DOC_START = "MarketItems";
    private static final String ITEM_ID = "id";

    @Override
    protected XMLItem readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, ITEM_START);
        String name = null;
        String id = null;

        // Ends at this MarketItem's end tag; unknown nested elements are consumed by skip.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tagName = parser.getName();
            if(tagName.equals(ITEM_NAME)) {
                name = readAttribute(parser, ITEM_NAME);
            } else if(tagName.equals(ITEM_ID)) {
                id = readAttribute(parser, ITEM_ID);
            } else {
                skip(parser);
            }
        }
        // The id goes into the constructor's second slot, which OverviewItemXMLParser fills with
        // id_notation, while the ISIN, price, diff and timestamp slots stay null; a missing name
        // or id is null too.
        return new XMLItem(null, id, name, null, null, null);
    }

    @Override
    protected String getDocStart() {
        return DOC_START;
    }

    @Override
    protected String getItemStart() {
        return ITEM_START;
    }
}
