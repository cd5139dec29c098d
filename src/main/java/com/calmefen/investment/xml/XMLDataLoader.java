/*
 * Background loader that fetches one response per URL, parses it with an ItemXMLParser and caches
 * the results in items as one list per URL, in URL order. When a research session exists its ID is
 * added to every request, and loadPage and resetPage switch between appending the next offset page
 * to the existing lists and reloading from scratch. With setUseDOMParser(true) each raw response
 * is also kept as a DOM Document, and items are linked to the matching element by position, either
 * right after loading or lazily in getItem. The Loader callbacks decide whether the cache is
 * delivered or a new load is forced.
 */
package com.calmefen.investment.xml;

import android.content.Context;
import android.os.Handler;
import android.support.v4.content.AsyncTaskLoader;
import android.widget.Toast;

import com.calmefen.investment.Investment;
import com.calmefen.investment.R;
import com.calmefen.investment.extensions.ContextEx;
import com.calmefen.investment.research.ResearchLoginController;
import com.calmefen.investment.util.EBUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Generic async task to load query data
 *
 */
public class XMLDataLoader extends AsyncTaskLoader<List<List<XMLItem>>> {

    /**
     * Application XML context reference
     */
    protected Context context;

    /**
     * Default element name returned by getItemTag and matched in the DOM documents; subclasses
     * change it by overriding getItemTag.
     */
    protected static String MARKET_ITEM  = "Item";
    protected static String MARKET_ITEMS = "Items";

    /**
     * Request URL
     */
    protected String[] urls;
    /**
     * Item type per URL, handed to the parser before each parse; needs at least as many entries as
     * urls.
     */
    protected int[] types;

    /**
     * One inner list per URL; null before the first load and after onReset.
     */
    protected List<List<XMLItem>> items;
    protected ItemXMLParser parser;
    /**
     * One document per URL, created only when useDOMParser is set; an entry is null when its
     * response could not be parsed as XML.
     */
    protected Document[] xmlDoc;

    /**
     * Sent as &Offset while addPageNum is set; a run that reaches the end of loadInBackground
     * clears addPageNum, so only the load started by loadPage appends.
     */
    protected int pageNum               = 0;
    protected boolean addPageNum        = false;
    protected boolean useDOMParser      = false;

    protected String getItemTag() {return MARKET_ITEM;}

    public XMLDataLoader(Context context, String[] urls, int[] types) {
        super( context );
        this.context = context;
        this.urls = urls;
        this.types = types;
        items = null;
        parser = new ItemXMLParser();
    }

    public void setUseDOMParser(boolean flag) {
        useDOMParser = flag;
    }

    /**
     * Requests the next page: onContentChanged makes a started loader run loadInBackground again,
     * which appends the new items instead of replacing the lists. After two calls, for example,
     * the request carries &Offset=2.
     */
    public void loadPage() {
        addPageNum = true;
        pageNum ++;
        onContentChanged();
    }

    /**
     * Drops the paging state and reloads, so the next run rebuilds the lists without any offset
     * parameter.
     */
    public void resetPage() {
        addPageNum = false;
        pageNum = 0;
        onContentChanged();
    }

