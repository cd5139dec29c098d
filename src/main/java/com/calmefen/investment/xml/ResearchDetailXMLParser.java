/*
 * Parses one research detail document. Its root is "ResearchItem" and it contains "Module"
 * children. Each module becomes an XMLResearchItem that carries the list fields plus text, file
 * type and file link. The static tag constants hide the parent's fields of the same name; they do
 * not override them. Because of that, the inherited getDocStart and getItemStart still return
 * "Research" and "item", while readFeed and readEntry here use the new values directly.
 */
package com.calmefen.investment.xml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ResearchDetailXMLParser extends ResearchItemsXMLParser {
  protected static final String DOC_START = "ResearchItem";
  protected static final String ITEM_START = "Module";
  protected static final String ITEM_DESCRIPTION = "text";
  protected static final String ITEM_TYPE = "filetype";
  protected static final String ITEM_LINK = "filelink";

  /**
   * The parser must sit on the "ResearchItem" start tag, otherwise require throws
   * XmlPullParserException. The loop ends at that element's end tag, and skip consumes every
   * non-Module child as a whole.
   */
  protected List<XMLItem> readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
    List<XMLItem> entries = new ArrayList<>();
    parser.require(XmlPullParser.START_TAG, ns, DOC_START);
    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }
      String name = parser.getName();

      if (name.equals(ITEM_START)) {
        XMLResearchItem i = (XMLResearchItem)readEntry(parser);
        // Modules without an id element are dropped, so the returned list can be shorter than the
        // number of modules.
        if (i.getID() != null)
          entries.add(i);
      } else {
        skip(parser);
      }
    }
    return entries;
  }

  protected XMLItem readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
    // Positioned on a "Module" start tag. The id, title, timestamp, lang and author tag names are
    // inherited from ResearchItemsXMLParser.
    parser.require(XmlPullParser.START_TAG, ns, ITEM_START);

    String
        idNotation = null,
        title = null,
        author = null,
        timestamp = null,
        lang = null,
        desc = null,
        itemType = null,
        link = null;

    // Only direct children are examined, because skip consumes unrecognised elements with their
    // nested content. If a tag repeats, the last value wins, and absent tags leave null.
    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }

      String tagName = parser.getName();

      if (tagName.equals(ITEM_IDNOTATION)) {
        idNotation = readAttribute(parser, ITEM_IDNOTATION);

      } else if (tagName.equals(ITEM_TITLE)) {
        title = readAttribute(parser, ITEM_TITLE);

      } else if (tagName.equals(ITEM_TIMESTAMP)) {
        timestamp = readAttribute(parser, ITEM_TIMESTAMP);

      } else if (tagName.equals(ITEM_LANG)) {
        lang = readAttribute(parser, ITEM_LANG);

      } else if (tagName.equals(ITEM_AUTHOR)) {
        author = readAttribute(parser, ITEM_AUTHOR);

      } else if (tagName.equals(ITEM_DESCRIPTION)) {
        desc = readAttribute(parser, ITEM_DESCRIPTION);

      } else if (tagName.equals(ITEM_TYPE)) {
        itemType = readAttribute(parser, ITEM_TYPE);

      } else if (tagName.equals(ITEM_LINK)) {
        link = readAttribute(parser, ITEM_LINK);

      } else {
        skip(parser);
      }
    }

    // In this constructor call itemType comes before desc, which differs from the order the locals
    // are declared in.
    return new XMLResearchItem(idNotation, title, author, timestamp, lang, itemType, desc, link);
  }
}
