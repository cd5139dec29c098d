/*
 * Shows market price items in a sectioned list fed by a MarketItemDataLoader. A header spinner and
 * button pick the sort field and direction, the list can page in more items when scrolled to its
 * end, and stock rows can open an inline arbitrage sub-list. The sort state and page number are
 * folded into every request URL in onCreateLoader. Each sort change, reload or scroll to the end
 * restarts loader 0, and onLoadFinished hands the result to the inner PriceItemsListAdapter. Its
 * setData replaces sections on page 0 and appends on later pages, removing the scroll listener
 * once no further page is worth fetching.
 */
package com.calmefen.investment.market;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.calmefen.investment.Investment;
import com.calmefen.investment.InvestmentActivity;
import com.calmefen.investment.R;
import com.calmefen.investment.util.EBUtils;
import com.calmefen.investment.xml.MarketItemDataLoader;
import com.calmefen.investment.xml.XMLItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The fragment passes itself as loader callbacks, spinner listener and scroll listener, so all
 * three routes read and reset the same sort and paging fields declared below.
 */
public class PriceItemsListFragment extends DataItemsListFragment implements AdapterView.OnItemSelectedListener, AbsListView.OnScrollListener {

	/**
	 * Raw sort keys. selectedSortFilter indexes into this array. A non-empty array also adds the
	 * spinner header, which shifts list positions by one, and switches the loader to its DOM
	 * parser.
	 */
	private String[] sortFilter = new String[]{};
	private int selectedSortFilter = 0;
	/**
	 * Only the exact string "ASC" counts as ascending; any other value shows the down symbol and
	 * is toggled back to "ASC" by the sort button.
	 */
	private String sortDirection = EBUtils.getDefaultSortDirection();
	private int blockSize = EBUtils.getDefaultBlocksize();
	/**
	 * Zero-based page sent with each request. A sort change, reload or nothing-selected resets it
	 * to 0, and onScrollStateChanged increments it.
	 */
	private int pageNumber = 0;
	/**
	 * Set while a next-page request is in flight so repeated idle scroll events at the bottom do
	 * not request the same page twice; onLoadFinished clears it.
	 */
	private boolean shouldLoadNextPage = false;
	protected boolean shouldUseUnits = false;
	
	private ArrayList<String> nameSortFilter = null;
	private Spinner sortSpinner;
	private ArrayAdapter<String> sortSpinnerAdapter;
	/**
	 * True until the spinner's first onItemSelected call, which only applies the current filter's
	 * extra info instead of reloading. While true, logSortAction logs nothing.
	 */
	private boolean firstAfterLoadSelected = true;
	private View footerView = null;
	private View headerView = null;
	private boolean isPagedView = false;
	private boolean shouldShowArbitrageButton = true;
	/**
	 * These three fields describe the one open arbitrage panel. openArbitrageView in the adapter
	 * writes them and closes the previous panel before opening another.
	 */
	private Fragment arbitrageFragment = null;
	private FrameLayout arbitrageFrame = null;
	private View currentRow = null;
	private Button sortButton;
	
	protected Comparator<XMLItem> itemComparator = null;
	
	protected boolean isErsteFixing = false;
	protected boolean isErsteMetal = false;

	private boolean headerCreated = false;

	private int scrollPosition = 0;
	
	public void setSortFilter(String[] sf){
		sortFilter = sf;
	}
	
	public void setIsPagedView(boolean isPagedView) {
		this.isPagedView = isPagedView;
	}

	public void setShouldShowArbitrageButton(boolean ab) {
		shouldShowArbitrageButton = ab;
	}
	
	/**
	 * Only switches units on. A value of zero or below leaves the flag as it was, so it is never
	 * turned back off here.
	 */
	public void setUseUnits(int u) {
		if (u > 0)
			shouldUseUnits = true;
	}
	
	public boolean getShouldUseUnits() {
		return shouldUseUnits;
	}
	
	public void setIsErsteFixing(boolean b) {
		isErsteFixing = b;
	}
	
	public void setIsErsteMetal(boolean b) {
		isErsteMetal = b;
	}
	
	public void setComparator(Comparator<XMLItem> c) {
		itemComparator = c;
	}
	
	/**
	 * restartLoader drops the current loader's results and starts a fresh request built by
	 * onCreateLoader with the current sort and page fields.
	 */
	public void restartLoader()
	{
		getLoaderManager().restartLoader(0, null, this);
	}
	
	/**
	 * Without the scroll listener no further pages are requested. The adapter removes it when the
	 * last page is reached, and sorting or reloading re-adds it for paged views.
	 */
	public void removeListScrollListener() {
		getListView().setOnScrollListener(null);
	}
	
	public void addListScrollListener() {
		getListView().setOnScrollListener(this);
	}

	/**
	 * The first call after creation only tags the adapter with the preselected filter. Later calls
	 * are user choices: they reset the direction to the default, update the button, refresh the
	 * spinner labels, restart paging at page 0 and reload.
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		
		if (firstAfterLoadSelected){

			((PriceItemsListAdapter)adapter).setExtraInfo(sortFilter[selectedSortFilter]);
			firstAfterLoadSelected = false;

		}
		else {
			
			selectedSortFilter = pos;
			sortDirection = EBUtils.getDefaultSortDirection();
			
			String sortSymbol;
			if (sortDirection.equals("ASC"))
				sortSymbol = "\u25B2";
			else
				sortSymbol = "\u25BC"; // Down vector character
			
			// headerView is assigned only when sortFilter is non-empty, which is also the only
			// case in which the spinner, and so this listener, exists.
			Button b = (Button)headerView.findViewById(R.id.sortButton);
			b.setText(sortSymbol);
			b.setTextColor(getResources().getColor(R.color.white));
			
			((PriceItemsListAdapter)adapter).setExtraInfo(sortFilter[selectedSortFilter]);

			// The labels are rebuilt from resources and copied into the existing spinner adapter,
			// so the adapter keeps its own backing list.
			makeSpinnerAdapterNames();
			sortSpinnerAdapter.clear();
			for (int i=0;i<nameSortFilter.size();i++)
				sortSpinnerAdapter.add(nameSortFilter.get(i));
			sortSpinnerAdapter.notifyDataSetChanged();
			
			// Returning to page 0 makes the adapter's setData replace its sections rather than
			// append the new sort's results to the old order.
			pageNumber = 0;
			shouldLoadNextPage = false;
			if (isPagedView) {
				addListScrollListener();
			}
			setListShown(false);
			
			// firstAfterLoadSelected is already false on this path, so the sort change is logged
			// before the reload starts.
			logSortAction();
			getLoaderManager().restartLoader(0, null, this);
		}	
	}

	/**
	 * Falls back to the first sort key with the default direction and reloads from page 0. Unlike
	 * onItemSelected, it leaves the button text and the adapter's extra info untouched.
	 */
	public void onNothingSelected(AdapterView<?> parent) {
		
		selectedSortFilter = 0;
		sortDirection = EBUtils.getDefaultSortDirection();
		
		pageNumber = 0;
		shouldLoadNextPage = false;
		if (isPagedView) {
			addListScrollListener();
		}
		setListShown(false);
		getLoaderManager().restartLoader(0, null, this);
	}

