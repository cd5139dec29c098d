/*
 * KnowHowItem that adds an icon resource id or an active flag; each constructor sets only one of
 * them, leaving the other at 0 or false.
 */
package com.calmefen.investment.xml;

public class KnowHowListItem extends KnowHowItem {
    private int icon;
    private boolean active;

    public KnowHowListItem(String _id, String _title, int _icon) {
        super(_id, _title);
        this.icon = _icon;
    }

    public KnowHowListItem(String _id, String _title, boolean _active) {
        super(_id, _title);
        this.active = _active;
    }

    public boolean getActive() {
        return this.active;
    }

    public int getIcon() {
        return this.icon;
    }
}
