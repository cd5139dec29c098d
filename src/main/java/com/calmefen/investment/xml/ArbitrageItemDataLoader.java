/*
 * Loader for arbitrage lists: it passes the URLs and type codes to XMLDataLoader, installs an
 * ArbitrageItemXMLParser as the parser and reports arbitrage as the item tag.
 */
package com.calmefen.investment.xml;

import android.content.Context;

public class ArbitrageItemDataLoader extends XMLDataLoader {
    protected static String MARKET_ITEM = "arbitrage";
    protected static String MARKET_ITEMS = "arbitrage_list";

    public ArbitrageItemDataLoader(Context context, String[] urls, int[] types) {
        super(context, urls, types);
        parser = new ArbitrageItemXMLParser();
    }

    @Override
    protected String getItemTag() { return MARKET_ITEM; }
}
