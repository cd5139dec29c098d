/*
 * Loads the tutorial HTML at EBUtils.getTutorialFilePath(tID) into a WebView, sets the action bar
 * to the title, and logs a detail view in the tutorial section. onSaveInstanceState and onCreate
 * carry tID and title across recreation under the keys "tID" and "title".
 */
package com.calmefen.investment.knowhow;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.calmefen.investment.Investment;
import com.calmefen.investment.InvestmentFragment;
import com.calmefen.investment.R;
import com.calmefen.investment.util.EBUtils;

/**
 * Shows a tutorial HTML file in a WebView. setID and setTitle must be called before the view is
 * created; a fragment the system recreates gets both back from its saved state.
 */
public class KnowHowTutorialDetailFragment extends InvestmentFragment {
    protected String tID, title;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null bundle means a fresh instance, so the values given through the setters are kept.
        if (savedInstanceState != null) {
            tID = savedInstanceState.getString("tID");
            title = savedInstanceState.getString("title");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("tID", tID);
        outState.putString("title", title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        layout = (ViewGroup) inflater.inflate(R.layout.knowhow_tutorial_detail, container, false);
        WebView wv = (WebView) layout.findViewById(R.id.tutorial_view);
        String htmlFilePath =  EBUtils.getTutorialFilePath(tID);
        wv.loadUrl(htmlFilePath);
        getSherlockActivity().getSupportActionBar().setTitle(title);
        // This runs on every onCreateView, so returning to the fragment logs the view again. The
        // title must be non-null because the logging helper calls replace on it.
        logKnowHowDetailEvent(title, KnowHowDetailSection.tutorial);

        return layout;
    }

    public void setTitle(String newTitle){
        title = newTitle;
    }

    public void setID(String id){
        tID = id;
    }

    /**
     * Removes exactly one known paragraph wrapper before logging. For example, "<p
     * style='font-size:11pt;font-weight:bold'>Fonds</p>" becomes "Fonds", while any other markup
     * stays in the logged text.
     */
    protected void logKnowHowDetailEvent(String title, KnowHowDetailSection section){
        String titleWoHTML = title.replace("<p style='font-size:11pt;font-weight:bold'>", "").replace("</p>","");
        Investment.getWADispatcher().logViewOfKnowHowDetailPage(titleWoHTML,
                section.getValue(),
                titleWoHTML);
    }
}
