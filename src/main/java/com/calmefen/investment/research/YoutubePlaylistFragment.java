package com.calmefen.investment.research;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.calmefen.investment.Investment;
import com.calmefen.investment.InvestmentActivity;
import com.calmefen.investment.R;
import com.calmefen.investment.extensions.PicassoTrustAll;
import com.calmefen.investment.market.DataItemsListFragment;
import com.calmefen.investment.util.EBUtils;
import com.calmefen.investment.xml.WistiaDataLoader;
import com.calmefen.investment.xml.XMLItem;
import com.calmefen.investment.xml.YoutubeXMLItem;

import java.util.List;

public class YoutubePlaylistFragment extends DataItemsListFragment {

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		YoutubeXMLItem o = (YoutubeXMLItem)adapter.getItem(position, 0);

		Investment.getWADispatcher().logViewOfVideoItemInTopic(actionBarTitle, o.getYoutubeTitle(), o.getYoutubeID(),"ErsteInvestment", o.getTimestamp(), EBUtils.buildLoggingURL("https://www.youtube.com/v/"+o.getYoutubeID()));

		YoutubeDetailFragment researchFragment = new YoutubeDetailFragment();
		researchFragment.setActionBarTitle(o.getYoutubeTitle());
		researchFragment.setYoutubeItem(o);

		InvestmentActivity activity = ((InvestmentActivity)getActivity());
		activity.setDetailContent(R.id.fragment_main_content,researchFragment, true);
		final ActionBar ab = activity.getSupportActionBar();
		ab.setTitle(o.getYoutubeTitle());
	}

	@Override
	public Loader<List<List<XMLItem>>> onCreateLoader(int id, Bundle args) {

		int t[] = new int[urls.length];
		for (int i = 0; i<urls.length;i++) t[i] = -1;
		return new WistiaDataLoader(getActivity(), urls,t);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Give some text to display if there is no data.
	    setEmptyText(EBUtils.getTitle(R.string.nodata));

	    // Create an empty adapter we will use to display the loaded data.
	    adapter = new YoutubeItemsListAdapter(getActivity());
	    setListAdapter(adapter);

		// Start out with a progress indicator.
		setListShown(false);

		// Removes the default yellow line color when clicked/pressed.
		getListView().setCacheColorHint(Color.TRANSPARENT);
		// Set the divider line to be custom Erste Blue, and 1px in dimension.
		getListView().setDivider(new ColorDrawable(getActivity().getResources().getColor(R.color.egMidBlue)));
		getListView().setDividerHeight(1);

		// Prepare the loader.  Either re-connect with an existing one,
		// or start a new one.
		getLoaderManager().initLoader(0, null, this);
	}
	@Override
	public void onResume() {
		super.onResume();

        Investment.getWADispatcher().logViewOfVideoTopic(actionBarTitle, getLoggingURL());
    }

	/**
	 * This is the Adapter being used to display the list's data.
	 */
	public class YoutubeItemsListAdapter extends DataItemsListAdapter {
		
		public YoutubeItemsListAdapter(Context ctx) {
			super(ctx);
		}
		@Override
		public void setSectionTitles(String[] sectionTitles) {
			// hack to get rid of listadapter section titles
			this.headerTitles = new String[]{""};
		}
		@Override
		public void setItemTypes(String[] itemTypes) {
			// hack to get rid of listadapter section titles
			this.itemTypes = new String[]{""};
		}		
		@Override
		public String getTitle(int position) {
			// hack to get rid of listadapter section titles
			return "";
		}

		@Override
		 public int getViewTypeCount() {
		  return 2;
		 }

		 @Override
		 public int getItemViewType(int position) {
		  return position == 0 ? 0 : 1;
		 }
		 // called for every list row
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			YoutubeXMLItem item = (YoutubeXMLItem)getItem(position, 0);

			if (item == null) {
				return null;
			}

			if (v == null) {
				// cache new view
				LayoutInflater inflater = getActivity().getLayoutInflater();

				if (position == 0){
					//first item should be bigger than others. uses special layout
					v = inflater.inflate(R.layout.youtubeplaylist_itembig, parent, false);
				} else {
					v = inflater.inflate(R.layout.youtube_playlistitem, parent, false);
				}

				final ResearchItemViewHolder viewHolder = new ResearchItemViewHolder();
				viewHolder.name = (TextView) v.findViewById(R.id.name);
				viewHolder.author_dateStamp = (TextView) v.findViewById(R.id.author_datestamp);
				viewHolder.thumbnail = (ImageView) v.findViewById(R.id.thumbnail);

				v.setTag(viewHolder); // cache the view
			}

			final ResearchItemViewHolder holder = (ResearchItemViewHolder) v.getTag();

			// find text cell and do formatting of cell
			String s = item.getYoutubeTitle();

			s = Html.fromHtml(s).toString();
			holder.name.setTypeface(EBUtils.getTypeface(2, getContext()));
			holder.name.setText(s);
			holder.name.setLines(2);
			holder.name.setBackgroundColor(getContext().getResources().getColor(R.color.egTransparent));
			
			// find text cell and do formatting of cell
			s = item.getTimestamp();
			s = s.substring(0, s.length() - 6);
			holder.author_dateStamp.setTypeface(EBUtils.getTypeface(1, getContext()));
			holder.author_dateStamp.setText(s);
			holder.author_dateStamp.setBackgroundColor(getContext().getResources().getColor(R.color.egTransparent));

			String url;
			if (position == 0)
				url = item.getYoutubeThumbnailBigURL();
			else
				url = item.getYoutubeThumbnailURL();
 
			PicassoTrustAll.getInstance(context)
			.load(url)
			.placeholder(R.drawable.loading_alt)
			.into(holder.thumbnail);
			
			return v;

		}
	}

	static class ResearchItemViewHolder {
		public TextView name;
		public TextView author_dateStamp;
		public ImageView thumbnail;
	}
}