    @Override
    public List<List<XMLItem>> loadInBackground() {
        if (!addPageNum) {
            items = new ArrayList<List<XMLItem>>( urls.length );
        }
        List<List<XMLItem>> result = items;
        if (useDOMParser) {
            xmlDoc = new Document[urls.length];
        }
        int urlCounter = 0;
        for (String url : urls) {
            String response = "";
            if (ResearchLoginController.isLoggedIn()) {
                // Parameters are appended with "&", so each URL must already contain a query
                // string.
                url += "&SessionId=" + ResearchLoginController.getSessionId();
            }
            if (addPageNum) url += "&Offset="+Integer.toString(pageNum);
            List<XMLItem> l = null;
            try {
                InputStream inContent = EBUtils.getNewStreamForURL( new URL( url ) );
                InputStream content = null; // Stream 1 for ItemXMLParser
                InputStream dContent = null; // Stream 2 for DOM parsing
                // The response is buffered into one byte array so it can be read twice, once by
                // the item parser and once as text for the DOM document.
                if (useDOMParser) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buf = new byte[1024];
                    int n = 0;
                    while ((n=inContent.read(buf))>=0) {
                        baos.write(buf, 0, n);
                    }
                    byte[] bcontent = baos.toByteArray();
                    content = new ByteArrayInputStream(bcontent);
                    dContent = new ByteArrayInputStream(bcontent);
                    baos.close();
                    inContent.close();
                }
                else content = inContent;

                parser.setItemType( types[urlCounter]);

                l = parser.parse( content );

                // items is null only when onReset ran during this load; the result is then
                // discarded.
                if (items == null) {
                    // Stop execution
                    return null;
                }
                // A page load appends to the list at the same position, which requires an earlier
                // full load to have created one list per URL.
                if (addPageNum) {
                    for (XMLItem itm:l) items.get(urlCounter).add(itm);
                }
                else {
                    items.add( l );
                }
                //get the document for potential DOM parsing
                if (useDOMParser) {
                    BufferedReader buffer = new BufferedReader(new InputStreamReader(dContent));
                    String s;
                    while ((s = buffer.readLine()) != null) {
                        response += s;
                    }
                    buffer.close();
                }
            } catch (Exception e) {
                // Posted to the main looper because this runs on a worker thread. The lists loaded
                // before the failing URL are returned, and addPageNum stays set because the reset
                // at the end of the loop is skipped.
                Handler mainHandler = new Handler(context.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        ContextEx.toast( Investment.getAppContext(), R.string.network_error, Toast.LENGTH_LONG);
                    }
                };
                mainHandler.post(myRunnable);

                // Stop execution
                return items;
            }
            // Gives each new item without a node the element at the same index among the
            // getItemTag() elements, so parser and DOM must list items in the same order; item 3
            // gets the fourth element, and if the document has fewer elements, NodeList.item
            // returns null.
            if (useDOMParser) {
                xmlDoc[urlCounter] = parseXML(response);
                if (l != null) {
                    for (int i = 0; i < l.size(); ++i) {
                        XMLItem d = l.get(i);
                        if (!d.hasXMLNode() && xmlDoc.length > urlCounter && xmlDoc[urlCounter] != null) {
                            NodeList nList = xmlDoc[urlCounter].getElementsByTagName(getItemTag());
                            Node n = nList.item(i);
                            d.setXMLNode(n);
                        }
                    }
                }
            }
            ++urlCounter;
        }
        addPageNum = false;
        return result;
    }

    @Override
    protected void onStartLoading() {
        // Delivers the cache at once unless a page is pending, and forces a load when nothing is
        // cached or a page was requested.
        if (items != null && !addPageNum) {
            deliverResult( items );
        }
        if (items == null || addPageNum) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(List<List<XMLItem>> i) {
        super.onCanceled( i );
    }

    @Override
    protected void onReset() {
        // Cancels first, then drops the cache so the next start loads afresh.
        super.onReset();

        onStopLoading();
        if (items != null) items = null;
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
    }

    /**
     * Returns null when no builder can be created or the text cannot be parsed; callers treat a
     * null document as having no DOM data.
     */
    protected Document getDomElement(String xml){
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Refuse DOCTYPE declarations so no external entities get resolved, where the parser supports it
        try {
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {

        }
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xml));
            doc = db.parse(is);

        } catch (ParserConfigurationException e) {

        } catch (SAXException e) {

        } catch (IOException e) {

        }
        return doc;
    }

    protected Document parseXML(String xml){
        if(xml==null) return null;

        return(getDomElement(xml));
    }

    public XMLItem getItem(int i, int j) {
        XMLItem returnItem = null;
        // i is the position inside list j; null is returned when either index is out of range.
        if (items != null && items.size() > j && items.get(j).size()>i) {
            returnItem = items.get(j).get(i);
            if (useDOMParser) {
                // Attaches the node on first access only, using the same positional lookup as
                // loadInBackground.
                if (!returnItem.hasXMLNode()) { // is just initiated item
                    if (xmlDoc != null && xmlDoc.length > j && xmlDoc[j] != null) {
                        NodeList nList = xmlDoc[j].getElementsByTagName(getItemTag());
                        Node n = nList.item(i);
                        returnItem.setXMLNode(n);
                    }
                }
            }
        }
        return returnItem;
    }

    /**
     * Zero for a URL whose list was never loaded, for example after a failure at an earlier URL.
     */
    public int getItemCount(int j) {
        return (items != null && items.size() > j)?items.get(j).size() : 0;
    }

    /**
     * Sums over all URLs; lists of 20 and 5 items give 25.
     */
    public int getItemCount() {
        int count = 0;
        for (int i=0; i< urls.length; ++i) count += getItemCount(i);
        return count;
    }
}
