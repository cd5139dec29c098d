/*
 * Shows a list of underlying names and, when one is tapped, opens a paged price list filtered by
 * that underlying. The fragment sets up its adapter and starts loader 0 in onActivityCreated.
 * onCreateLoader then builds a MarketItemDataLoader from the inherited urls and itemTypes, and
 * onLoadFinished passes the sectioned results and section titles to UnderlyingNamesListAdapter. On
 * a click, the row's section picks the product type and subtype from the fragment arguments.
 * getIdAndUrl picks the identifier and builds the list URL, and the result is logged and passed as
 * arguments to a new PriceItemsListFragment.
 */
package com.calmefen.investment.product;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.Loader;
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
import com.calmefen.investment.util.EBUtils;
import com.calmefen.investment.xml.MarketItemDataLoader;
import com.calmefen.investment.xml.XMLItem;

import java.util.List;

import kotlin.Pair;

import org.jetbrains.annotations.NotNull;

/**
 *	A ListFragment which shows a list of underlying names.
 *	When an underlying is clicked, the next item list is shown.
 *
 */
public class UnderlyingNamesListFragment extends DataItemsListFragment {

	/**
	 * Created in onActivityCreated; onLoadFinished fills it, so it is null before the activity is
	 * created.
	 */
	protected UnderlyingNamesListAdapter adapter = null;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		getListView().setCacheColorHint(getActivity().getResources().getColor(R.color.egMidBlue));
		super.onActivityCreated(savedInstanceState);

