/*
 * Reads the same items from a JSON response instead of XML, while keeping the parent's signature.
 * The whole stream is read into one string, and each element of the top-level "items" array
 * becomes a YoutubeXMLItem. JSON errors are rethrown as XmlPullParserException, so callers handle
 * one exception type for either parser.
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

public class YoutubeXMLParserNew extends YoutubeXMLParser{
	
	@Override
    public List<XMLItem> parse(InputStream in) throws XmlPullParserException, IOException {
    	List<XMLItem> l = new ArrayList<XMLItem>();
        try {
        	BufferedReader r = new BufferedReader(new InputStreamReader(in));
        	StringBuilder total = new StringBuilder();
            String line;
            // readLine drops line terminators, so the lines are joined with nothing between them.
            // The reader uses the platform's default charset.
            while ((line = r.readLine()) != null) {
                total.append(line);
            }
            JSONObject jsonObject = new JSONObject(total.toString());
            JSONArray items = jsonObject.getJSONArray("items");
            for(int i = 0; i < items.length(); i++){
            	JSONObject c = items.getJSONObject(i);
            	
            	// A missing key makes getJSONObject or getString throw JSONException, which aborts
            	// the whole parse, so no partial list is returned.
            	String ytid = c.getJSONObject("contentDetails").getString("videoId");
            	String desc = c.getJSONObject("snippet").getString("description");
            	String title = c.getJSONObject("snippet").getString("title");
            	// Thumbnail URLs are built from the video id by EBUtils rather than read from the
            	// JSON.
            	String thumburl = EBUtils.getYoutubeThumbnailURL(ytid);
            	String thumbnailBig = EBUtils.getYoutubeThumbnailBigURL(ytid);
            	String timestamp = c.getJSONObject("snippet").getString("publishedAt");
            	YoutubeXMLItem y = new YoutubeXMLItem();
            	y.setYoutubeID(ytid);
            	y.setYoutubeDescription(desc);
            	y.setYoutubeThumbnailURL(thumburl);
            	y.setYoutubeThumbnailBigURL(thumbnailBig);
            	y.setYoutubeTitle(title);
            	y.setTimestamp(timestamp);
            	l.add(y);
            }
        } catch (JSONException e) {
        	// The message and stack trace of the JSON error are carried over to the new exception.
        	XmlPullParserException p = new XmlPullParserException(e.getMessage());
        	p.setStackTrace(e.getStackTrace());
			throw p;
		} finally {
            // The stream is closed on every path, including after a JSON error.
            in.close();
        }
        return l;
    }

}
