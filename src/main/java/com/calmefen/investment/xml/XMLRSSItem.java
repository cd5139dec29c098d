/*
 * Holds one news feed entry, set once through a constructor and read through getters; the title
 * lives in the inherited name field, the timestamp in the inherited timestamp field, and the file
 * URL is optional.
 */
package com.calmefen.investment.xml;

/**
 * XML Item data object
 * specific for news feed
 *
 */
public class XMLRSSItem extends XMLItem {

    public static String PLEASE_LOG_IN   = "PleaseLogin";
    public static String ITEM_TYPE_PDF   = "pdf";

    protected String author           = null;
    protected String lang             = null;
    protected String description      = null;
    protected String fileURL          = null;

    public XMLRSSItem(String title, String author, String timestamp, String lang, String description, String fileURL) {
        this.name           = title;
        this.author         = author;
        this.timestamp      = timestamp;
        this.lang           = lang;
        this.description    = description;
        this.fileURL        = fileURL;
    }

    /**
     * Builds an entry without an attached file, so getFileURL returns null.
     */
    public XMLRSSItem(String title, String author, String timestamp, String lang, String description) {
        this(title, author, timestamp, lang, description, null);
    }

    /**
     * The title is stored as the inherited name, so getName and getTitle return the same value.
     */
    public String getTitle() {
        return super.getName();
    }

    public String getAuthor() {
        return author;
    }

    public String getLang() { return lang; }

    @Override
    public String getTimestamp() {
        return timestamp;
    }

    public String getDescription() {
        return description;
    }

    public String getFileURL() {
        return fileURL;
    }
}
