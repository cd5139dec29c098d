/*
 * Loads video feeds: each URL is read through EBUtils.getNewStreamForURL, parsed by
 * YoutubeXMLParserNew and stored as one list per URL, in URL order. Unlike the base loader it adds
 * no session ID, ignores paging and DOM parsing, and starts every run with an empty cache.
 */
package com.calmefen.investment.xml;

import android.content.Context;
import android.widget.Toast;

import com.calmefen.investment.Investment;
import com.calmefen.investment.R;
import com.calmefen.investment.extensions.ContextEx;
import com.calmefen.investment.util.EBUtils;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class YoutubeDataLoader extends XMLDataLoader {

    /**
     * Element name returned by getItemTag here and in WistiaDataLoader.
     */
    protected static String YOUTUBE_ENTRY = "entry";

    public YoutubeDataLoader(Context context, String[] urls, int[] types) {
        super(context, urls, types);

        parser = new YoutubeXMLParserNew();
    }

    @Override
    public List<List<XMLItem>> loadInBackground() {
        items = new ArrayList<>( urls.length );

        List<List<XMLItem>> result = items;
        int urlCounter = 0;
        for (String url : urls) {
            try {
                URL purl = new URL(url);
                InputStream content = EBUtils.getNewStreamForURL(purl);

                parser.setItemType( types[urlCounter]);

                List<XMLItem> l = parser.parse( content );

                // Null only after onReset cleared the cache mid-load; the result is then
                // discarded.
                if (items == null) {
                    result = null;
                    // Stop execution
                    break;
                }
                items.add( l );
            } catch (Exception e) {
                // Shown on the UI thread; the lists loaded before the failure are returned and the
                // remaining URLs are skipped.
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

    @Override
    protected String getItemTag() {
        return YOUTUBE_ENTRY;
    }
}
