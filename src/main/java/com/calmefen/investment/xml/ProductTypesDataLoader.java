/*
 * Loads product types from each URL in turn, adding a session id parameter when the research login
 * is active, and parses every response with a ProductTypesXMLParser into one list per URL. Any
 * failure stops the loop, posts a network error toast to the main thread and returns the lists
 * gathered so far.
 */
package com.calmefen.investment.xml;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.calmefen.investment.Investment;
import com.calmefen.investment.R;
import com.calmefen.investment.extensions.ContextEx;
import com.calmefen.investment.research.ResearchLoginController;
import com.calmefen.investment.util.EBUtils;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ProductTypesDataLoader extends XMLDataLoader {


    public ProductTypesDataLoader(Context context, String[] urls, int[] types) {
        super(context, urls, types);
        parser = new ProductTypesXMLParser();
    }

    @Override
    public List<List<XMLItem>> loadInBackground() {
        items = new ArrayList<List<XMLItem>> (urls.length);

        int urlCounter = 0;
        try {
            for(String url : urls) {
                if(ResearchLoginController.isLoggedIn()) {
                    // The parameter is appended with &, so each URL must already carry a query
                    // string.
                    url += "&SessionId="+ ResearchLoginController.getSessionId();
                }

                URL purl = new URL(url);
                InputStream content = EBUtils.getNewStreamForURL(purl);
                // types is read in step with urls, so it needs at least as many entries; a shorter
                // array throws and ends in the error toast.
                parser.setItemType(types[urlCounter]);
                List<XMLItem> l = parser.parse(content);

                if(items == null) {
                    break;
                } else {
                    items.add(l);
                }
                urlCounter++;
            }
        } catch(Exception e) {
            // the toast has to be shown on the main thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    int duration = Toast.LENGTH_LONG;
                    ContextEx.toast(Investment.getAppContext(), R.string.network_error, duration);
                }
            });
         }

        return items;
    }

    @Override
    protected String getItemTag() { return MARKET_ITEM; }
}
