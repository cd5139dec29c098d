/*
 * Fetches video lists by POSTing a fixed JSON search body to each configured URL and handing the
 * JSON reply to WistiaXmlParser, producing one inner list per URL in URL order. A URL equal to the
 * language-neutral playlist URL is expanded into the German and English playlists, whose hits are
 * merged into one list and sorted newest first. The parser and the items cache come from
 * XMLDataLoader, whose start, stop and reset callbacks drive loadInBackground; this override does
 * not read the paging or DOM flags of the base class.
 */
package com.calmefen.investment.xml;

import android.content.Context;
import android.widget.Toast;

import com.calmefen.investment.Investment;
import com.calmefen.investment.R;
import com.calmefen.investment.extensions.ContextEx;
import com.calmefen.investment.util.EBUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Loads video lists by POSTing a JSON search query and parsing the JSON reply with
 * WistiaXmlParser. It yields one inner list per entry in urls, in the same order.
 */
public class WistiaDataLoader extends XMLDataLoader {

    public WistiaDataLoader(Context context, String[] urls, int[] types) {
        super(context, urls, types);
        parser = new WistiaXmlParser();
    }


    @Override
    public List<List<XMLItem>> loadInBackground() {
        // A fresh outer list on every run means earlier results are never extended; lists are
        // appended in URL order, so index k matches urls[k] and types[k].
        items = new ArrayList<List<XMLItem>>(urls.length);

        List<List<XMLItem>> result = items;
        int urlCounter = 0;
        for (String url : urls) {
            try {
                List<XMLItem> l = new ArrayList<XMLItem>();

                // Two playlists for different languages
                if(url.equals(EBUtils.getWistiaPlaylistURL(""))){
                    // The playlist URL built with an empty language acts as a marker: it is not
                    // fetched itself, but the German and English playlists are, and both sets of
                    // hits go into the same list l. This local list shadows the urls field only
                    // inside this block, and both requests use types[urlCounter] because together
                    // they fill one slot.
                    List<String> urls = new ArrayList<>();
                    urls.add(EBUtils.getWistiaPlaylistURL("de"));
                    urls.add(EBUtils.getWistiaPlaylistURL("en"));
                    for(String url2 : urls){
                        URL purl = new URL(url2);
                        HttpURLConnection conn = (HttpURLConnection) purl.openConnection();
                        conn.setRequestMethod("POST");
                        conn.setRequestProperty("Content-Type", "application/json");
                        conn.setRequestProperty("Accept", "application/json");
                        conn.setDoOutput(true);

                        try (OutputStream os = conn.getOutputStream()) {
                            // The body is the same for every URL, so page 0 and the item count of
                            // 20 are fixed and no paging value reaches the service.
                            byte[] input = "{\"query\":\"*\",\"page\":0,\"items\":20,\"sort\":1, \"filters\":[{\"key\":\"doctype\",\"values\":[\"video_en\",\"video_de\"]}]}".getBytes();
                            os.write(input);
                            os.flush();
                            os.close();
                        }

                        // Opening the input stream sends the request and waits for the reply; an
                        // error status throws here and ends in the catch below.
                        InputStream content = new DataInputStream(conn.getInputStream());

                        parser.setItemType(types[urlCounter]);

                        l.addAll(parser.parse(content));
                    }
                    // Sorts the merged hits newest first by negating the date comparison, e.g.
                    // "2021-03-01 09:00" is placed before "2021-02-28 18:30". If either timestamp
                    // fails to parse, i stays 0 and the pair counts as equal.
                    Collections.sort(l, new Comparator<XMLItem>() {
                        @Override
                        public int compare(XMLItem o1, XMLItem o2) {
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                            int i = 0;
                            try {
                                i = (format.parse(o1.getTimestamp()).compareTo(format.parse(o2.getTimestamp()))) * -1;
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            return i;
                        }
                    });
                }else{
                    URL purl = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) purl.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setDoOutput(true);

                    try (OutputStream os = conn.getOutputStream()) {
                        byte[] input = "{\"query\":\"*\",\"page\":0,\"items\":20,\"sort\":1, \"filters\":[{\"key\":\"doctype\",\"values\":[\"video_en\",\"video_de\"]}]}".getBytes();
                        os.write(input);
                        os.flush();
                        os.close();
                    }

                    InputStream content = new DataInputStream( conn.getInputStream() );

                    parser.setItemType(types[urlCounter]);

                    l = parser.parse( content );
                }

                // items is null only when onReset ran while this load was in progress; the result
                // is then discarded by returning null.
                if (items == null) {
                    result = null;
                    // Stop execution
                    break;
                }
                items.add(l);
            } catch (Exception e) {
                // Posted to the UI thread because a toast cannot be shown from this worker thread.
                // The first failing URL stops the loop, the lists gathered so far are returned,
                // and later URLs get no slot, so getItemCount reports 0 for them.
                Investment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ContextEx.toast( Investment.getAppContext(), R.string.network_error, Toast.LENGTH_LONG);
                    }
                });

                result = items;
                // Stop execution
                break;
            }
            ++urlCounter;
        }
        return result;
    }



    /**
     * Reuses the video entry tag; the base class only consults it when DOM parsing is switched on.
     */
    @Override
    protected String getItemTag() {
        return YoutubeDataLoader.YOUTUBE_ENTRY;
    }

    /**
     * POSTs the second argument as a UTF-8 JSON body to the URL given first and returns the HTTP
     * status message, such as "OK", not the reply body; any failure is printed and yields an empty
     * string.
     */
    protected String doInBackground(String... strings) {

        String urlString = strings[0]; // URL to call
        String data = strings[1]; //data to post
        String toReturn = "";

        try {
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            DataOutputStream os = new DataOutputStream(conn.getOutputStream());
            os.writeBytes(data);

            os.flush();
            os.close();

            toReturn = String.valueOf(conn.getResponseMessage());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return toReturn;
    }


}