	/**
	 * Resizes the open arbitrage frame to fit the child list: child row count times the rounded
	 * item height. For example, 3 rows at 48.4 px give 3 × 48 = 144 px. The isAdded check keeps
	 * getResources from running on a detached fragment.
	 */
	public void arbitrageLoadFinished() {
		
		if (isAdded() && arbitrageFragment != null){
			ViewGroup.LayoutParams p = arbitrageFrame.getLayoutParams();
			
			float listHeight = getResources().getDimension(R.dimen.price_list_item_height);
			
			int h = ((ArbitrageItemsListFragment) arbitrageFragment).getListAdapter().getCount()*Math.round(listHeight);
			p.height = h;
			arbitrageFrame.setLayoutParams(p);
			arbitrageFrame.requestLayout();
			// The row holding the frame and the list itself are relaid out as well, so the taller
			// frame pushes the rows below it down.
			currentRow.requestLayout();
			 
			getListView().requestLayout();
		}
	}

	/**
	 * Builds the header and footer before super and the adapter are set up, then starts loader 0.
	 * The ordering matters because ListView headers are added ahead of the adapter.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		getListView().setCacheColorHint(Color.TRANSPARENT);
		ListView lv = getListView();
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		
		firstAfterLoadSelected = true;
		
		// On older platform ListViews, addHeaderView throws once an adapter is set, so the adapter
		// is cleared here and set again after the header is added.
		setListAdapter(null);
		
		// Chooses the initial sort. The AT build always uses the first key with the default
		// direction. Otherwise a first item type of "10" starts at index 2 descending, "8" starts
		// at index 1 ascending, and anything else uses index 0.
		if (EBUtils.isBuildVersionAT()) {
			selectedSortFilter = 0;
			sortDirection = EBUtils.getDefaultSortDirection();
		}
		else if (itemTypes[0].equals(Integer.toString(10)))
		{
			selectedSortFilter = 2;
			sortDirection = "DESC";
		}
		else if (itemTypes[0].equals(Integer.toString(8)))
		{
			selectedSortFilter = 1;
			sortDirection = "ASC";
		}
		else
		{
			selectedSortFilter = 0;
			sortDirection = EBUtils.getDefaultSortDirection();
		}
		
		// The header is always inflated, so the sort button below can be found and wired even when
		// no spinner header is added to the list.
		View header = inflater.inflate(R.layout.list_header, lv, false);
		
		if (sortFilter != null && sortFilter.length != 0){

			sortSpinner = (Spinner)header.findViewById(R.id.itemlist_sortspinner);
			
			// We need to map sort filters to names that we have in resource file
			makeSpinnerAdapterNames();
	
			sortSpinnerAdapter = new ArrayAdapter<String>(getActivity(), R.layout.weathermap_spinner_item, nameSortFilter);
			sortSpinnerAdapter.setDropDownViewResource(R.layout.weathermap_spinner_item);
			sortSpinner.setAdapter(sortSpinnerAdapter);
			
			// The selection is set before the listener is attached. The spinner's first selection
			// callback is then absorbed by firstAfterLoadSelected rather than triggering a reload.
			sortSpinner.setSelection(selectedSortFilter);
			sortSpinner.setOnItemSelectedListener(this);
			lv.addHeaderView(header, null, false);
			this.headerView = header;
		}
		
		Button sortButton = (Button)header.findViewById(R.id.sortButton);
		this.sortButton = sortButton;
		String sortSymbol;
		if (sortDirection.equals("ASC"))
			sortSymbol = "\u25B2";
		else
			sortSymbol = "\u25BC"; // Down vector character
		
		sortButton.setText(sortSymbol);
		sortButton.setTextColor(getResources().getColor(R.color.white));
		
		// Inside the anonymous listener, "this" is the listener, so the fragment is captured here
		// for restartLoader's callbacks argument.
		final PriceItemsListFragment fragment = this;
		sortButton.setOnClickListener(new View.OnClickListener(){

			// Flips the direction, updates the arrow and restarts from page 0. The new direction
			// is logged before the reload.
			public void onClick(View v) {
				Button b = (Button) v;

				if (sortDirection.equals("ASC"))
					sortDirection = "DESC";
				else
					sortDirection = "ASC";
			
				String sortSymbol;
				if (sortDirection.equals("ASC"))
					sortSymbol = "\u25B2";
				else
					sortSymbol = "\u25BC"; // Down vector character
				
				logSortAction();
				
				b.setText(sortSymbol);
				b.setTextColor(getResources().getColor(R.color.white));
				
				pageNumber = 0;
				shouldLoadNextPage = false;
				if (isPagedView) {
					addListScrollListener();
				}
				setListShown(false);
				getLoaderManager().restartLoader(0, null, fragment);
				
			}
			
		});
		
		// A progress footer added in onScrollStateChanged while a next page loads and removed
		// again in onLoadFinished.
		footerView = inflater.inflate(R.layout.listview_progressfooter, lv, false);
		
		if (isPagedView) {
			addListScrollListener();	
		}
	    
	    // super runs after the header is added and before setEmptyText, which needs the list's
	    // empty view.
	    super.onActivityCreated(savedInstanceState);
	    
	    setEmptyText(EBUtils.getTitle(R.string.nodata));
	    ((TextView)(getListView().getEmptyView())).setTextColor(getActivity().getResources().getColor(R.color.egMidBlue));
	    
	    // The list stays hidden until onLoadFinished shows it. The extra info is set only if the
	    // preselected index exists in sortFilter.
	    adapter = new PriceItemsListAdapter(getActivity(), this);
	    setListAdapter(adapter);
	    setListShown(false);
	    
	    if (sortFilter != null && sortFilter.length > selectedSortFilter )
	    	((PriceItemsListAdapter)adapter).setExtraInfo(sortFilter[selectedSortFilter]);

	    headerCreated = true;
	    // initLoader reuses a loader that already exists for id 0, so a recreated fragment can
	    // receive earlier results instead of refetching.
	    getLoaderManager().initLoader(0, null, this);
	}

	/**
	 * Maps each sort key to a label. It looks up the string resource "GCM_Sort_" plus the key with
	 * '-' replaced by '_'. When getIdentifier returns 0 it uses the key with '_' replaced by a
	 * space. For example, an unmatched "perf_1y" is shown as "perf 1y".
	 */
	private void makeSpinnerAdapterNames() {
		nameSortFilter = new ArrayList<String>(sortFilter.length);
		for (int i=0;i<sortFilter.length;i++){
			
			int id = getResources().getIdentifier("GCM_Sort_"+sortFilter[i].replace("-", "_"), "string", getActivity().getPackageName());
			String name;
			
			if (id != 0) {
				name = EBUtils.getStringFromResource(id);
			}
			else {
				name = sortFilter[i].replace("_", " ");
			}
			
			nameSortFilter.add(i, name);
		}
	}
	
