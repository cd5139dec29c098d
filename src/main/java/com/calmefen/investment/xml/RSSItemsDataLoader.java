/*
 * Loader for RSS feeds: it installs an RSSXMLParser and reports item as the entry tag.
 */
package com.calmefen.investment.xml;

import android.content.Context;

public class RSSItemsDataLoader extends XMLDataLoader {

    public RSSItemsDataLoader(Context context, String[] urls, int[] types) {
        super(context, urls, types);
        parser = new RSSXMLParser();
    }

    @Override
    protected String getItemTag() { return "item"; }
}
