/*
 * Loader for a market item's detail page: it passes the URLs and type codes to XMLDataLoader,
 * installs a DetailItemXMLParser and reports MarketItem as the item tag.
 */
package com.calmefen.investment.xml;

import android.content.Context;

public class MarketItemDetailLoader extends XMLDataLoader {
    protected static String MARKET_ITEM = "MarketItem";
    protected static String MARKET_ITEMS = "MarketItems";

    public MarketItemDetailLoader(Context context, String[] urls, int[] types) {
        super(context, urls, types);
        parser = new DetailItemXMLParser();
    }

    @Override
    protected String getItemTag() { return MARKET_ITEM; }
}
