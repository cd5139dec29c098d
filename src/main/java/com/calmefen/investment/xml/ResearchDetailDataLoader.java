/*
 * Loads a single research detail document and, unless it is a PDF, attaches a matching video to
 * it. The base loader runs first with ResearchDetailXMLParser swapped in. The first entry of the
 * first list is then checked against two Wistia playlists, fetched by POST and parsed with
 * WistiaXmlParser. Matching is by research ID first and by title prefix second. The enriched entry
 * is written back into the inherited items field. Any failure during the video lookup posts a
 * network-error toast on the main thread, and the loaded items are still returned.
 */
package com.calmefen.investment.xml;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.calmefen.investment.Investment;
import com.calmefen.investment.R;
import com.calmefen.investment.extensions.ContextEx;
import com.calmefen.investment.util.EBUtils;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class ResearchDetailDataLoader extends ResearchItemsDataLoader{

  /**
   * Reused for both playlist URLs. Its item type is reset to -1 before each parse, and the results
   * of both requests are appended to one list.
   */
  private WistiaXmlParser wistiaXmlParser;

  public ResearchDetailDataLoader(Context context, String[] urls, int[] itemsType) {
    super(context, urls, itemsType);
    // Overwrites the ResearchItemsXMLParser that the parent constructor installed, so the
    // inherited load reads detail XML. This must come after super(...), which would otherwise
    // replace it.
    parser = new ResearchDetailXMLParser();
    wistiaXmlParser = new WistiaXmlParser();
  }

  @Override
  public List<List<XMLItem>> loadInBackground(){
    items = super.loadInBackground();

    // Each guard returns before any network access, so null, empty or missing lists never trigger
    // the playlist requests.
    if (items == null) {
      return null;

    } else if (items.size() == 0) {
      return items;

    } else if (items.get(0) == null) {
      return items;

    } else if (items.get(0).size() == 0) {
      return items;

    } else {
      // Only this one entry is enriched. The cast relies on ResearchDetailXMLParser producing
      // XMLResearchItem objects.
      XMLResearchItem r = (XMLResearchItem)items.get(0).get(0);
      // PDF items get no video lookup and are returned without any request.
      if (r.isPDF()) {
        return items;
      }

      List<String> urls = new ArrayList<>();
      urls.add(EBUtils.getWistiaPlaylistURL("de"));
      urls.add(EBUtils.getWistiaPlaylistURL("en"));

      List<XMLItem> l = new ArrayList<>();

      try {

        // The "de" playlist is requested first, so its entries come before the "en" ones in l.
        // Since both passes stop at the first hit, a German match wins over an English one.
        for (String url : urls) {
          URL purl = new URL(url);
          HttpURLConnection conn = (HttpURLConnection) purl.openConnection();
          conn.setRequestMethod("POST");

          conn.setRequestProperty("Content-Type", "application/json");
          conn.setRequestProperty("Accept", "application/json");
          conn.setDoOutput(true);

          try (OutputStream os = conn.getOutputStream()) {
            // Both URLs receive the same request body.
            byte[] input = "{\"query\":\"*\",\"page\":0,\"items\":20,\"sort\":1, \"filters\":[{\"key\":\"doctype\",\"values\":[\"video_en\",\"video_de\"]}]}".getBytes();
            os.write(input, 0, input.length);
            os.flush();
            os.close();
          }

          // The response body is handed directly to the Wistia parser.
          InputStream stream = new DataInputStream(conn.getInputStream());
          wistiaXmlParser.setItemType(-1);
          l.addAll(wistiaXmlParser.parse(stream));
        }

        for (XMLItem i : l) {
          // This cast assumes WistiaXmlParser returns YoutubeXMLItem objects. If it does not, the
          // ClassCastException falls into the catch below.
          YoutubeXMLItem y = (YoutubeXMLItem) i;

          String ytID = y.getResearchID();
          String riID = r.getID();

          if (ytID == null || riID == null) {
            continue;
          }

          if (y.getResearchID().equals(r.getID())) {
            r.setYoutubeID(y.getYoutubeID());
            r.setYoutubeThumbnailURL(y.getYoutubeThumbnailBigURL());
            items.get(0).set(0, r);
            break;
          }
        }

        // The title pass runs only when the ID pass found no video, and skips entries where either
        // title is null or empty.
        for (XMLItem i : l) {
          // This check runs at the top of each iteration, so a video set by the ID pass skips the
          // title pass entirely.
          if (r.getYoutubeID() != null) {
            break;
          }
          YoutubeXMLItem y = (YoutubeXMLItem) i;

          String ytTitle = y.getYoutubeTitle();
          String riTitle = r.getTitle();

          if (ytTitle == null || riTitle == null || ytTitle.isEmpty() || riTitle.isEmpty()) {
            continue;
          }

          // Each prefix is at most 20 characters and stops before the last character. For example,
          // the title "Gold" (length 4) gives min(20, 3) = 3, so the prefix is "Gol". A
          // 50-character title gives its first 20 characters.
          String riSub = riTitle.substring(0, Math.min(20, riTitle.length() - 1));
          String ytSub = ytTitle.substring(0, Math.min(20, ytTitle.length() - 1));

          boolean found = false;
          // Pattern.quote makes characters like "(" or "." in titles match literally. The match
          // succeeds if either prefix occurs anywhere in the other title, ignoring case.
          if (Pattern.compile(Pattern.quote(riSub), Pattern.CASE_INSENSITIVE).matcher(ytTitle).find()) {
            found = true;
          } else if (Pattern.compile(Pattern.quote(ytSub), Pattern.CASE_INSENSITIVE).matcher(riTitle).find()) {
            found = true;
          }

          if (found) {
            r.setYoutubeID(y.getYoutubeID());
            r.setYoutubeThumbnailURL(y.getYoutubeThumbnailBigURL());
            items.get(0).set(0, r);
            break;
          }
        }
      } catch (Exception e) {
        // loadInBackground runs off the main thread, so the toast has to be posted to the main
        // looper. Matches made before the exception remain set on r.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            ContextEx.toast(Investment.getAppContext(), R.string.network_error, Toast.LENGTH_LONG);
          }
        });
      }

      return items;
    }
  }

  @Override
  protected String getItemTag() {return "r_7";}
}
