/*
 * Loads XML data as a list of sections and shows it as one flattened list. Arguments are read in
 * onAttach, the list and loader 0 are set up in onActivityCreated, and onLoadFinished hands
 * sections, titles and types to the adapter before revealing the list. Between onResume and
 * onPause a broadcast receiver listens for login changes and restarts the loader when the research
 * login state differs from the one last recorded. The adapter keeps one element per section and
 * maps flat positions to section and row; subclasses replace the adapter, loader and row
 * rendering.
 */
package com.calmefen.investment.market;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.calmefen.investment.Investment;
import com.calmefen.investment.R;
import com.calmefen.investment.ReloadableFragment;
import com.calmefen.investment.research.ResearchLoginController;
import com.calmefen.investment.util.EBUtils;
import com.calmefen.investment.xml.XMLDataLoader;
import com.calmefen.investment.xml.XMLItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DataItemsListFragment extends SherlockListFragment implements ReloadableFragment, LoaderManager.LoaderCallbacks<List<List<XMLItem>>> {
    
	protected BroadcastReceiver receiver;
	protected String[] urls;
	protected String[] headerTitles;
	protected String[] itemTypes;
	protected String[] itemSubtypes;
	/**
	 * Title re-applied on every resume when non-null; subclasses clear it to keep their own title.
	 */
	protected String actionBarTitle = null;
	/**
	 * Login state last applied to the loaded data, compared by changedLoginStatus when a login
	 * broadcast arrives.
	 */
	protected boolean lastStatusIsLoggedIn = false;
	/**
	 * Login state recorded in onPause, compared on the next resume to reload data after a change
	 * made while paused.
	 */
	protected boolean loginStatusAtPause = false;
	protected int overridePrecision = XMLItem.OVERRIDE_PRECISION_NONE;
	protected int maxPrecision = XMLItem.OVERRIDE_PRECISION_NONE;
	
	protected List<List<XMLItem>> itemsCache;
				
	protected DataItemsListAdapter adapter;
	protected XMLDataLoader dataLoader;

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setEmptyText(EBUtils.getTitle(R.string.nodata));
		((TextView)this.getListView().getEmptyView()).setTextColor(getActivity().getResources().getColor(R.color.egMidBlue));
		
		adapter = new DataItemsListAdapter(getActivity());
		setListAdapter(adapter);
		setListShown(false);
		
		
        lastStatusIsLoggedIn = ResearchLoginController.isLoggedIn();
		
		getListView().setCacheColorHint(Color.TRANSPARENT);
		getListView().setDivider(new ColorDrawable(getActivity().getResources().getColor(R.color.egMidBlue)));
		getListView().setDividerHeight(1);
		
		getLoaderManager().initLoader(0, null, this);
	    
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
	}
		
	private void addReceiver() {
		final DataItemsListFragment fragment = this;
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				if (i.getAction().equals(EBUtils.LOGIN_INTENT)) {
					// Only a real change of login state restarts loader 0; the new state is
					// recorded afterwards, so repeated broadcasts with the same state do nothing.
					if (fragment.changedLoginStatus()) {
						getLoaderManager().restartLoader(0, null, fragment);	
						setLoginStatus(ResearchLoginController.isLoggedIn());
					}
				}
			}
		};
		
		IntentFilter intf = new IntentFilter();
		intf.addAction(EBUtils.LOGIN_INTENT);
		getActivity().registerReceiver(receiver, intf);
		
		// Catches a login change that happened while no receiver was registered. On the first
		// resume loginStatusAtPause is still false, so a logged-in user triggers one restart here.
		if (loginStatusAtPause != ResearchLoginController.isLoggedIn()) {
			getLoaderManager().restartLoader(0, null, this);	
			setLoginStatus(ResearchLoginController.isLoggedIn());
		}
	}
	
	private void removeReceiver() {
		if (receiver != null) {
			// Wrapped because the platform throws when the receiver is not registered; the error
			// is only printed.
			try {
				getActivity().unregisterReceiver(receiver);
			} catch (Exception e) {
				System.err.println(e.getMessage());
			}
		}
		
		loginStatusAtPause = ResearchLoginController.isLoggedIn();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {		
		if (menu != null) {
	        MenuItem reloadItem = menu.findItem(R.id.menu_reload);
	        // The reload item is inflated only when the menu does not already hold it, so repeated
	        // menu creation adds no duplicate.
	        if (reloadItem == null)
	        	inflater.inflate(R.menu.reload_menu, menu);
		}
		
		super.onCreateOptionsMenu(menu, inflater);
				
		// make sure we display the correct login state in the action bar
		Investment.getActivity().updateCurrentLoginIcons();
	}

    @Override
    public void reloadFragment() {
        // Hides the list first so the progress display shows until onLoadFinished reveals the list
        // again.
        setListShown(false);
		getLoaderManager().restartLoader(0, null, this);
    }
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		urls = getArguments().getStringArray("urls");
		headerTitles = getArguments().getStringArray("titles");
		
		// Null titles stay null; the others are upper-cased with German locale rules.
		for (int i = 0; i < headerTitles.length; i++) {
			if (headerTitles[i] != null)
				headerTitles[i] = headerTitles[i].toUpperCase(Locale.GERMAN);
		}
		
		itemTypes = getArguments().getStringArray("types");
		itemSubtypes = getArguments().getStringArray("subtypes");
				
		itemsCache = new ArrayList<List<XMLItem>>();
	}
	   
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
	}
	
	@Override
	public Loader<List<List<XMLItem>>> onCreateLoader(int id, Bundle args) {
		int[] t = new int[urls.length];
		for (int i = 0; i < urls.length; i++) {
			try {
				// A null or non-numeric type makes parseInt throw NumberFormatException, turning
				// that slot into -1.
				t[i] = Integer.parseInt(itemTypes[i]);
			} catch (NumberFormatException e) {
				t[i] = -1; // signal that we don't know the type yet
			}
		}

		return new XMLDataLoader(getActivity(), urls, t);
	}
	
	
	@Override
	public void onLoadFinished(Loader<List<List<XMLItem>>> loader, List<List<XMLItem>> data) {
		adapter.setData(data);
		adapter.setSectionTitles(headerTitles);
		adapter.setItemTypes(itemTypes);
		
		// The list animates in only when the fragment is resumed; otherwise it appears at once.
		if (isResumed())
			setListShown(true);
		else
			setListShownNoAnimation(true);
		
		
	}
    
	@Override
	public void onLoaderReset(Loader<List<List<XMLItem>>> loader) {
		// Empties the adapter so the list drops the released data.
		adapter.setData(null);
	}
	      
	public void setActionBarTitle(String title) {
		actionBarTitle = title;
		// Skipped when no activity is available, but the title is still stored for the next
		// resume.
		if (Investment.getActivity() != null) {
			Investment.getActivity().setTitle(title);
			Investment.getActivity().getSupportActionBar().setTitle(title);
		}
	}
	
	public void onResume() {
		super.onResume();

		if (actionBarTitle != null)
			setActionBarTitle(actionBarTitle);
		
		addReceiver();
	}
	
	public void onPause() {
		super.onPause();
		removeReceiver();
	}
	
	public boolean changedLoginStatus() {
		return ResearchLoginController.isLoggedIn() != lastStatusIsLoggedIn;
	}
	
	public void setLoginStatus(boolean loginStatus) {
		lastStatusIsLoggedIn = loginStatus;
	}
		
	protected String getLoggingURL() {
		String url = "";
		if (urls.length > 0)
			url = urls[0];
		return EBUtils.buildLoggingURL(url);
	}
	
    /**
     * Each array element is one section's item list; the methods below flatten sections into one
     * position range and map positions back.
     */
    public class DataItemsListAdapter extends ArrayAdapter<List<XMLItem>> {

		protected Context context;

        /**
         * This constructor does not set the context field; the one-argument form and the
         * subclasses set it.
         */
        public DataItemsListAdapter(Context context, int id) {
			super(context, id);
		}
        
        
        public DataItemsListAdapter(Context context) {
        	this(context, R.layout.price_listitem);
			this.context = context;
		}
        
        public void setData(List<List<XMLItem>> data) {
        	clear();
        	if (data != null) {
	        	for (List<XMLItem> l: data)
	        		add(l);
        	}
        }
        
    	protected String[] headerTitles;
    	protected String[] itemTypes;
		
		public void setSectionTitles(String[] t) { headerTitles = t; }
		public void setItemTypes(String[] t) { itemTypes = t; }
        
        @Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Base rendering only writes a fixed text into the name view; subclasses override
			// getView to bind item data.
			View row = convertView;
			if (row == null) {
				LayoutInflater inflater = getActivity().getLayoutInflater();
				row = inflater.inflate(R.layout.price_listitem, parent, false);
			}

			TextView tv = (TextView)row.findViewById(R.id.name);
			tv.setText("test");

			return row;	
		}

        
        @Override
        public int getCount() {
        	// Counts rows, not sections: sections of sizes 3 and 2 give 5.
        	int c = super.getCount();
        	int r = 0;
        	for (int i = 0; i < c; i++) {
        		List<XMLItem> l = getItem(i);
        		r += l.size();
        	}
        	return r;
        }
        
        public int getSectionCount() {
        	return super.getCount();
        }
        
        public XMLItem getItem(int position, int section) {
    		List<XMLItem> l = getItem(section);
    		// Returns null when the row lies past the end of the section, for example row 3 in a
    		// section of 3 items.
    		return (l.size() < position + 1) ? null : l.get(position);
        }
        
        public int getRow(int position) {
        	// Example with sizes 3 and 2: position 4 skips the first section (s becomes 3) and
        	// returns row 1. Past the end it returns the last flat position; with no sections it
        	// returns -1.
        	int c = super.getCount();
        	int s = 0;
        	for (int i = 0; i < c; i++) {
        		List<XMLItem> l = getItem(i);
        		if (l.size() + s > position)
        			return position-s;
        		s += l.size();
        	}
        	return s-1;
        }
        
        public int getSection(int position) {
        	// Same walk as getRow but returns the section index: position 4 gives section 1; past
        	// the end the last section; with no sections -1.
        	int c = super.getCount();
        	int s = 0;
        	for (int i = 0; i < c; i++) {
        		List<XMLItem> l = getItem(i);
        		if (l.size() + s > position)
        			return i;
        		s += l.size();
        	}
        	return c-1;
        }
        
        @Override
        public long getItemId(int position) {
        	return position;
        }

    	
    	public String getTitle(int section) { return headerTitles[section]; }
			
		

    }
    
    /**
     * Has no effect here; ArbitrageItemsListFragment calls it on its enclosing fragment after each
     * load.
     */
    public void arbitrageLoadFinished() {}
    /**
     * Stored here and forwarded by ArbitrageItemsListFragment when it opens a detail fragment.
     */
    public void setOverridePrecision(int op) { overridePrecision = op; }
    public void setMaxPrecision(int op) { maxPrecision = op; }




}
