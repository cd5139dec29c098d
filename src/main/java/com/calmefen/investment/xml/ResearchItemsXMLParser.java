/*
 * Describes the research list feed to ItemXMLParser: "Research" as root and "item" as entry tag,
 * reported through getDocStart and getItemStart. readEntry turns each item element into an
 * XMLResearchItem with id, title, author, timestamp and language. The constants are protected so
 * that ResearchDetailXMLParser can reuse the child tag names.
 */
package com.calmefen.investment.xml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ResearchItemsXMLParser extends ItemXMLParser {

  protected static final String DOC_START = "Research";
  protected static final String ITEM_START = "item";
  protected static final String ITEM_IDNOTATION = "id";
  protected static final String ITEM_TITLE = "title";
  protected static final String ITEM_AUTHOR = "author";
  protected static final String ITEM_TIMESTAMP = "timestamp";
  protected static final String ITEM_LANG = "lang";

  protected XMLItem readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
    // Precondition: the parser is on an "item" start tag, otherwise require throws.
    parser.require(XmlPullParser.START_TAG, ns, ITEM_START);

    String
        idNotation = null,
        title = null,
        author = null,
        timestamp = null,
        lang = null;

    // The loop ends at the item's own end tag because skip consumes each unrecognised child with
    // all its descendants. Without that, a nested end tag would stop the loop early. Missing
    // fields stay null, and a repeated tag keeps its last value.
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

      } else {
        skip(parser);
      }
    }

    return new XMLResearchItem(idNotation, title, author, timestamp, lang);
  }

  @Override
  protected String getDocStart() {return DOC_START;}

  @Override
  protected String getItemStart() {return ITEM_START;}
}