	/**
	 * Builds one URL per entry in urls, each carrying the same sort key, direction, block size and
	 * page. itemTypes is read in parallel and must hold a number for each URL, or parseInt throws.
	 */
	public Loader<List<List<XMLItem>>> onCreateLoader(int id, Bundle args) {
		
		int[] t = new int[urls.length];
		String[] newURLs = new String[urls.length];
		
		for (int i=0;i<urls.length;i++){
			
			t[i] = Integer.parseInt(itemTypes[i]);
			
			String sf = EBUtils.getDefaultSortFilter();
			// Falls back to EBUtils.getDefaultSortFilter() when there are no keys or the selected
			// index is out of range.
			if (sortFilter != null && sortFilter.length > 0 && sortFilter.length > selectedSortFilter )
				sf = sortFilter[selectedSortFilter];

			newURLs[i] = EBUtils.appendSortFilterOptions(urls[i], sf, sortDirection, blockSize, pageNumber);		
		}
        MarketItemDataLoader d = new MarketItemDataLoader(getActivity(), newURLs, t);
        if (sortFilter.length > 0)
        	d.setUseDOMParser(true);
        
        return d;
	}

	/**
	 * Opens the detail screen for the tapped item. It converts the list position to a section and
	 * row, picks that section's type and subtype from the arguments, and builds a
	 * MarketItemDetailFragment for the item's ISIN and notation id.
	 */
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		super.onListItemClick(l, v, position, id);
		// With sort keys present, the spinner header occupies list position 0. Tapping the first
		// item therefore gives position 1, which becomes adapter position 0.
		if (sortFilter != null && sortFilter.length != 0)
			position--;
		
		String[] myItemTypes = null;
		String[] myItemSubtypes = null;
		
		if (getArguments() != null)
		{
			Bundle b = getArguments();
		    myItemTypes = b.getStringArray("types");
		    myItemSubtypes = b.getStringArray("subtypes");
		}
		
		PriceItemsListAdapter adapter = (PriceItemsListAdapter)getListAdapter();
		
		int section = adapter.getSection(position);
		int row = adapter.getRow(position);
		String[] itemTypes;
		String[] itemSubtypes;
		
		// The section index chooses the type and subtype. When either argument array is missing or
		// too short, the type becomes "-1" and the subtype "1".
		if (myItemTypes != null && myItemSubtypes != null) {
			if (myItemTypes.length > section) {
				itemTypes = new String[] {myItemTypes[section]};
			}
			else {
				itemTypes = new String[] {Integer.toString(-1)};
			}
			
			if (myItemSubtypes.length > section) {
				itemSubtypes = new String[] {myItemSubtypes[section]};
			}
			else {
				itemSubtypes = new String[] {"1"};
			}
		}
		else {
			itemTypes = new String[] {Integer.toString(-1)};
			itemSubtypes = new String[] {"1"};
		}
		
		Bundle args = new Bundle();
		
		XMLItem item = adapter.getItem(row, section);
		
		String ISIN = item.getISIN();
		String detailURL = EBUtils.getDetailURL(ISIN, item.getIDNotation());
		
		String[] urls = new String[] {detailURL};
		String[] titles = new String[] {null};
		
		args.putStringArray("urls", urls);
		args.putStringArray("titles", titles);
		args.putStringArray("types", itemTypes);
	    args.putStringArray("subtypes", itemSubtypes);
		args.putString("screenTitle", item.getName());
		
		InvestmentActivity activity = (InvestmentActivity)getActivity();

		MarketItemDetailFragment df = new MarketItemDetailFragment();
		df.setArguments(args);
		df.setActionBarTitle(item.getName());
		// Precision settings are passed on only when this list overrides the item's own precision.
		if (overridePrecision != XMLItem.OVERRIDE_PRECISION_NONE) {
			df.setOverridePrecision(overridePrecision);
			df.setMaxPrecision(maxPrecision);
		}
		
		// On the AT build, an item whose type name matches the fixings indicator string clears
		// both detail flags. Otherwise the fixing flag is set when the title, this fragment or the
		// item marks fixing, and the metal flag is added on top. Other builds only set the fixing
		// flag.
		if (EBUtils.isBuildVersionAT()) {
			boolean isOnlyFixing = item.getItemTypeName().equalsIgnoreCase(EBUtils.getStringFromResource(R.string.currencies_ebg_fixings_indicator));
			if (isOnlyFixing) {
				df.setIsErsteFixing(false);
				df.setIsErsteMetal(false);
			}
			else if (EBUtils.isErsteFixing(actionBarTitle) || isErsteFixing || item.isErsteFixing()) {
				df.setIsErsteFixing(true);
				
				if (item.isErsteMetal() || this.isErsteMetal || EBUtils.isErsteMetal(actionBarTitle)) {
					df.setIsErsteMetal(true);
				}
			}
		}
		else if (EBUtils.isErsteFixing(actionBarTitle) || isErsteFixing || item.isErsteFixing()) {
			df.setIsErsteFixing(true);
		}
		
