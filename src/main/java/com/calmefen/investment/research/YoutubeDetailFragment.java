/*
 * Shows one video entry: its title, a shortened timestamp, a description and an embedded player in
 * a VideoEnabledWebView. setYoutubeItem must be called before onCreateView, since every label
 * reads from the item. The player area's height comes from the screen size and orientation. A
 * VideoEnabledWebChromeClient gets both the video and non-video layouts, so it can switch between
 * them. onResume applies actionBarTitle when one is set.
 */
package com.calmefen.investment.research;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Html;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.calmefen.investment.InvestmentFragment;
import com.calmefen.investment.R;
import com.calmefen.investment.util.EBUtils;
import com.calmefen.investment.videowebview.VideoEnabledWebChromeClient;
import com.calmefen.investment.videowebview.VideoEnabledWebView;
import com.calmefen.investment.xml.YoutubeXMLItem;

public class YoutubeDetailFragment extends InvestmentFragment {
	
	/**
	 * Set before the view is created and never cleared; a null item makes onCreateView throw.
	 */
	private YoutubeXMLItem item;
	
	public void setYoutubeItem(YoutubeXMLItem i) {
		this.item = i;
	}
	
	public void onActivityCreated(Bundle savedInstanceState) { 
        super.onActivityCreated(savedInstanceState); 
       
    }

    public void onAttach(Activity activity) { 
        super.onAttach(activity);         
    }
   
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      
		ViewGroup layout = (ViewGroup)inflater.inflate(R.layout.youtube_detaillistitem, container, false);  
        // Keeps the root view in the inherited layout field.
        this.layout = layout;
        
        // initialize the name label:
        TextView title = (TextView) layout.findViewById(R.id.namelabel); 
        String name = this.item.getYoutubeTitle();
        name = Html.fromHtml(name).toString();	// remove HTML tags etc...
        title.setTypeface(EBUtils.getTypeface(2,getActivity()));
        title.setText(name);
        
        // initialize the datestamp label:
        String dateStamp = this.item.getTimestamp();
        // cut off the unneeded part:
        dateStamp = dateStamp.substring(0,dateStamp.length()-6);
        // The timestamp above has its last six characters cut off, so it must be at least six
        // characters long or substring throws.
        TextView datestampview = (TextView) layout.findViewById(R.id.timestamplabel); 
        datestampview.setTypeface(EBUtils.getTypeface(1,getActivity()));
        datestampview.setText(dateStamp);
    	
        // initialize the description label:
        TextView descLabel = (TextView) layout.findViewById(R.id.descriptiontext); 
        String desc = this.item.getYoutubeDescription();
        desc = Html.fromHtml(desc).toString();	// remove HTML tags etc...
        // Looks for "ID_" starting 17 characters from the end, followed by 14 more, then removes
        // all 17; for example "Market outlookID_" plus 14 characters becomes "Market outlook".
        if(desc.length() >= 17) {
            String check = desc.substring(desc.length()-17,desc.length()-14);
            if(check.equals("ID_")) {
            	// some content from wistia might have an extra part starting with "ID_" - this part should not be displayed
            	desc = desc.substring(0,desc.length()-17);
            }
        }
        
        descLabel.setTypeface(EBUtils.getTypeface(2,getActivity()));
        descLabel.setText(desc);
        
        // init youtube video:
        String wistiaVideoURL = EBUtils.getWistiaVideo(this.item.getYoutubeID());
       
        // init video webview:
        VideoEnabledWebView webView = (VideoEnabledWebView) layout.findViewById(R.id.youtube_embed);
        
	    // Initialize the VideoEnabledWebChromeClient and set event handlers
	    View nonVideoLayout = layout.findViewById(R.id.nonVideoLayout);
	    ViewGroup videoLayout = (ViewGroup) layout.findViewById(R.id.videoLayout);
	    
	    //calculate desired height:
	    WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		@SuppressWarnings("deprecation")
		Point point = new Point();
		try {
			// Display.getSize is missing on older API levels; the fallback uses the older getWidth
			// and getHeight.
			display.getSize(point);
		} catch (NoSuchMethodError ignore) { // Older device
			point.x = display.getWidth();
			point.y = display.getHeight();
		}
		ViewGroup.LayoutParams lp = videoLayout.getLayoutParams();
		int orientation = this.getResources().getConfiguration().orientation;
		// Landscape uses the screen height and portrait the width; for example, a 720 by 1280
		// portrait screen gives a video area of 570 pixels.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
		    lp.height = point.y-150; // some offset so we can see part of the description label...
		} else {
			 lp.height = point.x-150;
		}
		videoLayout.setLayoutParams(lp);
	    
	    // The client gets the root layout and the web view as well as both layouts, so it can swap
	    // the video area in and out.
	    VideoEnabledWebChromeClient webChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, layout, webView);
	    webView.setWebChromeClient(webChromeClient);
	    
	    // The player URL is built for every item but loaded only when the item has an ID.
	    if (this.item.getYoutubeID() != null)
            webView.loadUrl(wistiaVideoURL);
        
	    return layout;
       
      }
	
  	public void onResume() {
	 	super.onResume();	
	 	// Applies the title given to this fragment, if any, each time it returns to the
	 	// foreground.
	 	ActionBar ab = getSherlockActivity().getSupportActionBar();
	    if(actionBarTitle != null)
	    	ab.setTitle(actionBarTitle);
	}
  	
}
