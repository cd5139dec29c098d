/*
 * Reads an RSS document into XMLRSSItem entries. readFeed checks the rss root and hands the
 * channel element to readChannel, which calls readEntry for each item child and skips other
 * channel content. readEntry keeps the title, link, pubDate, dc:creator and description text.
 * readFeed is overridden since the entries sit inside channel rather than directly under the root.
 */
package com.calmefen.investment.xml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RSSXMLParser extends ItemXMLParser {

    private static final String DOC_START = "rss";
    private static final String ITEM_START = "item";
    private static final String CHANNEL_START = "channel";

    private static final String ITEM_NAME = "title";
    private static final String ITEM_URL = "link";
    private static final String ITEM_TIMESTAMP = "pubDate";
    private static final String ITEM_AUTHOR = "dc:creator";
    private static final String ITEM_DESC = "description";

    @Override
    protected List<XMLItem> readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<XMLItem> entries = null;
        parser.require(XmlPullParser.START_TAG, ns, DOC_START);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // If the feed has several channel elements, only the last one's entries are returned;
            // with none, readFeed returns null rather than an empty list.
            if(name.equals(CHANNEL_START)) {
                entries = readChannel(parser);
            } else {
                skip(parser);
            }
        }
        return entries;
    }

    protected List<XMLItem> readChannel(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<XMLItem> entries = new ArrayList();
        // Called while positioned on the channel start tag, this loop returns when that channel's
        // end tag is reached.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Each item is parsed as it is met, so the returned list keeps document order.
            if(name.equals(ITEM_START)) {
                entries.add(readEntry(parser));
            } else {
                skip(parser);
            }
        }
        return entries;
    }

    @Override
    protected XMLItem readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, ITEM_START);
        String tagName;
        String name = null;
        String timestamp = null;
        String lang = null;
        String desc = null;
        String author = null;
        String url = null;


        // Runs until this item's end tag; unknown nested elements are consumed by skip.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            tagName = parser.getName();
            if(tagName.equals(ITEM_NAME)) {
                name = readAttribute(parser, ITEM_NAME);
            } else if(tagName.equals(ITEM_TIMESTAMP)) {
                timestamp = readAttribute(parser, ITEM_TIMESTAMP);
            } else if(tagName.equals(ITEM_AUTHOR)) {
                author = readAttribute(parser, ITEM_AUTHOR);
            } else if(tagName.equals(ITEM_DESC)) {
                desc = readAttribute(parser, ITEM_DESC);
            } else if(tagName.equals(ITEM_URL)) {
                url = readAttribute(parser, ITEM_URL);
            } else {
                skip(parser);
            }
        }

        // Arguments are title, author, pubDate, a language value, description and link; an absent
        // tag leaves its argument null.
        return new XMLRSSItem(name, author, timestamp, lang, desc, url);
    }
}
