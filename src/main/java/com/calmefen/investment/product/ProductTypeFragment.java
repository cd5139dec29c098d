/*
 * Shows product categories as a sectioned list, one section per configured type, and turns a tap
 * on a row into the next product screen. onActivityCreated sets up the list, the adapter and a
 * login receiver, then starts loader 0, which onCreateLoader builds from the inherited urls and
 * itemTypes. onLoadFinished sorts each section and, once per load, puts rows with negative IDs
 * (new issues, by underlying, by currency) at its top. onListItemClick tells those rows apart by
 * ID and position and opens a filter list, while any other row opens a paged price list for its
 * subtype. The extraItemsAdded flag ties these steps together and is cleared whenever fresh data
 * is requested.
 */
package com.calmefen.investment.product;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calmefen.investment.Investment;
import com.calmefen.investment.InvestmentActivity;
import com.calmefen.investment.R;
import com.calmefen.investment.market.DataItemsListFragment;
import com.calmefen.investment.market.PriceItemsListFragment;
import com.calmefen.investment.research.ResearchLoginController;
import com.calmefen.investment.util.EBUtils;
import com.calmefen.investment.xml.ProductTypesDataLoader;
import com.calmefen.investment.xml.XMLItem;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kotlin.Pair;

public class ProductTypeFragment extends DataItemsListFragment {

	/**
	 * Set once the extra rows have been inserted into the loaded lists; onLoadFinished skips
	 * insertion while it is true. The login receiver and reloadFragment clear it before the loader
	 * runs again.
	 */
	private boolean extraItemsAdded = false;

