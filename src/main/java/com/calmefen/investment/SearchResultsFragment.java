/*
 * Shows search results as lists of per-type result counts, grouped into sections, for the query
 * set with setSearchQuery. onActivityCreated installs the adapter and starts loader 0.
 * onCreateLoader builds a SearchItemsDataLoader from the inherited urls and itemTypes, and
 * onLoadFinished logs the total count. Tapping a row opens a paged PriceItemsListFragment limited
 * to that row's type and the same query. The query must be set before these callbacks run, since
 * the title, URLs and logging use it.
 */
package com.calmefen.investment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calmefen.investment.market.DataItemsListFragment;
import com.calmefen.investment.market.PriceItemsListFragment;
import com.calmefen.investment.util.EBUtils;
import com.calmefen.investment.xml.SearchItemsDataLoader;
import com.calmefen.investment.xml.XMLItem;
import com.calmefen.investment.xml.XMLSearchCountItem;

import java.util.List;

public class SearchResultsFragment extends DataItemsListFragment 
{
	/**
	 * Set through setSearchQuery; when it is null, no action bar title is set.
	 */
	protected String searchQuery;

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);

		// add empty view
		setEmptyText(EBUtils.getTitle(R.string.nodata));
		
		((TextView)getListView().getEmptyView()).setTextColor(getActivity().getResources().getColor(R.color.egMidBlue));

		adapter = new SearchItemsListAdapter(getActivity());
		setListAdapter(adapter);

		// start out with a progress indicator
		setListShown(false);

		// Loader id 0 with this fragment as callbacks, so onCreateLoader below supplies the
		// loader.
		getLoaderManager().initLoader(0, null, this);
		
		if(searchQuery != null){
			setActionBarTitle(EBUtils.getStringFromResource(R.string.searchtitle) + ": " + searchQuery);
		}
		
	}

	/**
	 * Turns the inherited itemTypes strings into ints, one per URL, so itemTypes needs at least as
	 * many entries as urls. Example: {"3", "x"} becomes {3, -1}.
	 */
	public Loader<List<List<XMLItem>>> onCreateLoader(int id, Bundle args) 
	{
		int t[] = new int[urls.length];
		for(int i=0; i<urls.length; i++)
		{
			try{
				t[i] = Integer.parseInt(itemTypes[i]);
			}
			catch(NumberFormatException ex)
			{
				t[i] = -1;
			}
		}
		
		return new SearchItemsDataLoader(getActivity(), urls, t);
	}

	public void onLoadFinished(Loader<List<List<XMLItem>>> loader, List<List<XMLItem>> data)
	{
		super.onLoadFinished(loader, data);
	
		int numResults = 0;
		// Only the first section's counts are summed; counts "2" and "5" give 7. A non-numeric
		// count throws NumberFormatException.
		if(data.size() > 0){
			for(int i = 0; i < data.get(0).size(); i++){
				numResults += Integer.parseInt(((XMLSearchCountItem)data.get(0).get(i)).getCount());
			}
		}
		
		Investment.getWADispatcher().logViewOfMarketSearchResults("AllItemTypes", searchQuery, numResults, getLoggingURL());
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) { 
		super.onListItemClick(l, v, position, id);
		
		// Turns the flat list position into a section and a row within it to fetch the tapped
		// item.
		SearchItemsListAdapter adapter = (SearchItemsListAdapter) getListAdapter();
		int section = adapter.getSection(position);
		int row = adapter.getRow(position);
		
		Bundle args = new Bundle();
		XMLItem item = adapter.getItem(row, section);
		// The item's IDNotation is used as the numeric search type, so a non-numeric value makes
		// the parseInt calls below throw.
		String searchType = item.getIDNotation();
		String title = item.getName();
		String searchURL = EBUtils.getExtendedSearchURL(searchQuery, Integer.parseInt(searchType), -1, EBUtils.getDefaultBlocksize(),
				"0");

		String[] urls = {searchURL};
		String[] titles = {title};
		String[] itemTypes = {searchType};
		String subtype = Integer.toString(-2);
		String[] subtypes = {subtype};
		
        args.putStringArray("urls", urls);
		args.putStringArray("titles", titles);
		args.putStringArray("types", itemTypes);
		args.putStringArray("subtypes", subtypes);
		args.putString("screenTitle", item.getName());

		// create detail fragment
		InvestmentActivity activity = (InvestmentActivity) getActivity();
		PriceItemsListFragment df = new PriceItemsListFragment();
		df.setArguments(args);
		df.setActionBarTitle(item.getName() + ": " + searchQuery);
		df.setSortFilter(EBUtils.getSortItemsForSortType(Integer.parseInt(searchType)));
		df.setIsPagedView(true);
		if(EBUtils.isErsteFixing(searchType)) {
		    df.setIsErsteFixing(true);
		}

		activity.setDetailContent(R.id.fragment_main_content, df, true);	
		
		// Section 1 is logged as a market search; every other section is logged as a product
		// search with an empty second argument.
		if(section == 1){
		    Investment.getWADispatcher().logViewOfMarketSearchResults(EBUtils.getSearchTypeTextNameForSearchType(Integer.parseInt(searchType)), 
                    searchQuery, Integer.parseInt(((XMLSearchCountItem)item).getCount()), EBUtils.buildLoggingURL(searchURL));
		}
		else{
		    Investment.getWADispatcher().logViewOfProductSearchResults(EBUtils.getSearchTypeTextNameForSearchType(Integer.parseInt(searchType)), "", 
	                searchQuery, Integer.parseInt(((XMLSearchCountItem)item).getCount()), EBUtils.buildLoggingURL(searchURL));
		}
		
	
		// Fund results use precision 4 with a maximum of 4, currency results 4 and 5 with units 0,
		// and the CS currency type, on CZ builds only, 4 and 5 with units 1.
		if (searchType.equals(Integer.toString(XMLItem.GCM_FUND_SEARCH_ITEM_TYPE))) {
		    df.setOverridePrecision(4);
		    df.setMaxPrecision(4);
	    } else if (searchType.equals(Integer.toString(XMLItem.GCM_CURRENCY_SEARCH_ITEM_TYPE))) {
	        df.setOverridePrecision(4);
	        df.setMaxPrecision(5);
	        df.setUseUnits(0);
	    }  else if (searchType.equals(Integer.toString(XMLItem.GCM_CS_CURRENCY_SEARCH_ITEM_TYPE)) && EBUtils.isBuildVersionCZ()) {
            df.setOverridePrecision(4);
            df.setMaxPrecision(5);
            df.setUseUnits(1);
        }
	}


	// ===========================================================
	// Methods
	// ===========================================================
	
	public void setSearchQuery(String searchQuery)
	{
		this.searchQuery = searchQuery;
	}

	public String getSearchQuery()
	{
		return searchQuery;
	}

	// ===========================================================
	// Classes
	// ===========================================================
	
	public class SearchItemsListAdapter extends DataItemsListAdapter 
	{
		public SearchItemsListAdapter(Context context) 
		{
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;

			int sRow = getRow(position);
			int section = getSection(position);

			XMLSearchCountItem d =
			(XMLSearchCountItem)getItem(sRow, section);
			if (d == null)
				return null;

			if (row == null) {
				row = getActivity().getLayoutInflater().inflate(R.layout.searchcount_listitem, parent, false);

				ViewHolder viewHolder = new ViewHolder();
				viewHolder.name = (TextView) row.findViewById(R.id.name);
				viewHolder.headerView = (TextView) row.findViewById(R.id.header);

				row.setTag(viewHolder);
			}

			ViewHolder holder = (ViewHolder) row.getTag();
			int sectionCount = getSectionCount();
			// A header appears only on the first row of each section, and only when there is more
			// than one section.
			if(sRow == 0 && sectionCount > 1) {
				holder.headerView.setTypeface(EBUtils.getTypeface(3, getContext()));
				holder.headerView.setText(getTitle(section));
				holder.headerView.setVisibility(View.VISIBLE);
				
			} else {
				holder.headerView.setVisibility(View.GONE);
			}

			String name = d.getName();
			// Strips HTML before the count is appended. For example, "A &amp; B" with count "3"
			// displays as "A & B  (3)".
			name = Html.fromHtml(name).toString();
			name += "  (" + d.getCount() + ")";

			holder.name.setTypeface(EBUtils.getTypeface(2, getContext()));
			holder.name.setText(name);
			return row;
		}
	}
	
	/**
	 * Caches a row's two text views so getView does not look them up again.
	 */
	static class ViewHolder {
		public TextView name;
		public TextView headerView;
	}

}
