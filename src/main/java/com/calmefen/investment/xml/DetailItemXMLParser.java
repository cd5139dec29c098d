/*
 * Parses a single MarketItem detail document twice: once into a DOM tree kept in doc, and once
 * with a pull parser that fills one XMLDetailItem. parse buffers the whole stream as text so both
 * passes read the same content, then readFeed wraps readEntry's result in a one-element list.
 * readEntry clears the shared item field and hands each qualifying Module to readModule, which
 * creates the item on first use, attaches the first MarketItem DOM node to it and copies known
 * child values. Because item, doc and nameFound are instance fields, one parser instance handles
 * one parse at a time.
 */
package com.calmefen.investment.xml;

import android.util.Xml;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DetailItemXMLParser extends ItemXMLParser {
    private static final String ITEM_START = "MarketItem";
    private static final String ITEM_ISIN = "gen_isin";
    private static final String ITEM_IDNOTATION = "id_notation";
    private static final String ITEM_NAME = "gen_name";
    private static final String ITEM_PRICE = "price";
    private static final String ITEM_MID = "gen_mid";
    private static final String ITEM_DIFF = "diff_pct";
    private static final String ITEM_ABS_DIFF = "diff";
    private static final String ITEM_TIMESTAMP = "datetime";
    private static final String ITEM_MODULE = "Module";
    private boolean nameFound = false;
    private Document doc;
    private XMLItem item;

    @Override
    public List<XMLItem> parse(InputStream in) throws XmlPullParserException, IOException {
        // The finally block closes the caller's stream whether parsing succeeds or throws.
        try {
            String domString = null;

            //Separately with DOM.
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // reject DOCTYPE declarations where the parser supports it (no external entities)
            try {
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {

            }
            try {
                DocumentBuilder db = dbf.newDocumentBuilder();
                // The reader uses the platform default charset, and readLine drops line
                // terminators, so lines are joined with nothing between them: text split over two
                // lines as a and b becomes ab.
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder sb = new StringBuilder();

                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                domString = sb.toString();

                InputSource is = new InputSource();
                is.setCharacterStream(new StringReader(domString));

                // A DOM failure fails the whole parse, so doc always belongs to the text the pull
                // pass reads.
                doc = db.parse(is);
            } catch (ParserConfigurationException e) {
                throw new XmlPullParserException(e.getMessage(), null, e);
            } catch (SAXException e) {
                throw new XmlPullParserException(e.getMessage(), null, e);
            }
            // The buffered text is re-encoded as UTF-8; passing null as the encoding to setInput
            // lets the pull parser determine it from the bytes and the XML declaration.
            InputStream newInStream = new ByteArrayInputStream(domString.getBytes("UTF-8"));
            //And parsing with Pull
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(newInStream, null);
            // nextTag moves to the root start tag, which readEntry requires to be MarketItem.
            parser.nextTag();
            return readFeed(parser);

        } finally {
            in.close();
        }
    }

    @Override
    protected List<XMLItem>readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<XMLItem> entries = new ArrayList();
        // The list always has exactly one element, and that element is null when no Module
        // qualified.
        entries.add(readEntry(parser));
        return entries;
    }

    @Override
    protected XMLItem readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Reset so a value left by an earlier parse cannot carry into this one; readModule
        // recreates it lazily.
        item = null;
        parser.require(XmlPullParser.START_TAG, ns, ITEM_START);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if(name.equals(ITEM_MODULE)) {
                // Modules whose name attribute equals t_17, ignoring case, are skipped with all
                // their content; every other Module is read.
                String atr = parser.getAttributeValue("", "name");
                if(!atr.equalsIgnoreCase("t_17")) {
                    readModule(parser);
                }
                else{
                    skip(parser);
                }
            } else {
                skip(parser);
            }
        }
        return item;
    }

    private void readModule(XmlPullParser parser) throws XmlPullParserException, IOException {
        //initialize item
        if(item == null) {
            item = new XMLDetailItem();
            item.setItemType(itemTypeCode);
            // The DOM node of the first MarketItem element in doc is attached, which is why parse
            // builds doc before the pull pass starts.
            Node n = doc.getElementsByTagName(ITEM_START).item(0);
            ((XMLDetailItem)item).setNode(n);
        }

        String tagName = null;
        parser.require(XmlPullParser.START_TAG, ns, ITEM_MODULE);

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            tagName = parser.getName();

            // Only the first gen_name this parser instance meets sets the name; later ones match
            // no branch below and are skipped.
            if(tagName.equals(ITEM_NAME)  && !nameFound) {
                String name = readAttribute(parser, ITEM_NAME);
                item.setName(name);
                nameFound = true;
            } else
            if(tagName.equals(ITEM_ISIN)) {
                String ISIN = readAttribute(parser, ITEM_ISIN);
                item.setISIN(ISIN);
            } else if(tagName.equals(ITEM_IDNOTATION)) {
                String idNotation = readAttribute(parser, ITEM_IDNOTATION);
                item.setIdNotation(idNotation);
            } else if(tagName.equals(ITEM_PRICE)) {
                // price and gen_mid both write the price, so whichever comes later in the document
                // wins.
                String price = readAttribute(parser, ITEM_PRICE);
                item.setPrice(price);
            }
            else if(tagName.equals(ITEM_MID)) {
                String price = readAttribute(parser, ITEM_MID);
                item.setPrice(price);
            }
            else if(tagName.equals(ITEM_DIFF)) {
                String diff = readAttribute(parser, ITEM_DIFF);
                item.setDiff(diff);
            }
            else if(tagName.equals(ITEM_ABS_DIFF)) {
                String absdiff = readAttribute(parser, ITEM_ABS_DIFF);
                item.setAbsDiff(absdiff);
            }
            else if(tagName.equals(ITEM_TIMESTAMP)) {
                String timestamp = readAttribute(parser, ITEM_TIMESTAMP);
                item.setTimestamp(timestamp);
            } else {
                skip(parser);
            }
        }
    }
}
