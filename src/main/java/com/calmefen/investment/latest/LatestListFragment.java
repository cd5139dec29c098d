/*
 * Lists RSS items and opens a tapped item's link in the browser. The base onActivityCreated sets
 * up the list; this class then swaps in its own adapter and starts loader 0, an RSSItemsDataLoader
 * over the urls argument with no known types. When the load finishes, the base class hands the
 * sections to the adapter, which renders each row from an XMLRSSItem read in section 0.
 */
package com.calmefen.investment.latest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calmefen.investment.Investment;
import com.calmefen.investment.R;
import com.calmefen.investment.market.DataItemsListFragment;
import com.calmefen.investment.util.EBUtils;
import com.calmefen.investment.xml.RSSItemsDataLoader;
import com.calmefen.investment.xml.XMLItem;
import com.calmefen.investment.xml.XMLRSSItem;

import java.util.List;

public class LatestListFragment extends DataItemsListFragment {

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Position is used directly as the row in section 0, which matches the flattened position
		// only while the data holds a single section; the cast requires the loader to deliver
		// XMLRSSItem objects.
		XMLRSSItem d = (XMLRSSItem)adapter.getItem(position, 0);
		String urlString = d.getFileURL();
		
		// The view is logged before the browser is launched, with the screen title string, the raw
		// link and the logging form of the same link.
		Investment.getWADispatcher().logViewOfExternalPage(EBUtils.getStringFromResource(R.string.latest), urlString,
			EBUtils.buildLoggingURL(urlString));
		Intent browserIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(urlString));
		startActivity(browserIntent);
		
	}

	@Override
	public Loader<List<List<XMLItem>>> onCreateLoader(int id, Bundle args) {
		// One type slot per url, all set to -1, so the loader gets no type for any feed.
		int[] t = new int[urls.length];
		for (int i = 0; i < urls.length; i++) {
			t[i] = -1; // signal that we don't know the type yet
		}

		return new RSSItemsDataLoader(getActivity(), urls, t);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The base call has already created its own adapter and started loader 0; the adapter is
		// replaced below so rows use this class's layout.
		super.onActivityCreated(savedInstanceState);
		
		setEmptyText(EBUtils.getTitle(R.string.nodata));

		((TextView)getListView().getEmptyView()).setTextColor(getActivity().getResources().getColor(R.color.egMidBlue));
		
		adapter = new LatestItemsListAdapter(getActivity());
		setListAdapter(adapter);
		setListShown(false);
		
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				if (i.getAction().equals(EBUtils.LOGIN_INTENT)) {

				}
			}
		};
		
		getListView().setCacheColorHint(0);

		getListView().setDivider(new ColorDrawable(getActivity().getResources().getColor(R.color.egMidBlue)));
		getListView().setDividerHeight(1);

	
		getLoaderManager().initLoader(0, null, this);
	}
	
	public void onResume() {
		super.onResume();
		
		// Runs after the base onResume, so this title wins over any title the base class
		// re-applied from actionBarTitle.
		getSherlockActivity().getSupportActionBar().setTitle(R.string.latest);
		
		Investment.getWADispatcher().logViewOfNewsOverviewPage("Latest", getLoggingURL());
	}

	/**
	 * Holds the row's child views, stored as the row's tag, so a recycled row is rebound without
	 * repeated findViewById lookups.
	 */
	public static class LatestItemViewHolder {
		public TextView name;
		public TextView author_dateStamp;
		public ImageView langFlag;
	}
	
	public class LatestItemsListAdapter extends DataItemsListAdapter {

		public LatestItemsListAdapter(Context context) {
			super(context);
			this.context = context;
		}
	
		protected String[] headerTitles;
		protected String[] itemTypes;
		
		/**
		 * Both setters ignore their argument and store a single empty entry, so the titles and
		 * types passed in by onLoadFinished have no effect on this adapter.
		 */
		public void setSectionTitles(String[] t) { headerTitles = new String[]{""}; }
		public void setItemTypes(String[] t) { itemTypes = new String[] {""}; }
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			XMLRSSItem d = (XMLRSSItem)getItem(position, 0);
			if (d == null) {
				row = null; // signal that we are waiting data, or an error has occured
						
			} else {
				if (row == null) {
					LayoutInflater inflater = getActivity().getLayoutInflater();
					row = inflater.inflate(R.layout.research_overviewlistitem, parent, false);

					LatestItemViewHolder viewHolder = new LatestItemViewHolder();
					viewHolder.name = (TextView)row.findViewById(R.id.name);
					viewHolder.author_dateStamp = (TextView)row.findViewById(R.id.author_datestamp);
					viewHolder.langFlag = (ImageView)row.findViewById(R.id.langimage);
					row.setTag(viewHolder);
				}
				
				
				LatestItemViewHolder holder = (LatestItemViewHolder)row.getTag();

				String name = d.getTitle();
				// Titles may carry HTML markup or entities; fromHtml parses them and toString
				// keeps only the plain text.
				name = Html.fromHtml(name).toString();
				
				holder.name.setTypeface(EBUtils.getTypeface(2, getContext()));
				holder.name.setText(name);
				
				String author = d.getAuthor();
				String dateStamp = d.getTimestamp();
				
				holder.author_dateStamp.setTypeface(EBUtils.getTypeface(1, getContext()));
				// Author and timestamp share one view, joined with a slash; a null value prints as
				// the text null through string concatenation.
				holder.author_dateStamp.setText(author + " / " + dateStamp);
				
				// The flag view from the shared row layout is hidden for every RSS row.
				holder.langFlag.setVisibility(View.GONE);
			}

			return row;	
		}

		@Override
		public String getTitle(int section) {
			return "";
		}
	}

}
