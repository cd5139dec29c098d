/*
 * Flattens three lists under the "Research" root into a single list of XMLItems, in document
 * order. The lists are topics/topic, economies/economy and languages/language. Each item gets its
 * element name as the first constructor argument, and that name is the only thing that tells the
 * three kinds apart in the merged list. Any other child of the root, and any unexpected element
 * inside a list, is skipped with its content.
 */
package com.calmefen.investment.xml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ResearchTopicsXMLParser extends ItemXMLParser {

  private static final String DOC_START = "Research";
  private static final String LIST_START = "topics";
  private static final String ITEM_START = "topic";
  private static final String LIST2_START = "economies";
  private static final String ITEM2_START = "economy";
  private static final String LIST3_START = "languages";
  private static final String ITEM3_START = "language";
  private static final String ITEM_IDNOTATION = "id";
  private static final String ITEM_NAME = "name";

  protected List<XMLItem> readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
    List<XMLItem> entries = new ArrayList<>();
    parser.require(XmlPullParser.START_TAG, ns, DOC_START);
    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }

      String name = parser.getName();

      // The list tag selects the entry tag. For example, "economies" selects "economy", and
      // "topics" keeps the default "topic".
      if (name.equals(LIST_START) || name.equals(LIST2_START) || name.equals(LIST3_START)) {
        String itemStart = ITEM_START;

        if (name.equals(LIST2_START)) {
          itemStart = ITEM2_START;
        } else if (name.equals(LIST3_START)) {
          itemStart = ITEM3_START;
        }

        // readList consumes everything up to the list's end tag, so the outer loop continues with
        // the next sibling.
        List<XMLItem> l = readList(parser, name, itemStart);

        for (XMLItem x : l) {
          entries.add(x);
        }

      } else {
        skip(parser);
      }
    }
    return entries;
  }

  protected List<XMLItem> readList(XmlPullParser parser, String listStart, String itemStart) throws XmlPullParserException, IOException {
    List<XMLItem> entries = new ArrayList<>();
    // Throws unless the parser is on the given list start tag. An empty list element yields an
    // empty result.
    parser.require(XmlPullParser.START_TAG, ns, listStart);

    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }

      String name = parser.getName();

      if (name.equals(itemStart)) {
        entries.add(readEntry(parser, itemStart));
      } else {
        skip(parser);
      }
    }
    return entries;
  }

  protected XMLItem readEntry(XmlPullParser parser, String itemStart) throws XmlPullParserException, IOException {
    // Reads only the name and id children; repeated tags keep the last value. The last four
    // constructor arguments are passed as null.
    parser.require(XmlPullParser.START_TAG, ns, itemStart);

    String idNotation = null;
    String name = null;

    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }

      String tagName = parser.getName();

      if (tagName.equals(ITEM_NAME)) {
        name = readAttribute(parser, ITEM_NAME);

      } else if (tagName.equals(ITEM_IDNOTATION)) {
        idNotation = readAttribute(parser, ITEM_IDNOTATION);

      } else {
        skip(parser);
      }
    }

    return new XMLItem(itemStart, idNotation, name, null, null, null);
  }
}
