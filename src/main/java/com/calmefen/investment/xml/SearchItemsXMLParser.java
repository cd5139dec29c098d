/*
 * Parses the count document rooted at "MarketItemscount". Each child element becomes an
 * XMLSearchCountItem whose id and name come from attributes and whose count comes from
 * readAttribute on the element. "timestamp" is never turned into an item, and which other elements
 * are excluded depends on the build variant.
 */
package com.calmefen.investment.xml;

import com.calmefen.investment.util.EBUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SearchItemsXMLParser extends ItemXMLParser {
  protected static final String DOC_START = "MarketItemscount";
  protected static final String ITEM_IDNOTATION = "id";
  protected static final String ITEM_TITLE = "name";
  protected static final String ITEM_DONOTSTART = "timestamp";

  protected List<XMLItem> readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
    List<XMLItem> entries = new ArrayList<>();

    parser.require(XmlPullParser.START_TAG, ns, DOC_START);

    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }

      String name = parser.getName();

      // Non-timestamp children still reach readEntry, which may skip them and return null. The
      // null check then drops them.
      if (!name.equals(ITEM_DONOTSTART)) {
        XMLItem entry = readEntry(parser);
        if (entry != null)
          entries.add(entry);

      } else {
        skip(parser);
      }
    }

    return entries;
  }

  protected XMLItem readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
    XMLItem i = null;

    if (parser.getEventType() == XmlPullParser.START_TAG) {
      String tagName = parser.getName();

      boolean doSkip = false;

      // AT builds also exclude "funditemscount". Other builds exclude only
      // "altinvestmentitemscount" and "timestamp".
      if (EBUtils.isBuildVersionAT()) {
        if (tagName.equals("funditemscount")
                || (tagName.equals("altinvestmentitemscount"))
                || tagName.equals(ITEM_DONOTSTART)) {
          skip(parser);
          doSkip = true;
        }
      } else if (tagName.equals("altinvestmentitemscount")
              || tagName.equals(ITEM_DONOTSTART)) {
        skip(parser);
        doSkip = true;
      }

      if (!doSkip) {
        // XmlPullParser exposes attributes only while it is positioned on a START_TAG, so both are
        // read before readAttribute is called.
        String idNotation = parser.getAttributeValue(null, ITEM_IDNOTATION);
        String title = parser.getAttributeValue(null, ITEM_TITLE);
        String count = readAttribute(parser, tagName);

        i = new XMLSearchCountItem(idNotation, title, count);
        // The id attribute must be numeric: "3", for example, becomes item type 3. A non-numeric
        // or missing id makes Integer.valueOf throw, and the exception propagates out of the
        // parse.
        i.setItemType(Integer.valueOf(idNotation));
      }
    }

    return i;
  }
}
