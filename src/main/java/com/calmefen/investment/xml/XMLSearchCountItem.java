/*
 * Pairs an identifier and a title, kept in the inherited idNotation and name fields, with a result
 * count that stays the string it was given.
 */
package com.calmefen.investment.xml;

/**
 * XML Item data object
 * specific for search count item
 *
 */
public class XMLSearchCountItem extends XMLItem {

    protected String count      = null;

    public XMLSearchCountItem(String idNotation, String title, String count) {
        this.idNotation     = idNotation;
        this.name           = title;
        this.count          = count;
    }

    @Override
    public String getID() {
        return super.getIDNotation();
    }

    public String getTitle() {
        return super.getName();
    }

    public String getCount() {
        return count;
    }
}
