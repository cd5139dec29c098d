/*
 * Loader for market overview lists: it passes the URLs and type codes to XMLDataLoader, installs
 * an OverviewItemXMLParser and reports MarketItem as the item tag.
 */
package com.calmefen.investment.xml;

import android.content.Context;

public class MarketItemDataLoader extends XMLDataLoader {
    protected static String MARKET_ITEM = "MarketItem";
    protected static String MARKET_ITEMS = "MarketItems";

    public MarketItemDataLoader(Context context, String[] urls, int[] types) {
        super(context, urls, types);
        parser = new OverviewItemXMLParser();
    }

    @Override
    protected String getItemTag() { return MARKET_ITEM; }
}
