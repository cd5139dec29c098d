package com.calmefen.investment.xml;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pull parser for the item lists of the data feed: a root element (getDocStart) whose item
 * children (getItemStart) each become one XMLItem; other children are skipped. Subclasses name
 * their own root and item elements and read their own entries; the helpers below do the element
 * handling they share.
 */
public class ItemXMLParser {
    /**
     * No namespaces: the parser runs without namespace processing, so prefixed names such as
     * "dc:creator" are matched as they are written.
     */
    protected static final String ns = null;

    private static final String DOC_START = "Items";
    private static final String ITEM_START = "Item";

    private static final String ITEM_ISIN = "isin";
    private static final String ITEM_IDNOTATION = "id_notation";
    private static final String ITEM_NAME = "name";
    private static final String ITEM_PRICE = "price";
    private static final String ITEM_DIFF = "diff";
    private static final String ITEM_TIMESTAMP = "timestamp";

    /**
     * Item type code given to the items parsed next (the list's search type code).
     */
    protected int itemTypeCode;

    public void setItemType(int code) {
        itemTypeCode = code;
    }

    /**
     * Parses a whole document. The stream is closed afterwards.
     */
    public List<XMLItem> parse(InputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            // moves to the root element
            parser.nextTag();
            return readFeed(parser);
        } finally {
            in.close();
        }
    }

    /**
     * Reads the root element: every getItemStart child becomes an entry, in document order.
     */
    protected List<XMLItem> readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<XMLItem> entries = new ArrayList<XMLItem>();
        parser.require(XmlPullParser.START_TAG, ns, getDocStart());
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals(getItemStart())) {
                entries.add(readEntry(parser));
            } else {
                skip(parser);
            }
        }
        return entries;
    }

    /**
     * Reads one item element with the plain item fields isin, id_notation, name, price, diff and
     * timestamp; missing fields stay null, other children are skipped.
     */
    protected XMLItem readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, getItemStart());
        String isin = null;
        String idNotation = null;
        String name = null;
        String price = null;
        String diff = null;
        String timestamp = null;

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tagName = parser.getName();
            if (tagName.equals(ITEM_ISIN)) {
                isin = readAttribute(parser, ITEM_ISIN);
            } else if (tagName.equals(ITEM_IDNOTATION)) {
                idNotation = readAttribute(parser, ITEM_IDNOTATION);
            } else if (tagName.equals(ITEM_NAME)) {
                name = readAttribute(parser, ITEM_NAME);
            } else if (tagName.equals(ITEM_PRICE)) {
                price = readAttribute(parser, ITEM_PRICE);
            } else if (tagName.equals(ITEM_DIFF)) {
                diff = readAttribute(parser, ITEM_DIFF);
            } else if (tagName.equals(ITEM_TIMESTAMP)) {
                timestamp = readAttribute(parser, ITEM_TIMESTAMP);
            } else {
                skip(parser);
            }
        }
        XMLItem i = new XMLItem(isin, idNotation, name, price, diff, timestamp);
        i.setItemType(itemTypeCode);
        return i;
    }

    /**
     * Reads the text of the element tag the parser is on, and leaves the parser on its end tag.
     * Attributes of the element must be read before, while the parser is on the start tag. An
     * element without text gives "".
     */
    protected String readAttribute(XmlPullParser parser, String tag) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, tag);
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, ns, tag);
        return result;
    }

    /**
     * Returns the value of the attribute of the current start tag, or null if it has none.
     */
    protected String readAttributeValue(XmlPullParser parser, String attribute) {
        return parser.getAttributeValue(ns, attribute);
    }

    /**
     * Skips the element the parser is on, with everything inside it, and leaves the parser on its
     * end tag.
     */
    protected void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * Name of the root element.
     */
    protected String getDocStart() {
        return DOC_START;
    }

    /**
     * Name of an item element.
     */
    protected String getItemStart() {
        return ITEM_START;
    }
}
