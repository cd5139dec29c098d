/*
 * Holds a research document entry with identifiers, metadata and an optional file URL, plus video
 * ID and thumbnail fields that the constructors leave null and setters fill later. The item type
 * string decides whether the entry counts as a PDF or a video.
 */
package com.calmefen.investment.xml;

/**
 * XML Item data object
 * specific for research item
 *
 */
public class XMLResearchItem extends XMLItem {

    public static String PLEASE_LOG_IN   = "PleaseLogin";
    public static String ITEM_TYPE_PDF   = "pdf";

    protected String author           = null;
    protected String lang             = null;
    protected String description      = null;
    protected String fileURL          = null;
    protected String youtubeID;
    protected String youtubeThumbnail;

    /**
     * Leaves both video fields null; only setYoutubeID and setYoutubeThumbnailURL change them.
     */
    public XMLResearchItem(String idNotation, String title, String author, String timestamp, String lang, String itemType, String description, String fileURL) {
        this.idNotation     = idNotation;
        this.name           = title;
        this.author         = author;
        this.timestamp      = timestamp;
        this.lang           = lang;
        this.itemType       = itemType;
        this.description    = description;
        this.fileURL        = fileURL;
        this.youtubeID           = null;
        this.youtubeThumbnail   = null;
    }

    /**
     * itemType stays null here, so isPDF and isVideo return false for items built this way.
     */
    public XMLResearchItem(String idNotation, String title, String author, String timestamp, String lang) {
        this(idNotation, title, author, timestamp, lang, null, null, null);
    }

    /**
     * The notation identifier doubles as the ID of this item.
     */
    @Override
    public String getID() {
        return super.getIDNotation();
    }

    public String getTitle() {
        return super.getName();
    }

    public String getAuthor() {
        return author;
    }

    public String getLang() { return lang; }

    public String getItemType() {
        return itemType;
    }

    public String getDescription() {
        return description;            
    }

    public String getFileURL() {
        return fileURL;
    }

    public String getYoutubeID(){
        return youtubeID;
    }

    public void setYoutubeID(String id){
        youtubeID = id;
    }

    /**
     * The constant is compared first, so a null type yields false instead of an exception; only
     * the exact lowercase "pdf" matches.
     */
    public boolean isPDF()
    {
        return "pdf".equals(itemType);
    }

    /**
     * Only the exact lowercase "mp4" counts as video, and a null type yields false.
     */
    public boolean isVideo()
    {
        return "mp4".equals(itemType);
    }

    public String getYoutubeThumbnailURL(){
        return youtubeThumbnail;
    }

    public void setYoutubeThumbnailURL(String url){
        youtubeThumbnail = url;
    }

}
