/*
 * Lists arbitrage listings grouped into sections and opens a detail screen for a tapped listing.
 * Loader 0 is an ArbitrageItemDataLoader over the urls argument; when it finishes, the base class
 * fills the adapter and this class then notifies an optional enclosing fragment. Flattened list
 * positions are mapped back to a section and row with getSection and getRow, both when rendering
 * and when handling clicks. When nothing loads and showSingleValue is false, getCount pads the
 * list to one row that shows a no-listings message instead of the empty view.
 */
package com.calmefen.investment.market;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import com.calmefen.investment.Investment;
import com.calmefen.investment.InvestmentActivity;
import com.calmefen.investment.R;
import com.calmefen.investment.util.EBUtils;
import com.calmefen.investment.xml.ArbitrageItem;
import com.calmefen.investment.xml.ArbitrageItemDataLoader;
import com.calmefen.investment.xml.XMLItem;

import java.util.List;

public class ArbitrageItemsListFragment extends DataItemsListFragment {
	
	/**
	 * Optional parent told through arbitrageLoadFinished after every completed load; stays null
	 * when this list stands alone.
	 */
	public DataItemsListFragment enclosingFragment = null;
	/**
	 * When false, an empty result still yields one row, and a count of one renders the no-listings
	 * text; when true, an empty result leaves the count at zero.
	 */
	protected boolean showSingleValue = false;
	
	public void setShowSingleValue(boolean show) {
		showSingleValue = show;
	}
	
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		ArbitrageItemsListAdapter adapter = (ArbitrageItemsListAdapter)this.getListAdapter();
		// Both come from the same flattened position; with no sections loaded, the padded
		// placeholder row maps to row -1, which the check below skips so the placeholder opens
		// nothing.
		int section = adapter.getSection(position);
		int row = adapter.getRow(position);

