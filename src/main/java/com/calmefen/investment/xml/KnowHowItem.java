/*
 * Abstract holder for an entry's id, title, optional tag and clickable flag, with plain getters
 * and setters. The constructors differ only in which fields they take: the two without a clickable
 * argument set it to true, and tag stays null unless passed.
 */
package com.calmefen.investment.xml;

public abstract class KnowHowItem {
    private String id;
    private String title;
    private boolean clickable;
    private String tag;

    public KnowHowItem(String _id, String _title) {
        this.id = _id;
        this.title = _title;
        this.clickable = true;
    }

    public KnowHowItem(String _id, String _title, String _tag) {
        this.id = _id;
        this.title = _title;
        this.tag = _tag;
        this.clickable = true;
    }

    /**
     * Unlike the two constructors above, this one and the next take clickable from the caller
     * instead of defaulting it to true.
     */
    public KnowHowItem(String _id, String _title, boolean _clickable) {
        this.id = _id;
        this.title = _title;
        this.clickable = _clickable;
    }

    public KnowHowItem(String _id, String _title, String _tag, boolean _clickable) {
        this.id = _id;
        this.title = _title;
        this.tag = _tag;
        this.clickable = _clickable;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String value) {
        this.id = value;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String value) {
        this.title = value;
    }

    public boolean getClickable() {
        return this.clickable;
    }

    public void setClickable(boolean value) {
        this.clickable = value;
    }

    public String getTag() {
        return this.tag;
    }

    public void setTag(String value) {
        this.tag = value;
    }
}
