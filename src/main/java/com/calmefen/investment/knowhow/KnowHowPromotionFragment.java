/*
 * Shows the promotion page in a WebView. onCreateView hides the info toggle group, sets up the
 * WebView and installs a client that injects a CSS rule each time a page finishes loading. It then
 * calls reloadInfoView, which enables JavaScript, loads the URL from EBUtils.getPromotionURL() and
 * puts the title in the action bar. The title starts as the promotion-name string resource.
 */
package com.calmefen.investment.knowhow;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calmefen.investment.InvestmentFragment;
import com.calmefen.investment.R;
import com.calmefen.investment.util.EBUtils;

public class KnowHowPromotionFragment extends InvestmentFragment {
    protected WebView infoView;
    protected String selection, tID, title;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        layout = (ViewGroup) inflater.inflate(R.layout.info_detail, container, false);
        layout.findViewById(R.id.info_toggle_group).setVisibility(View.GONE);
        WebView wv = (WebView) layout.findViewById(R.id.info_view);
        // Together these settings make the WebView honour the page's viewport and zoom out so the
        // page's full width fits on screen.
        wv.getSettings().setLoadWithOverviewMode(true);
        wv.getSettings().setUseWideViewPort(true);

        infoView = wv;
        selection = "info";
        // The default title is reset on every onCreateView. A title given through setTitle before
        // that call is therefore replaced, and one given afterwards only appears on a later
        // reload.
        title = EBUtils.getStringFromResource(R.string.tutorial_promo_name);
        infoView.setWebViewClient(new WebViewClient() {
            // Runs after each page load and uses the WebView's current pixel size. The width
            // declaration sits inside a CSS comment, so only padding, background, font, colour and
            // height take effect, with a fixed font size of 36px.
            public void onPageFinished(WebView view, String url) {
                int w = view.getWidth();
                int h = view.getHeight();
                int fontsize = 36;
                // The rule is wrapped in literal double quotes so it becomes a JavaScript string
                // argument to createTextNode.
                String style = "\"body { " +
                		"/* width: " +
                		w +
                		"px; */ padding: 20px; background: -webkit-gradient(linear, 0 0, 0 250, from(#DAECF9), to(#FFFFFF))"
                        + "; font-family: Arial, Verdana; font-size: "
                        + fontsize
                        + "px; color: #335c85;text-align: left; height: "
                        + h
                        + "px;}\"";
                String javascript = "var styleNode = document.createElement('style');\n"
                        + "styleNode.type = \"text/css\";\n"
                        + "var styleText = document.createTextNode("
                        + style
                        + ");\n"
                        + "styleNode.appendChild(styleText);\n"
                        + "document.getElementsByTagName('head')[0].appendChild(styleNode);\n";
                // The script appends a style element to the first head element of the loaded
                // document. It only runs because reloadInfoView turns JavaScript on.
                view.loadUrl("javascript:" + javascript);
            }
        });
        reloadInfoView();
        return layout;
    }

    public void setTitle(String newTitle) {
        title = newTitle;
    }

    public void setID(String id) {
        tID = id;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void reloadInfoView() {
        String htmlFilePath = EBUtils.getPromotionURL();
        // JavaScript is enabled before loadUrl so the injection in onPageFinished can run on the
        // first page load.
        infoView.getSettings().setJavaScriptEnabled(true);
        infoView.loadUrl(htmlFilePath);
        getSherlockActivity().getSupportActionBar().setTitle(title);
    }
}