		if (row != -1) {		
			// The detail screen gets one url and one type, the text 1; the subtypes are passed
			// through unchanged from this fragment's own arguments.
			String[] itemTypes = new String[]{Integer.toString(1)};
			String[] urls = new String[1];
			Bundle args = new Bundle();
		
			ArbitrageItem item = (ArbitrageItem)adapter.getItem(row, section);
			
			String idNotation = item.getID();

			String detailURL = EBUtils.getDetailURL(item.getISIN(), idNotation);

			urls[0] = detailURL;
			String[] titles = new String[] {null};
		
			args.putStringArray("urls", urls);
			args.putStringArray("titles", titles);
			args.putStringArray("types", itemTypes);
			args.putStringArray("subtypes", itemSubtypes);
			
			String name = item.getListing();
			args.putString("screenTitle", name);


			InvestmentActivity activity = (InvestmentActivity)getActivity();
			MarketItemDetailFragment df = new MarketItemDetailFragment();		
			df.setArguments(args);
			df.setActionBarTitle(item.getListing());
			// Precision settings are forwarded only when an override was set on this fragment
			// through setOverridePrecision; otherwise the detail fragment keeps its defaults.
			if (overridePrecision != XMLItem.OVERRIDE_PRECISION_NONE) {
				df.setOverridePrecision(overridePrecision);
				df.setMaxPrecision(maxPrecision);				
			}
			activity.setDetailContent(R.id.fragment_main_content, df, true);		
		}
	}

	@Override
	public Loader<List<List<XMLItem>>> onCreateLoader(int id, Bundle args) {
		int[] t = new int[urls.length];
		// Every url is loaded with the fixed type 2.
		for (int i = 0; i < urls.length; i++)
			t[i] = 2; 

		return new ArbitrageItemDataLoader(getActivity(), urls, t);
	}
	
	@Override
	public void onLoadFinished(Loader<List<List<XMLItem>>> loader, List<List<XMLItem>> data) {
		// The base call fills the adapter first, so the enclosing fragment is notified only after
		// the rows are in place.
		super.onLoadFinished(loader, data);
		
		if (enclosingFragment != null)
			enclosingFragment.arbitrageLoadFinished();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setEmptyText(EBUtils.getTitle(R.string.nodata));
		((TextView)this.getListView().getEmptyView()).setTextColor(getActivity().getResources().getColor(R.color.egMidBlue));
		
		adapter = new ArbitrageItemsListAdapter(getActivity());
		setListAdapter(adapter);
		setListShown(false);
		
		getListView().setCacheColorHint(Color.TRANSPARENT);
		getListView().setDivider(new ColorDrawable(getActivity().getResources().getColor(R.color.egMidBlue)));
		getListView().setDividerHeight(1);
		
		getLoaderManager().initLoader(0, null, this);
		
		Bundle b = this.getArguments();
		if (b != null) {
			String itemID = b.getString("itemID");
			// A non-empty itemID in the arguments records an arbitrage view for that item.
			if (itemID.length() > 0) {
				Investment.getWADispatcher().logArbitrageViewActionForItem(itemID, getLoggingURL());
			}
		}
		
		// Clearing the title keeps the base onResume from re-applying an action bar title for this
		// list.
		actionBarTitle = null;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	public static class ArbitrageItemViewHolder {
		public TextView headerView;
		public TextView name;
		public TextView dateStamp;
		public TextView currency;
		public TextView price;
	}
	
	public class ArbitrageItemsListAdapter extends DataItemsListAdapter {

		public ArbitrageItemsListAdapter(Context context) {
			super(context);
			this.context = context;
		}
	
		protected String[] headerTitles;
		
		public void setSectionTitles(String[] t) { headerTitles = t; }
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;

			int section = ArbitrageItemsListFragment.this.adapter.getSection(position);
			int sRow = getRow(position);
			ArbitrageItem d = null;
			// Row -1 means no section exists, the padded placeholder case; d then stays null and
			// the item layout is still inflated to carry the message.
			if (sRow != -1) {
				d = (ArbitrageItem)getItem(sRow, section);
			} 
			
			if (d == null && sRow != -1) {
				row = null; // signal that we are waiting data, or an error has occured				
			} else {
				if (row == null) {
					LayoutInflater inflater = getActivity().getLayoutInflater();
					row = inflater.inflate(R.layout.arbitrage_listitem, parent, false);

					ArbitrageItemViewHolder viewHolder = new ArbitrageItemViewHolder();
					viewHolder.headerView = (TextView)row.findViewById(R.id.header);
					viewHolder.name = (TextView)row.findViewById(R.id.name);
					viewHolder.price = (TextView)row.findViewById(R.id.price);
					viewHolder.dateStamp = (TextView)row.findViewById(R.id.timestamp);
					viewHolder.currency = (TextView)row.findViewById(R.id.currency);
					row.setTag(viewHolder);
				} 
				
				ArbitrageItemViewHolder holder = (ArbitrageItemViewHolder)row.getTag();
				
				// A header appears only above the first row of a section and only when there is
				// more than one section; otherwise a recycled row has it hidden.
				if (sRow == 0 && getSectionCount() > 1 && holder.headerView != null) {
					holder.headerView.setTypeface(EBUtils.getTypeface(3, getContext()));
					holder.headerView.setText(getTitle(section));
					holder.headerView.setVisibility(View.VISIBLE);
				} else
					holder.headerView.setVisibility(View.GONE);
				
				// With showSingleValue false, a count of one shows the no-listings text, whether
				// the one row comes from the padding in getCount or from a single loaded listing.
				if (getCount() == 1 && !showSingleValue) {
					String name = EBUtils.getStringFromResource(R.string.GCM_Arbitrage_no_listings);
					holder.name.setTypeface(EBUtils.getTypeface(2, getContext()));
					holder.name.setText(name);
					holder.name.setBackgroundColor(getContext().getResources().getColor(R.color.egTransparent));
					// The name takes the full width by weight while the layout holding price,
					// timestamp and currency is hidden and given zero weight.
					LayoutParams p = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1.0f);
					holder.name.setLayoutParams(p);
					
					LinearLayout contentLayout = (LinearLayout)row.findViewById(R.id.contentlayout);
					LayoutParams p1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0.0f);
					contentLayout.setVisibility(View.GONE);
					contentLayout.setLayoutParams(p1);
				} else {
					String name = d.getListing();
					holder.name.setTypeface(EBUtils.getTypeface(2, getContext()));
					holder.name.setText(name);
					holder.name.setBackgroundColor(getContext().getResources().getColor(R.color.egTransparent));
	
					String datestamp = d.getTimestamp();
					holder.dateStamp.setTypeface(EBUtils.getTypeface(1, getContext()));
					holder.dateStamp.setText(datestamp);
					holder.dateStamp.setBackgroundColor(getContext().getResources().getColor(R.color.egTransparent));
					
					String price = d.getPrice(2, 4);
					holder.price.setTypeface(EBUtils.getTypeface(1, getContext()));
					holder.price.setText(price);
					holder.price.setBackgroundColor(getContext().getResources().getColor(R.color.egTransparent));
					
					String currency = d.getCurrency();
					holder.currency.setTypeface(EBUtils.getTypeface(1, getContext()));
					holder.currency.setText(currency);
					holder.currency.setBackgroundColor(getContext().getResources().getColor(R.color.egTransparent));

					// A recycled placeholder row gets the name and content layout of the item layout
					// back.
					holder.name.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
					LinearLayout contentLayout = (LinearLayout)row.findViewById(R.id.contentlayout);
					contentLayout.setVisibility(View.VISIBLE);
					contentLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				}
				
				
			}

			return row;	
		}

		@Override
		public int getCount() {
			int c = super.getCount();
			// Example: no sections gives a super count of 0, padded to 1; position 0 then maps to
			// row -1 and section -1 in getRow and getSection.
			if (c == 0 && !showSingleValue)
				c = 1;
			return c;
		}
		
		@Override
		public String getTitle(int section) {
			// Needs setSectionTitles to have supplied one title per section before any header is
			// drawn.
			return headerTitles[section];
		}
	}



}