		// The empty view is a TextView only after setEmptyText, so the cast on the next line
		// depends on this order.
		setEmptyText(EBUtils.getTitle(R.string.nodata));
		((TextView)getListView().getEmptyView()).setTextColor(getActivity().getResources().getColor(R.color.egMidBlue));
		adapter = new UnderlyingNamesListAdapter(getActivity());
		setListAdapter(adapter);
		setListShown(false);
		// The loader starts only after the adapter is set, so onLoadFinished always has an adapter
		// to fill.
		getLoaderManager().initLoader(0, null, this);
		// A transparent cache colour hint replaces the hint set at the top of this method once the
		// list is set up.
		getListView().setCacheColorHint(Color.TRANSPARENT);
		getListView().setDivider(new ColorDrawable(getActivity().getResources().getColor(R.color.egMidBlue)));
		getListView().setDividerHeight(1);
	}

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	super.onListItemClick(l, v, position, id);
		// The "types" and "subtypes" arguments are parallel arrays with one entry per list
		// section.
		String[] myItemTypes = null;
		String[] myItemSubtypes = null;
		if (getArguments() != null) {
			Bundle b = getArguments();
			myItemTypes = b.getStringArray("types");
			myItemSubtypes = b.getStringArray("subtypes");
		}
    	UnderlyingNamesListAdapter adapter = (UnderlyingNamesListAdapter) getListAdapter();
    	int section = adapter.getSection(position);
    	int row = adapter.getRow(position);
    	
    	String[] itemTypes;
    	String[] itemSubTypes;
    	// Without both arrays, a fixed single type/subtype pair is used instead of the per-section
    	// values.
    	if (myItemTypes == null || myItemSubtypes == null) {
	    	itemTypes = new String[] { Integer.toString(2) };
	    	itemSubTypes = new String[] { "1" };
    	} else {
	    	itemTypes = new String[] { myItemTypes[section] };
	    	itemSubTypes = new String[] { myItemSubtypes[section] };
    		
    	}
    	Bundle args = new Bundle();

    	XMLItem item = adapter.getItem(row, section);
		String typeID = item.getID();
		String ISIN = item.getISIN();
		String idNotation = item.getIDNotation();
		if ((ISIN == null || ISIN.length() == 0) && (idNotation == null || idNotation.length() == 0)) {
			ISIN = item.getID();
		}
		Pair<String, String> idAndUrl = getIdAndUrl(typeID, ISIN, idNotation);
		final String idString=idAndUrl.getFirst();
		final String itemListURL=idAndUrl.getSecond();
		
		String prodType = "";
		// itemTypes always holds exactly one element here, so prodType is that element and
		// parseInt gets the chosen type.
		if (itemTypes.length > 0) {
			prodType = itemTypes[0];
		}
		Investment.getWADispatcher().logViewOfProductFilterPage("ByUnderlying", EBUtils.getSearchTypeTextNameForSearchType(Integer.parseInt(prodType)), idString, EBUtils.buildLoggingURL(itemListURL));
		
    	// The target fragment gets one URL with a null title, together with the single
    	// type/subtype chosen above.
    	String[] urls = new String [] { itemListURL };
    	String[] titles = new String [] { null };
    	args.putStringArray("urls", urls);
    	args.putStringArray("titles", titles);
    	args.putStringArray("types", itemTypes);
    	args.putStringArray("subtypes", itemSubTypes);
    	args.putString("screenTitle", item.getName());

    	InvestmentActivity activity = (InvestmentActivity) getActivity();
    	PriceItemsListFragment df = new PriceItemsListFragment();
    	// The sort options follow the numeric product type, so a non-numeric type makes parseInt
    	// throw here.
    	df.setSortFilter(EBUtils.getSortItemsForSortType(Integer.parseInt(itemTypes[0])));
    	df.setArguments(args);
    	df.setIsPagedView(true);
    	// OVERRIDE_PRECISION_NONE means no override, and only then are the precisions left unset on
    	// the new fragment.
    	if (overridePrecision != XMLItem.OVERRIDE_PRECISION_NONE) {
    		df.setOverridePrecision(overridePrecision);
    		df.setMaxPrecision(maxPrecision);
    	}

    	df.setActionBarTitle(item.getName());
    	// The true flag is passed with the fragment to setDetailContent, which places it in the
    	// main content area.
    	activity.setDetailContent(R.id.fragment_main_content, df, true);

    }

	/**
	 * The logged ID and the list's underlying are the first non-empty of typeID and ISIN,
	 * otherwise idNotation.
	 */
	protected Pair<String,String> getIdAndUrl(String typeID, String ISIN,
			String idNotation) {
		// Example: typeID "" with ISIN "X1" gives the pair ("X1", URL for "X1"); idNotation is
		// used only when both are null or empty.
		final String idString;
		final String itemListURL;
		if (typeID != null && typeID.length() > 0) {
			itemListURL=getItemListUrl(typeID);
			idString=typeID;
		} else if (ISIN != null && ISIN.length() > 0) {
			itemListURL=getItemListUrl(ISIN);
			idString=ISIN;
		} else {
			itemListURL=getItemListUrl(idNotation);
			idString=idNotation;
		}
		return new Pair<String,String>(idString,itemListURL);
	}

	@NotNull
	protected String getItemListUrl(String underlying) {
		return EBUtils.getProductSubtypeItemsURL(Integer.parseInt(itemTypes[0]), -1, null, underlying, EBUtils.getDefaultBlocksize(), 0, EBUtils.getDefaultSortFilter(), EBUtils.getDefaultSortDirection());
	}

	@Override
	public Loader<List<List<XMLItem>>> onCreateLoader(int id, Bundle args) {
		// Builds one numeric type per URL, matched by index; a type that is not a number becomes
		// -1. For example, types {"2", "x"} give {2, -1}.
		int[] t = new int[urls.length];
		for (int i = 0; i < urls.length; i++) {
			try {
				t[i] = Integer.parseInt(itemTypes[i]);
			} catch (NumberFormatException ex) {
				t[i] = -1;
			}
		}
		return new MarketItemDataLoader(getActivity(), urls, t);
	}

	@Override
	public void onLoadFinished(Loader<List<List<XMLItem>>> loader,
			List<List<XMLItem>> data) {
		// Data is set before the titles and types, and the list is shown only at the end.
		adapter.setData(data);

		adapter.setSectionTitles(headerTitles);
		adapter.setItemTypes(itemTypes);
		// Animates the list in only when the fragment is resumed; otherwise it appears at once.
		if (isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		String prodType = "";
		if (itemTypes.length > 0) {
			prodType = itemTypes[0];
		}
		// Logs the page view with an empty identifier; prodType is "" when itemTypes is empty.
		Investment.getWADispatcher().logViewOfProductFilterPage("ByUnderlying", prodType, "", getLoggingURL());
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * List adapter used to display underlying names.
	 *
	 */
	public class UnderlyingNamesListAdapter extends DataItemsListAdapter {

		/**
		 * Set only by the one-argument constructor, which stores the context after delegating.
		 */
		protected Context context = null;

		protected String[] headerTitles;
		protected String[] itemTypes;

		public UnderlyingNamesListAdapter(Context context, int resourceId) {
			super(context, resourceId);
		}

		public UnderlyingNamesListAdapter(Context context) {
			this(context, R.layout.plain_listitem);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// Maps the flat list position to a row within a section, and looks up the item by that
			// pair.
			int sRow = getRow(position);
			int section = getSection(position);
			XMLItem d = getItem(sRow, section);
			// When no item exists for the position, null is returned rather than a view.
			if (d == null) {
				row = null;
			} else {
				// A recycled convertView is reused and only inflated when absent; its name label
				// is then overwritten.
				if (row == null) {
					row = getActivity().getLayoutInflater().inflate(R.layout.plain_listitem, parent, false);
				}
				TextView label = (TextView) row.findViewById(R.id.name);
				String name = d.getName();
				label.setText(name);
				label.setTypeface(EBUtils.getTypeface(2, getContext()));
			}
			return row;
		}

	}

}
