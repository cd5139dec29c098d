/*
 * Parses a login response whose root element is "login". Exactly one XMLResearchLoginItem is built
 * from it, holding the login status, session id and login message. readFeed validates the root,
 * and readEntry walks the root's children.
 */
package com.calmefen.investment.xml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ResearchLoginStatusXMLParser extends ItemXMLParser {
  protected static final String DOC_START = "login";
  protected static final String ITEM_LOGIN_MESSAGE = "LoginMessage";
  protected static final String ITEM_SESSION_ID = "SessionId";
  protected static final String ITEM_LOGINSTATUS = "LoginStatus";

  protected List<XMLItem> readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
    List<XMLItem> entries = new ArrayList<>();
    // Throws XmlPullParserException unless the parser is on the "login" start tag, so a returned
    // list always holds exactly one entry.
    parser.require(XmlPullParser.START_TAG, ns, DOC_START);

    String name = parser.getName();

    if (name.equals(DOC_START)) {
      entries.add(readEntry(parser));
    } else {
      skip(parser);
    }

    return entries;
  }

  /**
   * Has no require of its own: it starts on the root start tag and reads children until the root's
   * end tag. Unknown children are skipped whole, and any field whose tag is absent stays null.
   */
  protected XMLItem readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
    String
            loginStatus = null,
            sessionId = null,
            loginMessage = null;

    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }

      String tagName = parser.getName();

      if (tagName.equals(ITEM_LOGINSTATUS)) {
        loginStatus = readAttribute(parser, ITEM_LOGINSTATUS);

      } else if (tagName.equals(ITEM_SESSION_ID)) {
        sessionId = readAttribute(parser, ITEM_SESSION_ID);

      } else if (tagName.equals(ITEM_LOGIN_MESSAGE)) {
        loginMessage = readAttribute(parser, ITEM_LOGIN_MESSAGE);

      } else {
        skip(parser);
      }
    }

    // In this constructor call the status comes first, then the session id, then the message.
    return new XMLResearchLoginItem(loginStatus, sessionId, loginMessage);
  }
}
