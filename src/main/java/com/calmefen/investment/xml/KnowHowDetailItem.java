package com.calmefen.investment.xml;

/**
 * One know-how entry as shown on its detail page: the title (the question) and the text (the
 * answer, HTML).
 */
public class KnowHowDetailItem {
    private final String title;
    private final String text;

    public KnowHowDetailItem(String title, String text) {
        this.title = title;
        this.text = text;
    }

    public String getTitle() {
        return this.title;
    }

    public String getText() {
        return this.text;
    }
}
