/*
 * Turns a JSON search reply into video items: the whole stream is read into one string, each
 * element of its "hits" array is mapped to a YoutubeXMLItem from the fields of its "report"
 * object, and the items are returned in reply order. JSON errors are rethrown as
 * XmlPullParserException with the original message and stack trace, so callers keep the XML parser
 * signature, and the stream is closed on every path.
 */
package com.calmefen.investment.xml;

import com.calmefen.investment.util.EBUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Wistia XML Parser
 *
 */
public class WistiaXmlParser extends YoutubeXMLParser {

    /**
     * Parse the Wistia JSON search result
     *
     * @return the parsed data
     */
    @Override
    public List<XMLItem> parse(InputStream in) throws XmlPullParserException, IOException {


        List<XMLItem> result = new ArrayList<XMLItem>();
        try {

                BufferedReader rd = new BufferedReader(new InputStreamReader(in));
                String line;
                StringBuilder total = new StringBuilder();
                // Lines are joined without their breaks; JSON allows raw line breaks only as
                // whitespace between tokens, so the parsed value is unchanged.
                while ((line = rd.readLine()) != null) {
                    total.append(line);
                }

                JSONObject jsonObject = new JSONObject(total.toString());


                String ytid ="";
                String desc ="";
                String title ="";
                String thumburl ="";
                String thumbnailBig = "";
                String timestamp = "";

                JSONArray items = jsonObject.getJSONArray("hits");
                for (int i = 0; i < items.length(); i++) {

                    JSONObject hit = items.getJSONObject(i);

                     // getString throws JSONException when a key is missing, so one incomplete hit
                     // fails the whole reply instead of being skipped.
                     ytid = hit.getJSONObject("report").getString("id");
                     desc = hit.getJSONObject("report").getString("textHtml");
                     title = hit.getJSONObject("report").getString("titleHtml");

                     // German reports get the thumbnail URL built with the true flag, all others
                     // with false; the small and the big thumbnail share the same URL.
                     if(hit.getJSONObject("report").getString("lang").equals("de")){
                          thumburl = EBUtils.getWistiaThumbnailURL(ytid, true);
                          thumbnailBig =EBUtils.getWistiaThumbnailURL(ytid, true);
                     }else{
                          thumburl = EBUtils.getWistiaThumbnailURL(ytid, false);
                          thumbnailBig =EBUtils.getWistiaThumbnailURL(ytid, false);
                     }

                     // Stored unparsed; WistiaDataLoader later reads it with the pattern
                     // "yyyy-MM-dd HH:mm" to sort the merged playlists.
                     timestamp = hit.getJSONObject("report").getString("publishedDatetime");

                     YoutubeXMLItem item = new YoutubeXMLItem();
                    item.setYoutubeID(ytid);
                    // Setting the description also scans it for a research ID, see YoutubeXMLItem.
                    item.setYoutubeDescription(desc);
                    item.setYoutubeThumbnailURL(thumburl);
                    item.setYoutubeThumbnailBigURL(thumbnailBig);
                    item.setYoutubeTitle(title);
                    item.setTimestamp(timestamp);
                    result.add(item);
                }

        }
        catch (JSONException e) {
            XmlPullParserException exception =  new XmlPullParserException(e.getMessage());
            exception.setStackTrace(e.getStackTrace());
            throw exception;
        }
        finally {
            in.close();
        }
        return result;
    }


}
