/*
 * Parses a video feed with an XML pull parser into a list of YoutubeXMLItem objects. readFeed
 * walks the children of the feed root and hands each entry element to readEntry. readEntry fills
 * the title and publish time, and passes the media group to parseMediaInfo for the video id,
 * description and thumbnail URLs. Elements that are not recognized at any level are handed to the
 * inherited skip.
 */
package com.calmefen.investment.xml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class YoutubeXMLParser extends ItemXMLParser {
	private static final String DOC_START = "feed";
	private static final String ITEM_START = "entry";
	protected static final String ITEM_NAME = "title";
	protected static final String ITEM_PUBDATE = "published";
	protected static final String ITEM_MEDIAINFO = "media:group";
	protected static final String ITEM_VIDEOID = "yt:videoid";
	protected static final String ITEM_THUMBNAIL = "media:thumbnail";
	protected static final String ITEM_DESC = "media:description";
	protected static final String ITEM_THUMBNAIL_URL = "url";



    @Override
    protected List<XMLItem> readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<XMLItem> entries = new ArrayList<XMLItem>();
        parser.require(XmlPullParser.START_TAG, ns, DOC_START);
        // Each loop here stops at the first END_TAG seen at its own level. Every branch must
        // therefore leave the parser on the end tag of the child it handled; otherwise that
        // child's end tag would end this loop early and drop later entries.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Starts by looking for the entry tag
            if (name.equals(ITEM_START)) {
                // Entries are added in document order, one item per entry element.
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
        // A new item is made for each entry; any field whose element is absent is left as the
        // item's default.
        YoutubeXMLItem i = new YoutubeXMLItem();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tagName = parser.getName();
            if (tagName.equals(ITEM_NAME)) {
                String title = readAttribute(parser, ITEM_NAME);
                i.setYoutubeTitle(title);
            } else if (tagName.equals(ITEM_PUBDATE)) {
                String pubStamp = readAttribute(parser, ITEM_PUBDATE);
                i.setTimestamp(pubStamp);
            } else if (tagName.equals(ITEM_MEDIAINFO)) {
                // parseMediaInfo fills in and returns the same item it was given, so this
                // reassignment keeps the reference unchanged.
                i = parseMediaInfo(parser, i);
            } else {
                skip(parser);
            }
        }
        return i;
    }

    protected YoutubeXMLItem parseMediaInfo(XmlPullParser parser, YoutubeXMLItem i) throws XmlPullParserException,
            IOException {
        parser.require(XmlPullParser.START_TAG, ns, ITEM_MEDIAINFO);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tagName = parser.getName();
            if (tagName.equals(ITEM_VIDEOID)) {
                String ytid = readAttribute(parser, ITEM_VIDEOID);
                i.setYoutubeID(ytid);
            } else if (tagName.equals(ITEM_DESC)) {
                String desc = readAttribute(parser, ITEM_DESC);
                i.setYoutubeDescription(desc);
            } else if (tagName.equals(ITEM_THUMBNAIL)) {
                String thumburl = parser.getAttributeValue(null, ITEM_THUMBNAIL_URL);
                // For example, a URL ending in "/default.jpg" becomes the small thumbnail and one
                // ending in "/hqdefault.jpg" becomes the big one. "/hqdefault.jpg" does not match
                // the first test because the character before "default" is 'q'. Thumbnails of
                // other sizes are ignored.
                if (thumburl.contains("/default.jpg")) {
                    i.setYoutubeThumbnailURL(thumburl);
                } else if (thumburl.contains("/hqdefault.jpg")) {
                    i.setYoutubeThumbnailBigURL(thumburl);
                }
                // The returned value is discarded, because the URL was already taken from the
                // attribute above.
                readAttribute(parser, ITEM_THUMBNAIL);
            } else {
                skip(parser);
            }
        }
        return i;
    }
}