		df.setShouldShowArbitrageView(shouldShowArbitrageButton);
		activity.setDetailContent(R.id.fragment_main_content, df, true);

	}

	/**
	 * Sorts each section in place with the optional comparator before the adapter sees the data.
	 * The adapter's setData then decides whether this result replaces or extends the list.
	 */
	public void onLoadFinished(Loader<List<List<XMLItem>>> loader, List<List<XMLItem>> data) {
		
		if (itemComparator != null) {
			for (List<XMLItem> x : data) {
				Collections.sort(x, itemComparator);
			}
		}
		
		adapter.setData(data);
		adapter.setSectionTitles(headerTitles);
		adapter.setItemTypes(itemTypes);

		adapter.notifyDataSetChanged();
		
		// The list should now be shown.						
		if (isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}
		
		// Clearing the guard lets the next idle scroll at the bottom request the following page.
		// The progress footer is removed whether or not this load was a page load.
		shouldLoadNextPage = false;
		try{
			getListView().removeFooterView(footerView); // Removing progress footer on load finished
		} catch (ClassCastException e) {

		}
	}

	/**
	 * Handles only the reload item and always returns false, so the menu event is not reported as
	 * consumed.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()){
			case R.id.menu_reload:
				
				// A reload starts again from the first page, as a new sort does.
				pageNumber = 0;
				shouldLoadNextPage = false;
				if (isPagedView) {
					addListScrollListener();
				}
			
				setListShown(false);
				getLoaderManager().restartLoader(0, null, this);
				break;
		}
		
		return false;
	}

	/**
	 * Takes the adapter's null branch, which passes null straight to the base adapter.
	 */
	public void onLoaderReset(Loader<List<List<XMLItem>>> loader) {
	   // Clear the data in the adapter.
	   adapter.setData(null);
	}

	/**
	 * Paging is decided only when scrolling settles, in onScrollStateChanged, so this callback
	 * does nothing.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
	}

	/**
	 * With a threshold of 1, a page is requested when scrolling goes idle and the last visible
	 * position is at least getCount() - 1. For example, with 21 positions (header plus 20 items),
	 * position 20 qualifies. The pending flag blocks a second request until onLoadFinished clears
	 * it.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
		int threshold = 1;
		if (scrollState==SCROLL_STATE_IDLE){
			if (getListView().getLastVisiblePosition() >= getListView().getCount() - threshold && !shouldLoadNextPage) {
				pageNumber++; // Increasing page number
				shouldLoadNextPage = true;
				scrollPosition = getListView().getSelectedItemPosition();
				getListView().addFooterView(footerView);
				((PriceItemsListAdapter)adapter).setLoadNextPage(true);
				getLoaderManager().restartLoader(0, null, this);
			}
		}			
	}

	/**
	 * Stored as the arbitrage button's tag so one listener can read the section, row, row view and
	 * frame of the row it was bound to. getView replaces the tag whenever a recycled row is
	 * rebound.
	 */
	protected class ListItemPosition{
		
		public int section = 0;
		public int row = 0;
		public View rowView = null;
		public FrameLayout arbitrageFrame = null;
		
		public ListItemPosition(int s, int r, View v, FrameLayout af) {
			section = s;
			row = r;
			rowView = v;
			arbitrageFrame = af;
		}
	}
	
	/**
	 * Logs nothing until the spinner's first callback has passed. The item type comes from the
	 * first itemTypes entry, or -1 when there is none.
	 */
	private void logSortAction() {
		
		if (firstAfterLoadSelected)
			return;
		
		int itemTypeInt = -1;
		if (itemTypes.length > 0)
			itemTypeInt = Integer.parseInt(itemTypes[0]);
		
		Investment.getWADispatcher().logListSortingAction(sortDirection, EBUtils.getSearchTypeTextNameForSearchType(itemTypeInt), getLoggingURL());
	}

	/**
	 * Adapter for the price rows. It keeps itemsCache in step with its sections across pages.
	 * extraInfo names the active sort key, whose value each row shows as an extra line.
	 */
	public class PriceItemsListAdapter extends DataItemsListFragment.DataItemsListAdapter {

    	private String extraInfo = null;
    	private boolean loadNextPage = false;
    	private PriceItemsListFragment currentFragment = null;
    	
        public PriceItemsListAdapter(Context context, PriceItemsListFragment frag) {
            super(context);
            
            currentFragment = frag;
        }

        public void setExtraInfo(String flag){
        	extraInfo = flag;
        }
        
        public void setLoadNextPage(boolean b){
        	loadNextPage = b;
        }

        /**
         * getItemViewType returns d.itemType() directly, so every item type must fall from 0 to 16
         * to stay within this count for the ListView's view recycling.
         */
        @Override
        public int getViewTypeCount() {
            return 17;
        }

        @Override
        public int getItemViewType(int position) {
        	
        	int sRow = getRow(position);
            int section = getSection(position);
        	XMLItem d = getItem(sRow, section);
        	
        	return d.itemType();
        }

		/**
		 * Returns true here, so builds other than AT use the tall fund row unless a subclass
		 * overrides this.
		 */
		protected boolean shouldUseHighFundRow() {
			return true;
		}
		
        /**
         * A layout is inflated only when no view is recycled. It is chosen from the product type,
         * item type, build, fixing flags and units flag, and its child lookups are cached in a
         * ViewHolder. Holder fields whose view is absent from a layout stay null and are skipped
         * below. A null item yields a null row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            
            int sRow = getRow(position);
            int section = getSection(position);

            XMLItem d = getItem(sRow, section);
            
            if (d == null) {
            	row = null;
            }
            else {
            	
            	boolean isOnlyFixing = d.getItemTypeName().equalsIgnoreCase(EBUtils.getStringFromResource(R.string.currencies_ebg_fixings_indicator));
            	
                if (row == null) {
                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    if (d.isProductType()){
                    	if (d.itemType() == XMLItem.GCM_INT_CAP_WARRANT_SEARCH_ITEM_TYPE)
                    	{
                    		row = inflater.inflate(R.layout.ask_listitem, parent, false);
                    	}
                    	else if (d.itemType() == XMLItem.GCM_FUND_SEARCH_ITEM_TYPE){
                    		if (EBUtils.isBuildVersionAT())
                    			row = inflater.inflate(R.layout.price_extralistitem, parent, false);
                    		else if (shouldUseHighFundRow())
                    			row = inflater.inflate(R.layout.price_extrahighlistitem, parent, false);
                    		else
                    			row = inflater.inflate(R.layout.price_extralistitem, parent, false);
                        }
                    	else if (d.itemType() == 10){
                    		
                    		if (EBUtils.isBuildVersionCZ())
                    			row = inflater.inflate(R.layout.bidask_listitem_extra, parent, false);
                    		else
                    			row = inflater.inflate(R.layout.bidask_listitem, parent, false);
                    		
                    	}
                    	else {
                    		if (EBUtils.isBuildVersionCZ())
                    			row = inflater.inflate(R.layout.bidask_listitem_extra, parent, false);
                    		else
                    			row = inflater.inflate(R.layout.bidask_listitem, parent, false);
                    	}
                    }
                    else if (d.itemType() == XMLItem.GCM_CURRENCY_SEARCH_ITEM_TYPE || (isErsteFixing && !isOnlyFixing)){
                    	
                    	if (EBUtils.isBuildVersionAT()) {
                    		if (EBUtils.isErsteFixing(actionBarTitle) || (d.isErsteFixing() && !isOnlyFixing) || isErsteFixing) {
                    			row = inflater.inflate(R.layout.bidask_listitem, parent, false);
                    		}
                    		else if (shouldUseUnits){
                    	    	row = inflater.inflate(R.layout.price_units_listitem, parent, false);
                    	    }
                        	else {
                        		row = inflater.inflate(R.layout.price_listitem, parent, false);
                        	}
                    	}
                    	else {
                    		if (shouldUseUnits){
                    	    	row = inflater.inflate(R.layout.price_units_listitem, parent, false);
                    	    }
                        	else {
                        		row = inflater.inflate(R.layout.price_listitem, parent, false);
                        	}
                    	}
                        	
                    }
                    else if (shouldUseUnits){
                	    row = inflater.inflate(R.layout.price_units_listitem, parent, false);
                    }
                    else {
                    	row = inflater.inflate(R.layout.price_listitem, parent, false);
                    }
                
                    ViewHolder viewHolder = new ViewHolder();
                    viewHolder.headerView = (TextView) row.findViewById(R.id.header);
                    viewHolder.name = (TextView)row.findViewById(R.id.name);

                    viewHolder.price = (TextView)row.findViewById(R.id.price);
                    viewHolder.bid = (TextView)row.findViewById(R.id.bid);
                    viewHolder.ask = (TextView)row.findViewById(R.id.ask);
                    viewHolder.bidTitle = (TextView)row.findViewById(R.id.bidtitle);
                    viewHolder.askTitle = (TextView)row.findViewById(R.id.asktitle);
                    viewHolder.extraInfo = (TextView)row.findViewById(R.id.extrainfo);
                    viewHolder.percentdiff = (TextView)row.findViewById(R.id.percentdiff);
                    viewHolder.timestamp = (TextView)row.findViewById(R.id.timestamp);
                    viewHolder.trendImage = (ImageView)row.findViewById(R.id.trendimage);
                    viewHolder.arbitrageButton = (Button)row.findViewById(R.id.arbitragebutton);
                    viewHolder.arbitrageFrame = (FrameLayout)row.findViewById(R.id.arbitrageframe);
                    // unitsView is looked up only when units are on; otherwise it stays null and
                    // the units block below is skipped.
                    if (shouldUseUnits) {
                    	viewHolder.unitsView = (TextView)row.findViewById(R.id.priceunits);
                    }
                    
                    row.setTag(viewHolder);
                }
            
	            ViewHolder holder = (ViewHolder) row.getTag();
	            
	            // First row of a section shows the section header
	            if (sRow == 0 && getSectionCount() > 1) {
	            	holder.headerView.setTypeface(EBUtils.getTypeface(3, getContext()));
	            	holder.headerView.setText(getTitle(section));
	            	holder.headerView.setVisibility(View.VISIBLE);
	            }
	            else {
	            	holder.headerView.setVisibility(View.GONE);
	            }
	
	            String name = d.getName();
	            // Html.fromHtml turns markup and entities in the name into plain text before it is
	            // shown.
	            name = Html.fromHtml(name).toString();
	            holder.name.setTypeface(EBUtils.getTypeface(2, getContext()));
	            holder.name.setText(name);
	            holder.name.setEllipsize(null);
	            
	            if (holder.price != null){
	            	holder.price.setTypeface(EBUtils.getTypeface(3, getContext()));
	            	// CZ fund items use getPrice(4); other items use the list's override precision
	            	// when one is set.
	            	if (EBUtils.isBuildVersionCZ() && (d.itemType() == XMLItem.GCM_FUND_SEARCH_ITEM_TYPE)) {
	            		holder.price.setText(d.getPrice(4));
	            	}
	            	else {
		            	if (overridePrecision == XMLItem.OVERRIDE_PRECISION_NONE)
		            		holder.price.setText(d.getPrice());
		            	else
		            		holder.price.setText(d.getPrice(overridePrecision,maxPrecision));
	            	}
	            	holder.price.setBackgroundColor(getContext().getResources().getColor(R.color.egTransparent));
	            }
	            
	            // This test reduces to the CZ build with a premium deposit item. Those rows show
	            // the minimum yield and upper rate in the bid and ask slots; all other rows get
	            // bid and ask.
	            if (EBUtils.isBuildVersionCZ() && (!EBUtils.isBuildVersionCZ() || d.isPremiumDepositType())) {
	            	if (EBUtils.isBuildVersionCZ() && d.isPremiumDepositType()){
		  		        if (holder.bid != null){
		  		        	holder.bid.setTypeface(EBUtils.getTypeface(3, getContext()));
		      	        	holder.bid.setText(d.getMinYield());
		      	        	holder.bid.setBackgroundColor(getContext().getResources().getColor(R.color.egTransparent));
		      	        }
		            	
		            	if (holder.bidTitle != null){
		            		holder.bidTitle.setTypeface(EBUtils.getTypeface(2, getContext()));
		            		holder.bidTitle.setText(EBUtils.getStringFromResource(R.string.cert_min_yield));
		            		holder.bidTitle.setBackgroundColor(getContext().getResources().getColor(R.color.egTransparent));
		            	}
		            	
		            	if (holder.ask != null) {
		            		holder.ask.setText(d.getUpperRate());
		            		holder.ask.setTypeface(EBUtils.getTypeface(3, getContext()));
		            	}
		            	if (holder.askTitle != null) {
		            		holder.askTitle.setTypeface(EBUtils.getTypeface(2, getContext()));
		            		holder.askTitle.setText(EBUtils.getStringFromResource(R.string.cert_upper_rate));
		            		holder.askTitle.setBackgroundColor(getContext().getResources().getColor(R.color.egTransparent));
		            	}
	            	}
	            }
	            else {
	            	if (holder.bid != null){
	  		        	holder.bid.setTypeface(EBUtils.getTypeface(3, getContext()));
	  		        	if (overridePrecision == XMLItem.OVERRIDE_PRECISION_NONE)
	  		        		holder.bid.setText(d.getBid());
	  		        	else
	  		        		holder.bid.setText(d.getBid(overridePrecision,maxPrecision));
	      	        	holder.bid.setBackgroundColor(getContext().getResources().getColor(R.color.egTransparent));
	      	        }
	            	
	            	if (holder.bidTitle != null){
	            		holder.bidTitle.setTypeface(EBUtils.getTypeface(2, getContext()));
	            		holder.bidTitle.setText(EBUtils.getStringFromResource(R.string.str_bid));
	            		
	            		// For fixing rows on the AT build, metal items swap the labels: the bid
	            		// title shows the ask-fixing string, and the ask title below shows the
	            		// bid-fixing string.
	            		if (EBUtils.isBuildVersionAT() && (EBUtils.isErsteFixing(actionBarTitle) || d.isErsteFixing() || isErsteFixing)){
	            			if (EBUtils.isErsteMetal(actionBarTitle) || d.isErsteMetal()){
	            				holder.bidTitle.setText(EBUtils.getStringFromResource(R.string.str_ask_fixing));
	            			}
	            			else {
	            				holder.bidTitle.setText(EBUtils.getStringFromResource(R.string.str_bid_fixing));
	            			}
	            		}
	            		
	            		holder.bidTitle.setBackgroundColor(getContext().getResources().getColor(R.color.egTransparent));
	            	}
	            	
	            	if (holder.ask != null) { 
	            		if (overridePrecision == XMLItem.OVERRIDE_PRECISION_NONE)
	            			holder.ask.setText(d.getAsk());
	            		else
	            			holder.ask.setText(d.getAsk(overridePrecision,maxPrecision));
	            		
	            		holder.ask.setTypeface(EBUtils.getTypeface(3, getContext()));
	            	}
	            	if (holder.askTitle != null) {
	            		holder.askTitle.setTypeface(EBUtils.getTypeface(2, getContext()));
	            		holder.askTitle.setText(EBUtils.getStringFromResource(R.string.str_ask));
	            		
	            		if (EBUtils.isBuildVersionAT() && (EBUtils.isErsteFixing(actionBarTitle) || d.isErsteFixing() || isErsteFixing)){
	            			if (EBUtils.isErsteMetal(actionBarTitle) || d.isErsteMetal()){
	            				holder.askTitle.setText(EBUtils.getStringFromResource(R.string.str_bid_fixing));
	            			}
	            			else {
	            				holder.askTitle.setText(EBUtils.getStringFromResource(R.string.str_ask_fixing));
	            			}
	            		}
	            		
	            		holder.askTitle.setBackgroundColor(getContext().getResources().getColor(R.color.egTransparent));
	            	}
	            }


	            holder.percentdiff.setText(d.getPercentDiff());
	            holder.trendImage.setImageResource(R.drawable.neutral_image);
	            Number n = d.getPercentDiffVal();
	            
	            // Rounds to two decimals, so 0.456 becomes round(45.6) / 100 = 0.46. With a
	            // threshold of 0.05, a diff of 0.05 is green, 0.04 dark blue and -0.05 red. The
	            // 0.00001 tolerance counts float values just short of the threshold as reaching
	            // it.
	            float diff = Math.round(n.floatValue()*100)/100.0f;
	        	float thresh = EBUtils.getThreshold(d);

	            if (diff >= thresh || (diff > 0.0f && Math.abs(diff-thresh) <= 0.00001)) {
	            	holder.percentdiff.setTextColor(PriceItemsListFragment.this.getResources().getColor(R.color.egMidGreen));
	            	holder.trendImage.setImageResource(R.drawable.positive_image);
	            }
	            else if (diff <= -thresh || (diff < 0.0f && Math.abs(diff+thresh) <= 0.00001)){
	            	holder.percentdiff.setTextColor(PriceItemsListFragment.this.getResources().getColor(R.color.egMidRed));
	            	holder.trendImage.setImageResource(R.drawable.negative_image);
	            }
	            else {
	            	holder.percentdiff.setTextColor(PriceItemsListFragment.this.getResources().getColor(R.color.egDarkBlue));
	            	holder.trendImage.setImageResource(R.drawable.neutral_image);
	            }
	            
	            holder.percentdiff.setTypeface(EBUtils.getTypeface(2, getContext()));
	            holder.percentdiff.setBackgroundColor(getContext().getResources().getColor(R.color.egTransparent));
	            holder.trendImage.setBackgroundColor(getContext().getResources().getColor(R.color.egTransparent));

	            holder.timestamp.setTypeface(EBUtils.getTypeface(2, getContext()));
	            holder.timestamp.setBackgroundColor(getContext().getResources().getColor(R.color.egTransparent));
	            
	            String dt = d.getTimestamp();
	            
	            // The timestamp is left blank when it is "-", shorter than three characters, or
	            // starts with "000".
	            if (dt.equals("-"))
	            	holder.timestamp.setText("");
	            else if (dt.length() < 3)
	            	holder.timestamp.setText("");
	            else if (dt.substring(0,3).equals("000"))
	            	holder.timestamp.setText("");
	            else
	            	holder.timestamp.setText(d.getTimestamp());
	
	            if (holder.extraInfo != null) {

		            if (extraInfo == null)
		            	holder.extraInfo.setVisibility(View.GONE);
		            else {

		            	// Maps the sort key to the field name the item formats. "producttype"
		            	// reads "type", CZ "Turbo_barrier" reads "barrier", and AT
		            	// "underlying-isin-wkn" reads "underlying".
		            	String eiGetName = extraInfo;
		            	if (extraInfo.equals("producttype"))
		            		eiGetName = "type";
		            	
		            	if (EBUtils.isBuildVersionCZ() && eiGetName.equals("Turbo_barrier"))
		            		eiGetName = "barrier";
		            	
		            	if (EBUtils.isBuildVersionAT() && eiGetName.equals("underlying-isin-wkn"))
		            		eiGetName = "underlying";
		            	
		            	String ei = d.getFormattedValue(eiGetName);
		            	
		            	// Special cases
		            	if (extraInfo.equals("name") ||extraInfo.equals("productname-isin-wkn")) {
		            		
		            		ei = d.getISIN();
		            			
		            		holder.extraInfo.setText("ISIN: " + ei);
		            	}
		            	else {
			            	// Uses the same resource lookup as the spinner labels. With a label,
			            	// the row reads "label: value"; without one, only the value is shown.
			            	int id = getResources().getIdentifier("GCM_Sort_"+extraInfo.replace("-", "_"), "string", getActivity().getPackageName());

			            	String eiName;
			            	
			            	if (id != 0) {
			    				eiName = EBUtils.getStringFromResource(id);

			    				if (extraInfo.equals("perf_1y")) {
			    					String eiDate = d.getFormattedValue("date_reporting");
			    					holder.extraInfo.setText(eiName + " (" + eiDate + "): " + ei);
			    				}
			    				else if (extraInfo.equals("underlying") || extraInfo.equals("underlying-isin-wkn")) {
			    					// Each tag or entity is replaced by ", ", so "A<br/>B" becomes
			    					// "A, B".
			    					ei = ei.replaceAll("(<[^>]+>)|(&[^;]+;)", ", ");
			    					holder.extraInfo.setText(eiName + ": " + ei);
			    				}
			    				else {
			    					holder.extraInfo.setText(eiName + ": " + ei);
			    				}
			    			}
			    			else {
			    				holder.extraInfo.setText(ei);
			    			}		            		
		            	}
		            	
		            	holder.extraInfo.setTypeface(EBUtils.getTypeface(2, getContext()));
	            		holder.extraInfo.setBackgroundColor(getContext().getResources().getColor(R.color.egTransparent));
		            	
		            }
	            }
	            
	            if (holder.unitsView != null) {
	            	holder.unitsView.setTypeface(EBUtils.getTypeface(2, getContext()));
	            	
	            	String currencyUnit = d.getCurrencyUnit();
	            	// A null unit hides the view, "-" or a non-positive number blanks it, and a
	            	// positive number n shows the currency-unit label followed by n.
	            	if (currencyUnit == null) {
	            		holder.unitsView.setVisibility(View.GONE);
	            	}
	            	else if (currencyUnit.equals("-")) {
	            		holder.unitsView.setText("");
	            	}
	            	else {
	            		int cuInt = Integer.parseInt(currencyUnit);
	            		
	            		if (cuInt > 0) {
	            			holder.unitsView.setText(EBUtils.getStringFromResource(R.string.currency_unit)+" " + String.valueOf(cuInt));
	            		}
	            		else {
	            			holder.unitsView.setText("");
	            		} 
	            	}
	            }
	            
	            // Each bind hides the frame and gives it a freshly generated id, so a fragment
	            // added to that id lands in this row's frame. Blocking descendant focus keeps
	            // content inside the frame from taking focus from the row.
	            if (holder.arbitrageFrame != null) {
	            	FrameLayout fl = holder.arbitrageFrame;
	            	fl.setVisibility(View.GONE);
	            	
	            	int cid = EBUtils.generateViewId();
	            	fl.setId(cid);
	            	fl.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
	            }

	            if (holder.arbitrageButton != null)
	            {
	            	// The button is hidden below SDK 14, when the fragment turns it off, and for
	            	// every item type except stocks.
	            	if (Build.VERSION.SDK_INT < 14) {
	            		holder.arbitrageButton.setVisibility(View.GONE);
	            	}
	            	else if (!shouldShowArbitrageButton)
	            		holder.arbitrageButton.setVisibility(View.GONE);
	            	else {
		            	if (d.itemType() == XMLItem.GCM_STOCK_SEARCH_ITEM_TYPE) {
		            		holder.arbitrageButton.setTextColor(getResources().getColor(R.color.egDarkBlue));
		            		holder.arbitrageButton.setBackgroundColor(getResources().getColor(R.color.egTransparent));
		            		holder.arbitrageButton.setText("");
		            		holder.arbitrageButton.setBackgroundResource(R.drawable.plusicon);
		            		
		            		ListItemPosition pp = new ListItemPosition(section, sRow, row, holder.arbitrageFrame);
		            		holder.arbitrageButton.setTag(pp);
		            		
		            		holder.arbitrageButton.setOnClickListener(new View.OnClickListener() {
								
								public void onClick(View v) {
									
									ListItemPosition pd = (ListItemPosition)v.getTag();
									openArbitrageView(pd.section, pd.row, pd.rowView, pd.arbitrageFrame);
								}
							});
		            	}
		            	else {
		            		holder.arbitrageButton.setVisibility(View.GONE);
		            	}
	            	}
	            }
            }
            return row;
        }	
        
        /**
         * Opens the arbitrage list for one stock row under that row. Any open panel is closed
         * first by hiding its frame, removing its fragment and clearing the shared fields.
         * Clicking the frame that was just closed stops there, so a second click toggles the panel
         * shut.
         */
        protected void openArbitrageView(int s, int r, View v, FrameLayout af){
        	
        	final int section = s;
	        final int sRow = r;
	       
        	XMLItem d = getItem(sRow, section);
        	
        	if (d == null)
        		return;
        	
        	if (af == null)
        		return;
        	
			if (currentFragment.arbitrageFrame != null) {
				
				currentFragment.arbitrageFrame.setVisibility(View.GONE);
				
				if (currentFragment.arbitrageFragment != null) {
					FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
					
					ft.remove(currentFragment.arbitrageFragment);
					
					ft.commit();
				}
				
	        	currentFragment.arbitrageFragment = null;
				currentFragment.currentRow = null;
				
				FrameLayout checkFrame = currentFragment.arbitrageFrame;
				currentFragment.arbitrageFrame = null;
				
				// Clicking the open row again only closes it
				if (checkFrame == af) {
					return;
				}
 			}
			
			// The child list is always requested as type "2", subtype "1", with a URL built from
			// the item's notation id.
			String[] itemTypes = new String[] {Integer.toString(2)};
			String[] itemSubtypes = new String[] {"1"};

			Bundle args = new Bundle();
			
			String idNotation = d.getIDNotation();
			String detailURL = EBUtils.getArbitrageURL(idNotation);
			
			String[] urls = new String[] {detailURL};
			String[] titles = new String[] {null};
			
			args.putStringArray("urls", urls);
			args.putStringArray("titles", titles);
			args.putStringArray("types", itemTypes);
		    args.putStringArray("subtypes", itemSubtypes);
			args.putString("screenTitle", d.getName());
			args.putString("itemID", idNotation);
			
			ArbitrageItemsListFragment df = new ArbitrageItemsListFragment();
			df.setArguments(args);
			df.setActionBarTitle(d.getName());
			
			// The child gets a reference to this fragment, and the shared fields record the new
			// panel so the next openArbitrageView call can close it.
			df.enclosingFragment = currentFragment;
			currentFragment.arbitrageFragment = df;
			currentFragment.arbitrageFrame = af;
			currentFragment.currentRow = v;
		
			// The frame starts one item tall; arbitrageLoadFinished later resizes it to the
			// child's row count.
			float listHeight = getResources().getDimension(R.dimen.price_list_item_height);
			
			int h = Math.round(listHeight);

			ViewGroup.LayoutParams p = currentFragment.arbitrageFrame.getLayoutParams();
			p.height = h;
			currentFragment.arbitrageFrame.setLayoutParams(p);
			currentFragment.arbitrageFrame.requestLayout();
			
			currentFragment.arbitrageFrame.setVisibility(View.VISIBLE);
			
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			
			// af.getId() is the id generated for this frame in getView, so the child fragment is
			// placed inside this row's frame.
			int afid = af.getId();
			ft.add(afid, df);
			
			ft.commit();
			
			v.requestLayout();
        }
        
        /**
         * There are three cases. Null passes through to the base adapter. When the cache holds
         * more sections than getSectionCount() reports, the sections are rebuilt from the cache
         * and the new data is ignored. Otherwise page 0 replaces the sections and later pages
         * append to them.
         */
        public void setData(List<List<XMLItem>> data) {
        	
        	if (data == null) {
	    		super.setData(data);
	    	}
        	else if ((itemsCache.size() == data.size() && itemsCache.size() > getSectionCount()) || itemsCache.size() > getSectionCount()) {
        		// Refill the adapter from the cached items
        		int i = 0;
        		for (List<XMLItem> l : itemsCache){
        			add(new ArrayList<XMLItem>());
	    			for (XMLItem d : l) {
	    				getItem(i).add(d);
	    			}
	    			i++;
        		}
        	}
	    	else {
	    		// Page 0 replaces the adapter's sections and copies each one into the cache. When
	    		// getCount() falls below the default block size, the result is treated as the last
	    		// page and paging stops.
	    		if (pageNumber == 0) {

		    		clear();
		    		itemsCache.clear();
		    		
		    		int i = 0;
		    		for (List<XMLItem> l : data) {
	        			add(l);
	        			
		    			itemsCache.add(new ArrayList<XMLItem>());
		    			for (XMLItem d : l) {
		    				itemsCache.get(i).add(d);
		    			}
		    			i++;
		        	}
		    		
		    		if (getCount() < EBUtils.getDefaultBlocksize()) {
		    			removeListScrollListener(); // No further pages to load
		    		}
		    	}
		    	else {
		    		
		    		// An empty first section on a later page means there is nothing more, so
		    		// paging stops without appending.
		    		if (data.size() > 0 && data.get(0) != null && data.get(0).size() == 0) {
		    			removeListScrollListener(); // We hit maximum
		    			getListView().requestLayout();
		    			loadNextPage = false;
		    			return;
		    		}
		    		else if (data.size() > 0 && data.get(0) != null && data.get(0).size() > 0) {
		    			
		    			// Detects a repeated page by comparing the first new item with the first
		    			// item already shown. Notation ids are compared unless both are "-"; then
		    			// ISINs are compared unless both are "-". A match stops paging and appends
		    			// nothing.
		    			XMLItem comp = data.get(0).get(0);
		    			XMLItem first = getItem(0,0);
		    			
		    			if (comp.getIDNotation().equals("-") && first.getIDNotation().equals("-")){
		    				
		    				if (!comp.getISIN().equals("-") || !first.getISIN().equals("-")){
		    					if (comp.getISIN().equals(first.getISIN())) {
				    				// Not doing anything and hitting maximum
				    				removeListScrollListener(); // We hit maximum
				    	    		getListView().requestLayout();
				    	    		loadNextPage = false;
				    	    		return;
		    					}
		    				}
		    			}
		    			else {
		    				if (comp.getIDNotation().equals(first.getIDNotation())) {
			    				// Not doing anything and hitting maximum
			    				removeListScrollListener(); // We hit maximum
			    	    		getListView().requestLayout();
			    	    		loadNextPage = false;
			    	    		return;
			    			}
		    			}
		    		}
		    		
		    		// New items are appended section by section, by index, to both the adapter and
		    		// the cache, so a page must not hold more sections than are already shown.
		    		int i = 0;
		    		for (List<XMLItem> l : data) {
		    			for (XMLItem e : l) {
		    				getItem(i).add(e);
		    				itemsCache.get(i).add(e);
		    			}
		    			i++;
		        	}
		    		
		    	}
		    	
		    	getListView().requestLayout();
		    	loadNextPage = false;
	    	}
	    }
	    
	}

	/**
	 * Only delegates to the base class.
	 */
	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Caches a row's child views. A field stays null when the inflated layout has no view with
	 * that id.
	 */
	static class ViewHolder {
	    public TextView headerView;
	    public TextView name;
	    public TextView price;
	    public TextView bid;
	    public TextView ask;
	    public TextView bidTitle;
	    public TextView askTitle;
	    public TextView extraInfo;
	    public TextView percentdiff;
	    public TextView timestamp;
	    public ImageView trendImage;
	    public Button arbitrageButton;
	    public FrameLayout arbitrageFrame;
	    public TextView unitsView;
	}

	
}
