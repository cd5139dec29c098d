/*
 * Value object for one arbitrage row: it fills the id, timestamp and price fields inherited from
 * XMLItem and adds its own listing and currency, which its getters return.
 */
package com.calmefen.investment.xml;

import android.annotation.SuppressLint;

@SuppressLint("SimpleDateFormat")
public class ArbitrageItem extends XMLItem {
    protected String listing;
    protected String currency;

    public ArbitrageItem(String itemID, String listing, String datetime, String price, String currency)
    {
        this.itemID = itemID;
        this.listing = listing;
        this.timestamp = datetime;
        this.price = price;
        this.currency = currency;
    }

    @Override
    public String getID() {
        return itemID;
    }

    public String getListing() {
        return listing;
    }

    @Override
    public String getCurrency() {
        return currency;
    }
}