    /**
     * Sort field and direction passed into every item-list URL built on a click; they start from
     * the app defaults and are only read in this class.
     */
    private String sortFilter = EBUtils.getDefaultSortFilter();
    private String sortDirection = EBUtils.getDefaultSortDirection();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		// Kept because inside the anonymous receiver below, this refers to the receiver, while
		// restartLoader needs the fragment as its callbacks.
		final ProductTypeFragment fragment = this;
		getListView().setCacheColorHint(Color.TRANSPARENT);
		super.onActivityCreated(savedInstanceState);
		setEmptyText(EBUtils.getTitle(R.string.nodata));
		((TextView)getListView().getEmptyView()).setTextColor( getActivity().getResources().getColor(R.color.egMidBlue));
		adapter = new ProductTypeListAdapter(getActivity());
		setListAdapter(adapter);
		// The list stays hidden until onLoadFinished has data to show.
		setListShown(false);
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals(EBUtils.LOGIN_INTENT)) {
					// Reloads only when changedLoginStatus reports a change; the flag is cleared
					// first so the new data gets its extra rows, and setLoginStatus then stores
					// the current state from ResearchLoginController.
					if(changedLoginStatus()) {
						extraItemsAdded = false;
						getLoaderManager().restartLoader(0, null, fragment);
						setLoginStatus(ResearchLoginController.isLoggedIn());
					}
				}
			}
		};
		getListView().setCacheColorHint(Color.TRANSPARENT);
		getListView().setDivider(new ColorDrawable(getActivity().getResources().getColor(R.color.egMidBlue)));
		getListView().setDividerHeight(1);
		getListView().setScrollingCacheEnabled(false);
		// initLoader reuses an existing loader with id 0 if there is one; the receiver above
		// restarts that same id.
		getLoaderManager().initLoader(0, null, this);

        Investment.getWADispatcher().logViewOfProductFilterPage("Finder", "", "", "ProductFinder");
	}
	
	@Override
	public Loader<List<List<XMLItem>>> onCreateLoader(int id, Bundle args) {
		// Pairs itemTypes[i] with urls[i]; itemTypes needs at least as many entries as urls, each
		// a decimal integer, or parseInt throws.
		int[] itemTypeCodes = new int[urls.length];
		for (int i = 0; i < urls.length; i++) { 
			itemTypeCodes[i] = Integer.parseInt(itemTypes[i]); 
	    }
		return new ProductTypesDataLoader(getActivity(), urls, itemTypeCodes);
	}

    /**
     * Builds the type and subtype pair for the filter screens: with both argument arrays present
     * it is this section's type with subtype -1, otherwise type 2 with subtype 1. Example: types
     * {"8","10"} and section 1 give ({"10"}, {"-1"}). Each call returns new arrays, so callers may
     * change them in place.
     */
    private Pair<String[], String[]> getDefaultFilterTypes(String[] myItemTypes, String[] myItemSubtypes, int section) {
        String[] itemTypes;
        String[] itemSubTypes;

        if(myItemTypes != null && myItemSubtypes != null) {
            itemTypes = new String[] { myItemTypes[section] };
            itemSubTypes = new String[] { Integer.toString(-1) };
        } else {
            itemTypes = new String[] { Integer.toString(2) };
            itemSubTypes = new String[] { "1" };
        }

        return new Pair<String[], String[]>(itemTypes, itemSubTypes);
    }

    // type 11 with subtype 9 or 18 is shown as type 10
    private void switchSubtypeHack(String[] itemTypes, String[] itemSubTypes) {
        // Only index 0 is checked and only the type is rewritten; the subtype keeps its value.
        // Example: types {"11"} with subtypes {"18"} becomes types {"10"}, subtypes {"18"}.
        if (itemTypes[0].equals(Integer.toString(11))
                && itemSubTypes[0].equals(Integer.toString(9))) {
            itemTypes[0] = Integer.toString(10);
        }
        if (itemTypes[0].equals(Integer.toString(11))
                && itemSubTypes[0].equals(Integer.toString(18))) {
            itemTypes[0] = Integer.toString(10);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	super.onListItemClick(l, v, position, id);
    	
    	// Both stay null when the fragment has no arguments; the branches below then fall back to
    	// type 2, subtype 1.
    	String[] myItemTypes = null;
    	String[] myItemSubtypes = null;
    	
    	if(getArguments() != null) {
    		Bundle b = getArguments();
    		myItemTypes = b.getStringArray("types");
    		myItemSubtypes = b.getStringArray("subtypes");
    	}
    	
    	ProductTypeListAdapter adapter = (ProductTypeListAdapter) getListAdapter();
    	// The adapter maps the flat list position to a section and a row within it, counted from 0
    	// including the inserted rows.
    	int section = adapter.getSection(position);
    	int row = adapter.getRow(position);
		XMLItem d = adapter.getItem(row, section);
		int itemTypeCode = -1;
		// The type code is read from the arguments only for rows whose ID is null, a dash or one
		// of the negative IDs given to inserted rows, and only when the arguments name a type for
		// this section; every other row keeps -1 and goes to the standard branch.
		if (d == null || d.getIDNotation() == null
				|| d.getIDNotation().equals("-")
				|| d.getIDNotation().equals("-1") /* by currency */
				|| d.getIDNotation().equals("-2") /* by company */
				|| d.getIDNotation().equals("-3") /* by underlying */
				|| d.getIDNotation().equals("-4")) { /* new issues */
			if (myItemTypes!=null && myItemTypes.length>section) {
				itemTypeCode = Integer.parseInt(myItemTypes[section]);
			} 
		}
		// A loaded row's IDNotation is its subtype, not a type, so its code stays -1 and the click
		// goes to the standard branch.

    	boolean openNewEmissions			= false;
		boolean openByUnderlying			= false;
		boolean openByCompany				= false;
		boolean openByCurrency				= false; 
		
		// The action is picked by row position, repeating the insertion order in onLoadFinished:
		// type 8 has new issues at row 0 and by currency at row 1, types 10 and 11 have new issues
		// then by underlying, 13 has by underlying at row 0, and 9 and 15 have only new issues.
		// Changing one side without the other opens the wrong screen. Example: type 10, row 1
		// opens the underlying list.
		switch (itemTypeCode) {
			case 8:
				if (row==0) {
					openNewEmissions = true;
				} else if (row==1) {
					openByCurrency = true;
				}
				break;
			case 9:
				if (row==0) {
					openNewEmissions = true;
				}
				break;
			case 10:
				if (row==0) {
					openNewEmissions = true;
				} else if (row==1) {
					openByUnderlying = true;
				}
				break;
			case 11:
				if (row==0) {
					openNewEmissions = true;
				} else if (row==1) {
					openByUnderlying = true;
				}
				break;
			case 13:
				if (row==0) {
					openByUnderlying = true;
				}
				break;
			case 15:
				if (row==0) {
					openNewEmissions = true;
				}
				break;
			default: // no default action
				break;
		}
    	
		if (openNewEmissions) {
			// Reaching here means the type code came from myItemTypes, so myItemTypes is non-null
			// and has an entry for this section.
			XMLItem item = adapter.getItem(row, section);
			String title = item.getName();
			
			// If myItemSubtypes is missing, the bundle gets type 2, subtype 1 from the fallback
			// while the URL and sort still use this section's type.
			Pair<String[], String[]> defaultFilterTypes = getDefaultFilterTypes(myItemTypes, myItemSubtypes, section);
            String[] itemTypes = defaultFilterTypes.getFirst();
            String[] itemSubTypes = defaultFilterTypes.getSecond();

	    	Bundle args = new Bundle();
	    	
	    	/*
	    	 * new issues click 
	    	 */

			String filter = EBUtils.getProductNewIssuesFilter();

	    	// Lists every subtype (-1) of this section's type through the new-issues filter,
	    	// beginning at 0 with the default block size and this fragment's sort settings.
	    	String itemListURL = EBUtils.getProductSubtypeItemsURL(Integer.parseInt(myItemTypes[section]), -1, filter, null, EBUtils.getDefaultBlocksize(), 0, sortFilter, sortDirection);

		    String urls[] = new String[1];
		    urls[0] = itemListURL;
		    String titles[] = new String[1];
		    titles[0] = "";
	    	args.putStringArray("urls", urls);
	    	args.putStringArray("titles", titles);
	    	// urls, titles, types and subtypes are parallel one-entry arrays describing the single
	    	// list to load.
	    	args.putStringArray("types", itemTypes);
	    	args.putStringArray("subtypes", itemSubTypes);
	    	args.putString("screenTitle", item.getName());
	    	
			InvestmentActivity activity = (InvestmentActivity)getActivity();
			PriceItemsListFragment df = new PriceItemsListFragment(); 
			df.setSortFilter(EBUtils.getSortItemsForSortType(Integer.parseInt(myItemTypes[section])));
			df.setArguments(args);					    	
		    df.setActionBarTitle(title);
		    df.setIsPagedView(true);
			
	    	// Funds show four decimal places by default, and every other type shows two; the upper
	    	// limit is four in both cases. The branches below use the same rule.
	    	if(itemTypes[0].equals(Integer.toString(XMLItem.GCM_FUND_SEARCH_ITEM_TYPE))) {
	    		df.setOverridePrecision(4);
	    		df.setMaxPrecision(4);
	    	} else {
	    		df.setOverridePrecision(2);
	    		df.setMaxPrecision(4);
	    	}
			
			activity.setDetailContent(R.id.fragment_main_content, df, true);
			
	    	// Logged after the screen is shown, with the type's display name and a logging form of
	    	// the list URL.
	    	Investment.getWADispatcher().logViewOfProductFilterPage("NewIssues", EBUtils.getSearchTypeTextNameForSearchType(Integer.parseInt(myItemTypes[section])), "", EBUtils.buildLoggingURL(itemListURL));
			
		} else if (openByUnderlying) {
			
			XMLItem item = adapter.getItem(row, section);
			String title = item.getName();
			
			Pair<String[], String[]> defaultFilterTypes = getDefaultFilterTypes(myItemTypes, myItemSubtypes, section);
            String[] itemTypes = defaultFilterTypes.getFirst();
            String[] itemSubTypes = defaultFilterTypes.getSecond();
            // Applied to the fresh arrays from getDefaultFilterTypes, so the argument arrays are
            // left untouched.
            switchSubtypeHack(itemTypes, itemSubTypes);

	    	Bundle args = new Bundle();
			
	    	// The URL depends on the type alone, taken from itemTypes[0] after the 11 to 10
	    	// rewrite.
	    	String itemListURL = EBUtils.getProductUnderlyingNamesURL(Integer.parseInt(itemTypes[0]));
	    	
		    String urls[] = new String[1];
		    urls[0] = itemListURL;
		    String titles[] = new String[1];
		    titles[0] = "";
			args.putStringArray("urls", urls);
			args.putStringArray("titles", titles);
			args.putStringArray("types", itemTypes);
			args.putStringArray("subtypes", itemSubTypes);
			args.putString("screenTitle", item.getName());
	    	
			InvestmentActivity activity = (InvestmentActivity)getActivity();
			UnderlyingNamesListFragment df = new UnderlyingNamesListFragment(); 
			df.setArguments(args);					    	
		    df.setActionBarTitle(title);
		    
	    	if(itemTypes[0].equals(Integer.toString(XMLItem.GCM_FUND_SEARCH_ITEM_TYPE))) {
	    		df.setOverridePrecision(4);
	    		df.setMaxPrecision(4);
	    	} else {
	    		df.setOverridePrecision(2);
	    		df.setMaxPrecision(4);
	    	}
			
			activity.setDetailContent(R.id.fragment_main_content, df, true);
			
			Investment.getWADispatcher().logViewOfProductFilterPage("ByUnderlying", EBUtils.getSearchTypeTextNameForSearchType(Integer.parseInt(itemTypes[0])), "", EBUtils.buildLoggingURL(itemListURL));
			
		} else if (openByCompany) {
			
			XMLItem item = adapter.getItem(row, section);
			String title = item.getName();
			
			Pair<String[], String[]> defaultFilterTypes = getDefaultFilterTypes(myItemTypes, myItemSubtypes, section);
            String[] itemTypes = defaultFilterTypes.getFirst();
            String[] itemSubTypes = defaultFilterTypes.getSecond();
            switchSubtypeHack(itemTypes, itemSubTypes);

	    	Bundle args = new Bundle();
			
	    	// Same steps as the underlying branch, but the URL and fragment list company names for
	    	// the type.
	    	String itemListURL = EBUtils.getProductCompanyNamesURL(Integer.parseInt(itemTypes[0]));
	    	
		    String urls[] = new String[1];
		    urls[0] = itemListURL;
		    String titles[] = new String[1];
		    titles[0] = "";
			args.putStringArray("urls", urls);
			args.putStringArray("titles", titles);
			args.putStringArray("types", itemTypes);
			args.putStringArray("subtypes", itemSubTypes);
			args.putString("screenTitle", item.getName());
	    	
			InvestmentActivity activity = (InvestmentActivity)getActivity();
			UnderlyingCompaniesListFragment df = new UnderlyingCompaniesListFragment(); 
			df.setArguments(args);					    	
		    df.setActionBarTitle(title);

	    	if(itemTypes[0].equals(Integer.toString(XMLItem.GCM_FUND_SEARCH_ITEM_TYPE))) {
	    		df.setOverridePrecision(4);
	    		df.setMaxPrecision(4);
	    	} else {
	    		df.setOverridePrecision(2);
	    		df.setMaxPrecision(4);
	    	}
			
			activity.setDetailContent(R.id.fragment_main_content, df, true);
			
			Investment.getWADispatcher().logViewOfProductFilterPage("ByCompany", EBUtils.getSearchTypeTextNameForSearchType(Integer.parseInt(itemTypes[0])), "", EBUtils.buildLoggingURL(itemListURL));
			
		} else if (openByCurrency) {
			
			XMLItem item = adapter.getItem(row, section);
			String title = item.getName();
			
			Pair<String[], String[]> defaultFilterTypes = getDefaultFilterTypes(myItemTypes, myItemSubtypes, section);
            String[] itemTypes = defaultFilterTypes.getFirst();
            String[] itemSubTypes = defaultFilterTypes.getSecond();
            switchSubtypeHack(itemTypes, itemSubTypes);

	    	Bundle args = new Bundle();
			
	    	// Currency names for the type, built the same way as the underlying and company lists.
	    	String itemListURL = EBUtils.getProductCurrencyNamesURL(Integer.parseInt(itemTypes[0]));
	    	
		    String urls[] = new String[1];
		    urls[0] = itemListURL;
		    String titles[] = new String[1];
		    titles[0] = "";
			args.putStringArray("urls", urls);
			args.putStringArray("titles", titles);
			args.putStringArray("types", itemTypes);
			args.putStringArray("subtypes", itemSubTypes);
			args.putString("screenTitle", item.getName());
	    	
			InvestmentActivity activity = (InvestmentActivity)getActivity();
			UnderlyingCurrenciesListFragment df = new UnderlyingCurrenciesListFragment(); 
			df.setArguments(args);					    	
		    df.setActionBarTitle(title);
		    
	    	if(itemTypes[0].equals(Integer.toString(XMLItem.GCM_FUND_SEARCH_ITEM_TYPE))) {
	    		df.setOverridePrecision(4);
	    		df.setMaxPrecision(4);
	    	} else {
	    		df.setOverridePrecision(2);
	    		df.setMaxPrecision(4);
	    	}
			activity.setDetailContent(R.id.fragment_main_content, df, true);

			Investment.getWADispatcher().logViewOfProductFilterPage("ByCurrency", EBUtils.getSearchTypeTextNameForSearchType(Integer.parseInt(itemTypes[0])), "", EBUtils.buildLoggingURL(itemListURL));
			
		} else {
			
			XMLItem item = adapter.getItem(row, section);
			// An ID that is not a number names no subtype, so the row lists its whole type
			// (subtype -1, as for new issues).
			String idString = item.getIDNotation() != null && item.getIDNotation().matches("-?\\d+") ? item.getIDNotation() : "-1";
			String title = item.getName();
			
			String[] itemTypes;
			String[] itemSubTypes;

            // Here the subtype is the clicked row's ID rather than -1; without arguments the
            // bundle still gets type 2, subtype 1, while the URL and sort below use idString.
            if(myItemTypes != null && myItemSubtypes != null) {
                itemTypes = new String[] { myItemTypes[section] };
                itemSubTypes = new String[] { idString };
            } else {
                itemTypes = new String[] { Integer.toString(2) };
                itemSubTypes = new String[] { "1" };
            }
            // Rewrites type 11 to 10 when the row's ID is 9 or 18, and the URL below uses the
            // rewritten type. A digit string too long for an int passes the regex above, but
            // parseInt on it throws NumberFormatException.
            switchSubtypeHack(itemTypes, itemSubTypes);

	    	Bundle args = new Bundle();
	    	
	    	/*
	    	 * standard item click 
	    	 */

			String itemListURL = EBUtils.getProductSubtypeItemsURL(Integer.parseInt(itemTypes[0]), Integer.parseInt(idString), null, null, EBUtils.getDefaultBlocksize(), 0, sortFilter, sortDirection);
	    	
			// The search is logged before the screen opens, with the subtype string as its filter
			// value.
			Investment.getWADispatcher().logViewOfProductSearchResults(EBUtils.getSearchTypeTextNameForSearchType(Integer.parseInt(itemTypes[0])), idString, "", 0, EBUtils.buildLoggingURL(itemListURL));

	    	
		    String urls[] = new String[1];
		    urls[0] = itemListURL;
		    String titles[] = new String[1];
		    // The title entry is null here, whereas the other branches pass an empty string.
		    titles[0] = null;
	    	args.putStringArray("urls", urls);
	    	args.putStringArray("titles", titles);
	    	args.putStringArray("types", itemTypes);
	    	args.putStringArray("subtypes", itemSubTypes);
	    	args.putString("screenTitle", item.getName());
	    	
			InvestmentActivity activity = (InvestmentActivity)getActivity();
			PriceItemsListFragment df = new PriceItemsListFragment(); 
			// Sort choices depend on both type and subtype here, while the new-issues list picks
			// them by type alone.
			df.setSortFilter(EBUtils.getSortItemsForItemType(Integer.parseInt(itemTypes[0]), Integer.parseInt(idString)));
			df.setArguments(args);					    	
		    df.setActionBarTitle(title);
		    df.setIsPagedView(true);
		    
	    	if(itemTypes[0].equals(Integer.toString(XMLItem.GCM_FUND_SEARCH_ITEM_TYPE))) {
	    		df.setOverridePrecision(4);
	    		df.setMaxPrecision(4);
	    	} else {
	    		df.setOverridePrecision(2);
	    		df.setMaxPrecision(4);
	    	}
			
			activity.setDetailContent(R.id.fragment_main_content, df, true);
			
		}
    }


    // sort by names, null names last
    public class NameComparator implements Comparator<XMLItem> {
        @Override
        public int compare(XMLItem lhs, XMLItem rhs) {
            // String.compareTo orders by UTF-16 code units, so it is case-sensitive: "Bond" sorts
            // before "apple" and before "bond".
            String l = lhs.getName();
            String r = rhs.getName();

            if(l == null && r == null) return 0;
            if(l == null) return 1;
            if(r == null) return -1;

            return l.compareTo(r);
        }
    }

    // sort by numeric IDNotations, unparsable ones last
    public class IDNotationComparator implements Comparator<XMLItem> {
        @Override
        public int compare(XMLItem lhs, XMLItem rhs) {
            // Anything parseInt rejects, including a null ID, keeps Integer.MAX_VALUE, and a real
            // ID of that value ties with them. Equal keys return 0 and Collections.sort is stable,
            // so such items keep their loaded order. Example: "12", "x", "5" sorts to 5, 12, x,
            // where a string sort would put "12" first.
            Integer l = Integer.MAX_VALUE;
            Integer r = Integer.MAX_VALUE;

            try {
                l = Integer.parseInt(lhs.getIDNotation());
            } catch (Exception e) { }
            try {
                r = Integer.parseInt(rhs.getIDNotation());
            } catch (Exception e) { }

            return l.compareTo(r);
        }
    }

    @Override
    public void reloadFragment() {
        // Cleared before the superclass reloads, so the fresh lists get their inserted rows again.
        extraItemsAdded = false;
        super.reloadFragment();
    }

    @Override
	public void onLoadFinished(Loader<List<List<XMLItem>>> loader, List<List<XMLItem>> data) {
		
		// The rows are added to the loaded lists themselves, so without this check a repeated
		// delivery of the same lists would insert them a second time.
		if(!extraItemsAdded)
    	{
			int lc = 0;
			XMLItem newIssuesItem;
			XMLItem byUnderlyingItem;
			XMLItem byCurrencyItem;
			XMLItem byCompanyItem;
			for(List<XMLItem> x : data)
			{
				int itemType = -1;
				// New objects for every section, so no XMLItem is shared between lists. Their
				// negative IDs are the ones onListItemClick checks for, and their names are the
				// strings getView uses to highlight them.
				newIssuesItem = new XMLItem();
				newIssuesItem.setName(EBUtils.getStringFromResource(R.string.new_issues));
				newIssuesItem.setIdNotation("-4");
				byUnderlyingItem = new XMLItem();
				byUnderlyingItem.setName(EBUtils.getStringFromResource(R.string.by_underlying));
				byUnderlyingItem.setIdNotation("-3");
				byCurrencyItem = new XMLItem();
				byCurrencyItem.setName(EBUtils.getStringFromResource(R.string.by_currency));
				byCurrencyItem.setIdNotation("-1");
				byCompanyItem = new XMLItem();
				byCompanyItem.setName(EBUtils.getStringFromResource(R.string.by_company));
				byCompanyItem.setIdNotation("-2");

                // lc is the section index; sections beyond the itemTypes array are left unsorted
                // and get no rows, and a type that does not parse stays -1, which sorts by ID and
                // inserts nothing.
                if (itemTypes.length>lc) {
					try {
						itemType = Integer.parseInt(itemTypes[lc]);
					} catch (Exception e) {}

					// Sorting comes before insertion so the inserted rows end up at the top
					// whatever order the comparator gives.
					if(EBUtils.isBuildVersionCZ()) {
                        if(itemType == 8) {
                            Collections.sort(x, new NameComparator());
                        } else {
                            Collections.sort(x, new IDNotationComparator());
                        }
					} else {
                        Collections.sort(x, new IDNotationComparator());
					}
					// The rows added here and their positions are what the switch in
					// onListItemClick expects; each list must accept add at an index.
					switch (itemType) {
						case 8:
							x.add(0, newIssuesItem);
							x.add(1, byCurrencyItem);
							break;
						case 9:
							x.add(0, newIssuesItem);
							break;
						case 10:
							x.add(0, newIssuesItem);
							x.add(1, byUnderlyingItem);
							break;
						case 11:
							x.add(0, newIssuesItem);
							x.add(1, byUnderlyingItem);
							break;
						case 13:
							x.add(0, byUnderlyingItem);
							break;
						case 15:
							x.add(0, newIssuesItem);
							break;
						default: // no default action
					}
				}
				lc++;
			}
			
			extraItemsAdded = true;

    	}
		// Runs on every delivery, including ones that skip insertion, so the adapter always gets
		// the current lists with the inherited section titles and types.
		adapter.setData(data);
		adapter.setSectionTitles(headerTitles);
		adapter.setItemTypes(itemTypes);
		// Animates the list in only while the fragment is resumed; otherwise it appears without
		// animation.
		if (isResumed()) {
	        setListShown(true);
	    } else {
	        setListShownNoAnimation(true);
	    }
	}
	
		
	public class ProductTypeListAdapter extends DataItemsListAdapter {

		public ProductTypeListAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated and given a ViewHolder only when convertView is null; recycled
			// rows reuse the holder's cached views.
			View row = convertView;
			if (row == null) {
				LayoutInflater inflater = ProductTypeFragment.this.getActivity().getLayoutInflater();
				row = inflater.inflate(R.layout.sub_listitem, parent, false);
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.headerView =  (TextView) row.findViewById(R.id.header);
				viewHolder.name = (TextView) row.findViewById(R.id.name);
				row.setTag(viewHolder);
			}
			int sRow = getRow(position);
			int section = getSection(position);
			ViewHolder holder = (ViewHolder) row.getTag();
			
			// The section header appears above the first row of each section, and only when there
			// is more than one section.
			if (sRow == 0  && getSectionCount() > 1) {
				holder.headerView.setTypeface(EBUtils.getTypeface(3, getContext()));
				holder.headerView.setText(getTitle(section));
				holder.headerView.setVisibility(View.VISIBLE);
			} else {
				holder.headerView.setVisibility(View.GONE);
			}
			XMLItem d = getItem(sRow, section);
			String name = d.getName();

			// Html.fromHtml turns markup and entities in the name into plain text before it is
			// shown and compared.
			name = Html.fromHtml(name).toString();

            holder.name.setTypeface(EBUtils.getTypeface(2, getContext()));

			holder.name.setText(name);

			// Inserted rows are recognised by their display name matching the resource strings, so
			// a loaded item with the same name is styled the same way. Both branches set a
			// background because recycled rows keep the previous one.
			if (name.equals(EBUtils.getStringFromResource(R.string.new_issues)) 
					|| name.equals(EBUtils.getStringFromResource(R.string.by_underlying))
					|| name.equals(EBUtils.getStringFromResource(R.string.by_company))
					|| name.equals(EBUtils.getStringFromResource(R.string.by_currency))) {
				row.setBackgroundResource(R.drawable.filterlist_background);
			} else {
				row.setBackgroundResource(R.color.egTransparent);
			}
			return row;
		}
	}
	
    /**
     * Holds a row's two text views so getView does not look them up again on each bind.
     */
    static class ViewHolder {
        public TextView headerView;
        public TextView name;
    }
}
