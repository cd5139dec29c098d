/*
 * Holds one video entry with ID, title, description and two thumbnail URLs; setting the
 * description also derives a research ID from it when it contains the marker "ID_".
 */
package com.calmefen.investment.xml;

/**
 * XML Item data object
 * specific for video item
 *
 */
public class YoutubeXMLItem extends XMLItem {

    protected String youtubeID;
    /**
     * Set by setYoutubeDescription or setResearchID; stays null when no ID is found.
     */
    protected String researchID;
    protected String youtubeThumbnail;
    protected String youtubeThumbnailBig;
    protected String youtubeDescription;
    protected String youtubeTitle;

    public String getYoutubeID(){
        return youtubeID;
    }

    public void setYoutubeID(String id){
        youtubeID = id;
    }

    public String getResearchID(){
        return researchID;
    }

    public void setResearchID(String id){
        researchID = id;
    }
    
    public String getYoutubeThumbnailURL(){
        return youtubeThumbnail;
    }

    public void setYoutubeThumbnailURL(String url){
        youtubeThumbnail = url;
    }

    public String getYoutubeThumbnailBigURL(){
        return youtubeThumbnailBig;
    }

    public void setYoutubeThumbnailBigURL(String url){
        youtubeThumbnailBig = url;
    }

    public String getYoutubeDescription(){
        return youtubeDescription;
    }

    /**
     * desc must not be null. The text is split on "_", and the piece after any piece ending in
     * "ID" is split at spaces; its first word is taken if it has at least 5 characters, otherwise
     * the second. For "Report ID_AB12345 more" this gives "AB12345"; for "ID_ 12345" the first
     * word is empty, so "12345" is taken. Later matches overwrite earlier ones.
     */
    public void setYoutubeDescription(String desc){
        youtubeDescription = desc;
        if (desc.contains("ID_")) {
            String[] vals = desc.split("_");
            for (int i = 0; i < vals.length; ++i) {
                if (vals[i].endsWith("ID")) {
                    // Will be on next position on index
                    if (vals.length > i+1) {
                        String[] idstrarray = vals[i+1].split( " " );
                        if (idstrarray.length > 0) {
                            if (idstrarray[0].length() >= 5) {
                                // select it as it sems to contain ID
                                setResearchID( idstrarray[0] );
                            } else {
                                // try next position
                                if (idstrarray.length > 1) {
                                    if (idstrarray[1].length() >= 5) {
                                        // select it as it sems to contain ID
                                        setResearchID( idstrarray[1] );
                                    }
                                }
                            }

                        }
                    }
                }
            }
        }

    }

    public String getYoutubeTitle() { return youtubeTitle; }

    public void setYoutubeTitle(String title) {
        youtubeTitle = title;
    }

}
