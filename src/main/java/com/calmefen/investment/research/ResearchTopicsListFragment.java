/*
 * Shows research topics from an XML feed as a single-section list, adds one or two extra rows
 * after them, and opens a detail screen for the tapped row. onActivityCreated installs the adapter
 * and starts loader 0. onCreateLoader wraps the inherited urls in a ResearchTopicsDataLoader, and
 * onLoadFinished keeps the "topic" entries sorted by ID notation; for the CZ build it also records
 * the Czech and English language entries. The AT build adds Countries and Videos rows, the CZ
 * build only Countries, and clicks on those rows are recognised by their position at the end of
 * the adapter count. The CZ topic branch reads languageIDs, so it needs onLoadFinished to have run
 * first.
 */
package com.calmefen.investment.research;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.calmefen.investment.Investment;
import com.calmefen.investment.InvestmentActivity;
import com.calmefen.investment.R;
import com.calmefen.investment.market.DataItemsListFragment;
import com.calmefen.investment.util.EBUtils;
import com.calmefen.investment.xml.ResearchTopicsDataLoader;
import com.calmefen.investment.xml.XMLItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ResearchTopicsListFragment extends DataItemsListFragment{

	/**
	 * In the CZ build, slot 0 holds the Czech language entry's name and slot 1 the English one,
	 * refilled on each load; a language missing from the feed leaves its slot null.
	 */
	protected String[] headerTitles;
	/**
	 * ID notations of the same language entries, in the same slot order, used to build one
	 * research URL per language.
	 */
	protected String[] languageIDs;

	/**
	 * Value of an entry's ISIN field that marks it as a topic; onLoadFinished keeps only entries
	 * that match.
	 */
	protected String getListItemLabel() {
		return "topic";
	}

	/**
	 * Value of the ISIN field that marks a language entry, read only in the CZ build.
	 */
	protected String getLanguageItemLabel() {
		return "language";
	}
	
	protected void onListItemClickAT(ListView l, View v, int position, long id) {

		// The adapter count includes two extra rows after the topics: with 5 topics the count is
		// 7, position 6 opens Videos, 5 opens Countries and 0 to 4 open topics.
		if(position == adapter.getCount()-1) {
			
			// VIDEOS PLAYLIST 
			Bundle args = new Bundle();
			String[] titles = {""};
			String[] itemTypes = {""};
			String playlistURL = EBUtils.getWistiaPlaylistURL("");
			String[] urls = new String[1];
			urls[0] = playlistURL;
			args.putStringArray("urls", urls);
			args.putStringArray("titles", titles);
			args.putStringArray("types", itemTypes);
			YoutubePlaylistFragment researchFragment = new YoutubePlaylistFragment();
			researchFragment.setArguments(args);
			researchFragment.setActionBarTitle(EBUtils.getStringFromResource(R.string.videos));
			
			// The hosting activity must be an InvestmentActivity or this cast throws.
			InvestmentActivity activity = (InvestmentActivity)getActivity();
			activity.setDetailContent(R.id.fragment_main_content, researchFragment, true);
			
			ActionBar ab = Investment.getActivity().getSupportActionBar();
            ab.setTitle(EBUtils.getStringFromResource(R.string.videos));
		}
		else if(position == adapter.getCount()-2) {
		
			// COUNTRIES 
			ResearchCountriesListFragment researchMain = new ResearchCountriesListFragment();
            Bundle args = new Bundle();
            String researchTopicsURL = EBUtils.getResearchTopicsURL();
            String[] urls = new String[1];
            urls[0] = researchTopicsURL;
            String[] titles = new String[1];
            // The countries screen gets one title, type and subtype slot, each null, to match its
            // single URL.
            titles[0] = null;
            String[] itemTypes = new String[1];
            itemTypes[0] = null;
            String[] itemSubTypes = new String[1];
            itemSubTypes[0] = null;
            args.putStringArray("urls", urls);	
            args.putStringArray("titles", titles);
            args.putStringArray("types", itemTypes);
            args.putStringArray("subtypes", itemSubTypes);
            args.putString("screenTitle", EBUtils.getStringFromResource(R.string.Research_Economy));
            researchMain.setArguments(args);
        
            InvestmentActivity activity = (InvestmentActivity)getActivity();
    		activity.setDetailContent(R.id.fragment_main_content, researchMain, true);
    		
    		ActionBar ab = Investment.getActivity().getSupportActionBar();
            ab.setTitle(EBUtils.getStringFromResource(R.string.Research_Economy));
		}
		else {
			
			Bundle args = new Bundle();
			String[] titles = new String[1];
			titles[0] = "";
			String[] itemTypes = new String[1];
			itemTypes[0] = "";
			
			// The adapter turns the flat list position into a row and section before looking up
			// the topic.
			int row = adapter.getRow(position);
			int section = adapter.getSection(position);
			XMLItem item = adapter.getItem(row,section);
	         
			String idString = item.getIDNotation();
			String title = item.getName();
			
			// Requests the first page of the topic's research: empty strings for the two extra
			// filters, the default block size and offset 0.
			String researchURL = EBUtils.getResearchItemsURL(idString, "", "", EBUtils.getDefaultResearchBlocksize(), 0);
			String[] urls = new String[1];
			urls[0] = researchURL;
			args.putStringArray("urls", urls);
			args.putStringArray("titles", titles);
			args.putStringArray("types", itemTypes);
			ResearchItemsListFragment researchFragment = new ResearchItemsListFragment();
			researchFragment.setArguments(args);
			researchFragment.setActionBarTitle(title);
			researchFragment.setTopicCode(idString);
			InvestmentActivity activity = (InvestmentActivity)getActivity();
			activity.setDetailContent(R.id.fragment_main_content, researchFragment, true);
		
			ActionBar ab = Investment.getActivity().getSupportActionBar();
	        ab.setTitle(title);
		}
	}
	
	protected void onListItemClickCZ(ListView l, View v, int position, long id) {
		
		// In the CZ build only Countries follows the topics, so the last position is the Countries
		// row.
		if(position == adapter.getCount()-1) {
			
			// COUNTRIES 
			ResearchCountriesListFragment researchMain = new ResearchCountriesListFragment();
            Bundle args = new Bundle();
            String researchTopicsURL = EBUtils.getResearchTopicsURL();
            String[] urls = new String[1];
            urls[0] = researchTopicsURL;
            // Two empty types and subtypes line up with the two language slots of headerTitles;
            // the language IDs are also passed on directly.
            String[] titles = headerTitles;
            String[] itemTypes = new String[] {"", ""};
            String[] itemSubTypes = new String[] {"", ""};
            args.putStringArray("urls", urls);	
            args.putStringArray("titles", titles);
            args.putStringArray("types", itemTypes);
            args.putStringArray("subtypes", itemSubTypes);
            args.putString("screenTitle", EBUtils.getStringFromResource(R.string.Research_Economy));
            researchMain.setArguments(args);
            researchMain.setLanguageIDs(languageIDs);
            researchMain.setHeaderTitles(headerTitles);
        
            InvestmentActivity activity = (InvestmentActivity)getActivity();
    		activity.setDetailContent(R.id.fragment_main_content, researchMain, true);
    		
    		ActionBar ab = Investment.getActivity().getSupportActionBar();
            ab.setTitle(EBUtils.getStringFromResource(R.string.Research_Economy));
		}
		else {
			Bundle args = new Bundle();
			String[] titles = new String[1];
			titles[0] = "";
			String[] itemTypes = new String[1];
			itemTypes[0] = "";
			
			int row = adapter.getRow(position);
			int section = adapter.getSection(position);
			XMLItem item = adapter.getItem(row,section);
	         
			String idString = item.getIDNotation();
			String title = item.getName();
			String[] urls;
			String researchURL;
			String researchURLCZ;
			String researchURLEN;
			
			// Builds one URL per language. Index 0 is Czech and index 1 is English, in the same
			// order as headerTitles, so each URL lines up with its section title. Both slots are
			// always there; a language the feed does not list leaves its slot null.
			if(languageIDs[0] != null && languageIDs[1] != null) { // CZ-EN VERSION
				researchURLCZ = EBUtils.getResearchItemsWithLanguageURL(idString, "", "", languageIDs[0], EBUtils.getDefaultResearchBlocksize(), 0);
				researchURLEN = EBUtils.getResearchItemsWithLanguageURL(idString, "", "", languageIDs[1], EBUtils.getDefaultResearchBlocksize(), 0);
				urls = new String[2];
				urls[0] = researchURLCZ;
				urls[1] = researchURLEN;
				titles = headerTitles;
				itemTypes = new String[] {"", ""};
			}
			else {// CZ-ONLY VERSION
				// When either language is missing, a single URL without a language filter is used,
				// and titles and itemTypes stay the one-empty-string arrays set above.
				researchURL = EBUtils.getResearchItemsURL(idString, "", "", EBUtils.getDefaultResearchBlocksize(), 0);
				urls = new String[1];
				urls[0] = researchURL;
			}

			args.putStringArray("urls", urls);
			args.putStringArray("titles", titles);
			args.putStringArray("types", itemTypes);
			ResearchItemsListFragment researchFragment = new ResearchItemsListFragment();
			researchFragment.setArguments(args);
			researchFragment.setActionBarTitle(title);
			researchFragment.setTopicCode(idString);
			InvestmentActivity activity = (InvestmentActivity)getActivity();
			activity.setDetailContent(R.id.fragment_main_content, researchFragment, true);
		
			ActionBar ab = Investment.getActivity().getSupportActionBar();
	        ab.setTitle(title);
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The base class handles the click first; anything that is not the AT build takes the CZ
		// path.
		super.onListItemClick(l, v, position, id);
		
		if(EBUtils.isBuildVersionAT())
			onListItemClickAT(l,v,position,id);
		else
			onListItemClickCZ(l,v,position,id);
	}
	
	public Loader<List<List<XMLItem>>> onCreateLoader(int id, Bundle args) {
		
        // One type code per URL, so the loader gets parallel arrays of the same length.
        int[] t = new int[this.urls.length];
        for(int i=0;i<this.urls.length;i++) {
        	t[i] = -1;	// we do not want to categorize research items by type!!!
        }
    	
    	return new ResearchTopicsDataLoader(getActivity(),this.urls,t);
	}
	
	public void onLoadFinished(Loader<List<List<XMLItem>>> loader, List<List<XMLItem>> data) {
		List<List<XMLItem>> newData = new ArrayList<List<XMLItem>>(1);  	
      	
		if(EBUtils.isBuildVersionCZ()) {
	      	// New arrays on each load, so language data from an earlier load does not carry over.
	      	headerTitles = new String[2];
			languageIDs = new String[2];
		}
      	
		if (data.size() > 0) {
			
	    	// Only the first list in the loaded data is read.
	    	List<XMLItem> l = data.get(0);
	    	if(l.size() > 0) {
	    	
	    		ArrayList<XMLItem> newA = new ArrayList<XMLItem>();
		    	
	    		for(XMLItem i : l) {
	    			if(i.getISIN().equals(getListItemLabel()))
	    				newA.add(i);
	    		}
		    	
	    		Comparator<XMLItem> idComparator = new Comparator<XMLItem>() {
					@Override
					public int compare(XMLItem x1, XMLItem x2) {
						
						String idString1 = x1.getIDNotation();
						String idString2 = x2.getIDNotation();
						
						// The comparison is on strings, so an ID of "10" sorts before "2".
						return idString1.compareTo(idString2);
					}
	    		};
	    		Collections.sort(newA, idComparator);
	    		
	    		newData.add(newA);
		    	
	    		if(EBUtils.isBuildVersionCZ()) {
		    		for(XMLItem i : l) {
		    			if(i.getISIN().equals(getLanguageItemLabel())) {
		    				// Language entries are matched by name, ignoring case, against the
		    				// localised language strings; a later match overwrites an earlier one.
		    				if(i.getName().equalsIgnoreCase(EBUtils.getStringFromResource(R.string.language_czech))) {
		    					headerTitles[0] = i.getName();
		    					languageIDs[0] = i.getIDNotation();
		    				}
		    				else if(i.getName().equalsIgnoreCase(EBUtils.getStringFromResource(R.string.language_english))) {
		    					headerTitles[1] = i.getName();
		    					languageIDs[1] = i.getIDNotation();
		    				}
		    			}
		    		}
	    		}
	    	}
      	}
		
	  	// If the data or its first list is empty, newData stays empty, getCount returns 0 and the
	  	// empty text is shown.
	  	adapter.setData(newData);
	  	// The adapter's override discards these titles and the item types.
	  	adapter.setSectionTitles(headerTitles);
		adapter.setItemTypes(itemTypes);
	  	
	    // The list should now be shown.
	    if (isResumed()) {
	        // Animates the list in only when the fragment is already resumed.
	        setListShown(true);
	    } else {
	        setListShownNoAnimation(true);
	    }
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setEmptyText(EBUtils.getTitle(R.string.nodata));
		// The empty view set up by setEmptyText is taken to be a TextView so it can be recoloured.
		TextView tv = (TextView) getListView().getEmptyView();
		tv.setTextColor(getActivity().getResources().getColor(R.color.egMidBlue));
		
        // The adapter must exist before initLoader, because onLoadFinished writes into it.
        adapter = new ResearchTopicsListAdapter(getActivity());
        setListAdapter(adapter);
        
        // The list stays hidden until onLoadFinished shows it.
        setListShown(false);
 		getLoaderManager().initLoader(0, null, this);
 		
 		// dividers:
    	getListView().setCacheColorHint(Color.TRANSPARENT);
    	getListView().setDivider(new ColorDrawable(getActivity().getResources().getColor(R.color.egMidBlue)));
        getListView().setDividerHeight(1);
	}
  
	public void onResume() {
		super.onResume();
		
		// Logs the overview visit and resets the title on every resume, since the detail screens
		// opened from here set their own titles.
		Investment.getWADispatcher().logViewOfResearchOverviewPage("Topics",EBUtils.getStringFromResource(R.string.research));
		
		ActionBar ab = Investment.getActivity().getSupportActionBar();
        ab.setTitle(EBUtils.getStringFromResource(R.string.research));
	}
	
	/**
	 * Caches a row's views in its tag so recycled rows skip findViewById.
	 */
	static class ResearchTopicViewHolder {
		public TextView name;
		public ImageView topicIcon;
	}

	public class ResearchTopicsListAdapter extends DataItemsListAdapter {

		protected String[] headerTitles;
		protected String[] itemTypes;
		
		/**
		 * The video and countries IDs belong to the extra rows made by getItemAT and getItemCZ;
		 * the other five are compared with topic ID notations only to pick icons.
		 */
		private static final String VIDEO_ITEM_ID 			= "VideoItemID";	
		private static final String COUNTRIES_ITEM_ID 		= "CountriesItemID";
		private static final String MACRO_ITEM_ID 			= "1";
		private static final String EQUITY_ITEM_ID 			= "2";
		private static final String COMMODITY_ITEM_ID 		= "3";
		private static final String CREDIT_ITEM_ID 			= "4";
		private static final String CURRENCY_ITEM_ID 		= "5";
		
		public ResearchTopicsListAdapter(Context context) {
			super(context);
			this.context = context;
		}
		
		@Override
		public void setSectionTitles(String[] t) {
			// Ignores t and always sets one empty title, so the topics list shows a single
			// untitled section.
			headerTitles = new String[] {""};
		}
		
		@Override
		public void setItemTypes(String[] t) {
			itemTypes = new String[] {""};
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
	    	
			// The list has one section, so section 0 is always used.
			XMLItem d = getItem(position,0);

			if (d == null) {
				row = null;
			}
			else {
		
				// A new row is inflated and given a holder only when no recycled view is passed
				// in.
				if (row == null) {
					// inflate:
					row = ResearchTopicsListFragment.this.getActivity().getLayoutInflater().inflate(R.layout.research_topicslistitem, parent, false);
	            
					ResearchTopicViewHolder viewHolder = new ResearchTopicViewHolder();
					viewHolder.name      = (TextView) row.findViewById(R.id.name);
					viewHolder.topicIcon = (ImageView) row.findViewById(R.id.topicimage);	
					row.setTag(viewHolder);
				}
	            
				ResearchTopicViewHolder holder = (ResearchTopicViewHolder) row.getTag();
	         
				// name
				String name = d.getName();
				// Html.fromHtml strips markup and decodes entities in the topic name.
				name = Html.fromHtml(name).toString();
				holder.name.setTypeface(EBUtils.getTypeface(2, this.getContext()));
				holder.name.setText(name);
				holder.name.setBackgroundColor(getContext().getResources().getColor(R.color.egTransparent));
	         
				// icon
				holder.topicIcon.setImageDrawable(getIconForItemID(d.getIDNotation()));
			}
	         
			return row;
		}
		
		/**
		 * Unknown IDs return null, which leaves the row's icon empty.
		 */
		protected Drawable getIconForItemID(String id) {
			
			if(id.equals(VIDEO_ITEM_ID))
				return EBUtils.getDrawableForResource(R.drawable.research_videos_b);
			else if(id.equals(COUNTRIES_ITEM_ID))
				return EBUtils.getDrawableForResource(R.drawable.research_countries_b);
			else if (id.equals(MACRO_ITEM_ID))
				return EBUtils.getDrawableForResource(R.drawable.research_macro_b);
			else if (id.equals(EQUITY_ITEM_ID))		
				return EBUtils.getDrawableForResource(R.drawable.research_equity_b);
			else if (id.equals(CREDIT_ITEM_ID))	
				return EBUtils.getDrawableForResource(R.drawable.research_credits_b);
			else if (id.equals(COMMODITY_ITEM_ID))
				return EBUtils.getDrawableForResource(R.drawable.research_commodities_b);
			else if (id.equals(CURRENCY_ITEM_ID))		
				return EBUtils.getDrawableForResource(R.drawable.research_fx_b);
			else
				return null;
		}
		
		@Override
		public int getCount() {
			int r = super.getCount();
			// An empty topic list stays at 0, so the extra rows appear only once topics exist.
			if(r != 0) {
				if(EBUtils.isBuildVersionAT()) {
					// we add "COUNTRIES" and "VIDEOS" titles 
					r += 2;
				}
				else
					// we add the "COUNTRIES" title
					r += 1;
			}
			return r;
		}   
		
		protected XMLItem getItemAT(int position, int section) {
			
			List<XMLItem> l = super.getItem(section);
			// With 5 topics: positions 0 to 4 return topics, 5 returns a new Countries item, 6 a
			// new Videos item, and 7 or more return null.
			return position == l.size() 
					// this is the Countries item:
					? new XMLItem("", COUNTRIES_ITEM_ID, EBUtils.getStringFromResource(R.string.Research_Economy), "", "", "")
					: position == l.size() + 1
					// this is the Videos item:
					? new XMLItem("", VIDEO_ITEM_ID, EBUtils.getStringFromResource(R.string.videos), "", "", "")
					: (l.size() < position+1
					// this is any other item:
					? null
					: l.get(position));
		}
		
		protected XMLItem getItemCZ(int position, int section) {
			
			List<XMLItem> l = super.getItem(section);
			// With 5 topics: positions 0 to 4 return topics and 5 returns a new Countries item.
			return position == l.size() 
					// this is the Countries item:
					? new XMLItem("", COUNTRIES_ITEM_ID, EBUtils.getStringFromResource(R.string.Research_Economy), "", "", "")
					: (l.size() < position
					// this is any other item:
					? null
					: l.get(position));
		}
		
		@Override
		public XMLItem getItem(int position, int section) {
			// Every lookup, including getView and the click handlers, picks its row layout by
			// build variant here.
			return EBUtils.isBuildVersionAT() ? getItemAT(position,section) : getItemCZ(position,section);
		}
		 
		@Override
		public String getTitle(int section) {
			// second level title 
	    	return "";
	    }         
	}
}
